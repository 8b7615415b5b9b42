/*
 * Holds one person as a database row keyed by personID, filled by read from a Gson or org.json
 * object, with the whole object text kept in json. saveToBD merges with the stored row so that a
 * stored downloaded mark is kept. find, updateFacebook, refresh and setFavorite start server work,
 * either through DefAPI or by posting PersonService events on EventBus. Tags are stored as JSON
 * array text and parsed on demand. Equality and hashing go by personID alone.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.dalmeria.inevent.service.PersonService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * A person of the event (the signed-in user among them), keyed by the server's personID. The
 * server's JSON is kept as well, so the person can be rebuilt from it.
 */
public class Person extends AbstractModel {
    public static final String ID_FIELD_NAME = "personID";

    /**
     * Primary key from the server; 0 when the record carried none.
     */
    @DatabaseField(id = true)
    private int personID;
    /**
     * Sent as the tokenID parameter by updateFacebook.
     */
    @DatabaseField
    private String tokenID = "";
    @DatabaseField
    private String name = "";
    @DatabaseField
    private String username = "";
    @DatabaseField
    private String email = "";
    @DatabaseField
    private String role = "";
    @DatabaseField
    private String company = "";
    @DatabaseField
    private String headline = "";
    @DatabaseField
    private String image = "";
    @DatabaseField
    private String telephone = "";
    @DatabaseField
    private String summary = "";
    @DatabaseField
    private String city = "";
    @DatabaseField
    private String facebook = "";
    @DatabaseField
    private String linkedIn = "";
    @DatabaseField
    private String qrCode = "";
    @DatabaseField
    private String ebQrCode = "";
    @DatabaseField
    private String nfc = "";
    @DatabaseField
    private String message = "";
    @DatabaseField
    private String ticketName = "";
    @DatabaseField
    private String ticketEntrance = "";
    @DatabaseField
    private String feedbackTitle = "";
    @DatabaseField
    private String feedbackSubtitle = "";
    @DatabaseField
    private String feedbackExtra = "";
    @DatabaseField
    private String feedbackAnswer = "";
    @DatabaseField
    private boolean admin;
    @DatabaseField
    private boolean checkInController;
    @DatabaseField
    private boolean sponsorController;
    @DatabaseField
    private boolean twoFactor;
    @DatabaseField
    private boolean favorite;
    @DatabaseField
    private boolean ally;
    /**
     * The column and the server key are both "private", which cannot be a Java field name, hence
     * hidden.
     */
    @DatabaseField(columnName = "private")
    private boolean hidden;
    /**
     * Not set from JSON; it changes only through setDownloaded and is kept by saveToBD.
     */
    @DatabaseField
    private boolean downloaded;
    @DatabaseField
    private boolean present;
    @DatabaseField
    private boolean approved;
    @DatabaseField
    private boolean priori;
    @DatabaseField
    private String position = "";
    @DatabaseField
    private String paid = "";
    @DatabaseField
    private String rating = "";
    @DatabaseField
    private String enrollmentID = "";
    @DatabaseField
    private String tags = "[]";
    /**
     * The JSON record as received; "{}" for a person made with the empty constructor.
     */
    @DatabaseField
    private String json = "{}";

    public Person() {
    }

    public Person(JsonObject obj) {
        read(obj);
    }

    public Person(JSONObject obj) {
        // The org.json object is turned into Gson by serialising and re-parsing its text, so both
        // constructors share read.
        read(new JsonParser().parse(obj.toString()).getAsJsonObject());
    }

    private void read(JsonObject obj) {
        personID = parseInt(getWithEH(obj, "personID"), 0);
        tokenID = getWithEH(obj, "tokenID");
        name = getWithEH(obj, "name");
        username = getWithEH(obj, "username");
        email = getWithEH(obj, "email");
        role = getWithEH(obj, "role");
        company = getWithEH(obj, "company");
        headline = getWithEH(obj, "headline");
        image = getWithEH(obj, "image");
        telephone = getWithEH(obj, "telephone");
        summary = getWithEH(obj, "summary");
        city = getWithEH(obj, "city");
        facebook = getWithEH(obj, "facebook");
        linkedIn = getWithEH(obj, "linkedIn");
        qrCode = getWithEH(obj, "qrCode");
        ebQrCode = getWithEH(obj, "ebQrCode");
        nfc = getWithEH(obj, "nfc");
        message = getWithEH(obj, "message");
        ticketName = getWithEH(obj, "ticketName");
        ticketEntrance = getWithEH(obj, "ticketEntrance");
        feedbackTitle = getWithEH(obj, "feedbackTitle");
        feedbackSubtitle = getWithEH(obj, "feedbackSubtitle");
        feedbackExtra = getWithEH(obj, "feedbackExtra");
        feedbackAnswer = getWithEH(obj, "feedbackAnswer");
        // Each flag is true only for the text "1"; any other value, including "true", gives false.
        admin = getWithEH(obj, "admin").equals("1");
        checkInController = getWithEH(obj, "checkInController").equals("1");
        sponsorController = getWithEH(obj, "sponsorController").equals("1");
        twoFactor = getWithEH(obj, "twoFactor").equals("1");
        favorite = getWithEH(obj, "favorite").equals("1");
        ally = getWithEH(obj, "ally").equals("1");
        hidden = getWithEH(obj, "private").equals("1");
        present = getWithEH(obj, "present").equals("1");
        approved = getWithEH(obj, "approved").equals("1");
        priori = getWithEH(obj, "priori").equals("1");
        position = getWithEH(obj, "position");
        paid = getWithEH(obj, "paid");
        rating = getWithEH(obj, "rating");
        enrollmentID = getWithEH(obj, "enrollmentID");
        JsonElement tagList = obj.get("tags");
        tags = tagList != null && tagList.isJsonArray() ? tagList.toString() : "[]";
        // Taken from the same object the fields were read from, so json matches them.
        json = obj.toString();
    }

    /**
     * Asks for the person of the given token through DefAPI; the reply holds the person in "data".
     */
    public static void find(String tokenID, DefAPI api) {
        HttpClientHelper client = new HttpClientHelper("api.events-host.example");
        client.addParamForGet("action", "person.get");
        client.addParamForGet("tokenID", tokenID);
        // Only the token identifies the person; the reply goes to the api's delegate receiver.
        api.newRequest(client, 0, api.getDelegateReceiver());
    }

    /**
     * Links the person's Facebook account with the given access token.
     */
    public void updateFacebook(String accessToken, DefAPI api) {
        HttpClientHelper client = new HttpClientHelper("api.events-host.example");
        client.addParamForGet("action", "person.facebook.bind");
        // Authenticates with this person's stored tokenID, which is empty unless the record
        // carried one.
        client.addParamForGet("tokenID", tokenID);
        client.addParamForPost("accessToken", accessToken);
        api.newRequest(client, 0, api.getDelegateReceiver());
    }

    /**
     * Reloads this person as seen by the event (the answer comes as PersonService.PersonEvent).
     */
    public void refresh(Event event, Activity activity) {
        // Only the application context goes into the event, so the handler holds no reference to
        // the activity.
        EventBus.getDefault().post(new PersonService.RefreshAuthenticatedEventPersonEvent(this, event, activity.getApplicationContext()));
    }

    /**
     * A person once saved from the event's people list stays marked as downloaded.
     */
    public void saveToBD(Context context) {
        try {
            Dao<Person, Integer> personDao = ContentHelper.getDbHelper(context).getPersonDao();
            Person stored = personDao.queryForId(personID);
            // The flag is OR-ed with the stored one. A stored true stays true even when this copy,
            // parsed from JSON, has false; a stored false or a missing row leaves this copy's
            // value unchanged.
            downloaded |= stored != null && stored.downloaded;
            personDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the person as a favourite of the user at the event, locally and on the server.
     */
    public void setFavorite(boolean favorite, Person user, Event event) {
        // Only the in-memory field changes here. The row changes on a later saveToBD, and the
        // server update is left to the FavoriteEvent handler.
        this.favorite = favorite;
        EventBus.getDefault().post(new PersonService.FavoriteEvent(user, event, this, favorite));
    }

    public List<Tag> getTags() {
        List<Tag> list = new ArrayList<>();
        try {
            // Any failure ends the loop, and the tags read so far are returned.
            JsonArray array = new JsonParser().parse(tags).getAsJsonArray();
            for (JsonElement element : array) {
                list.add(new Tag(element.getAsJsonObject()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public List<Tag> getTags(Event event) {
        List<Tag> list = new ArrayList<>();
        for (Tag tag : getTags()) {
            // Keeps only the tags whose eventID matches the event's id; the result is empty when
            // none match.
            if (tag.getEventID() == event.getEventID()) {
                list.add(tag);
            }
        }
        return list;
    }

    /**
     * The text of the person's QR code.
     */
    public String getQRCode(Context context) {
        return qrCode;
    }

    public String getQrCode() {
        return qrCode;
    }

    public String getEbQrCode() {
        return ebQrCode;
    }

    public Intent getOpenFacebookIntent(Context context) {
        // The stored facebook value becomes the path of the profile address opened with
        // ACTION_VIEW.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + facebook));
    }

    public String getLinkedInID() {
        return linkedIn;
    }

    /**
     * The first letters of the first and last names, e.g. "AS" for "Ana Maria Souza".
     */
    public String getInitials() {
        // Trimming first stops leading spaces from making an empty first word. "  ana  " splits to
        // ["ana"] and gives "A", while an empty or blank name splits to [""] and gives "".
        String[] words = name.trim().split("\\s+");
        String initials = words[0].isEmpty() ? "" : words[0].substring(0, 1);
        if (words.length > 1) {
            // Only the last word is used after the first, so middle names are skipped.
            initials += words[words.length - 1].substring(0, 1);
        }
        return initials.toUpperCase();
    }

    public String getJson() {
        return json;
    }

    public int getPersonID() {
        return personID;
    }

    public void setPersonID(int personID) {
        this.personID = personID;
    }

    public String getTokenID() {
        return tokenID;
    }

    public void setTokenID(String tokenID) {
        this.tokenID = tokenID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getHeadline() {
        return headline;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getSummary() {
        return summary;
    }

    public String getCity() {
        return city;
    }

    public String getFacebook() {
        return facebook;
    }

    public String getLinkedIn() {
        return linkedIn;
    }

    public String getNfc() {
        return nfc;
    }

    public String getMessage() {
        return message;
    }

    public String getTicketName() {
        return ticketName;
    }

    public String getTicketEntrance() {
        return ticketEntrance;
    }

    public String getFeedbackTitle() {
        return feedbackTitle;
    }

    public String getFeedbackSubtitle() {
        return feedbackSubtitle;
    }

    public String getFeedbackExtra() {
        return feedbackExtra;
    }

    public boolean isAdmin() {
        return admin;
    }

    public boolean isCheckInController() {
        return checkInController;
    }

    public boolean isSponsorController() {
        return sponsorController;
    }

    public boolean isTwoFactor() {
        return twoFactor;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isAlly() {
        return ally;
    }

    public boolean isPrivate() {
        return hidden;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public boolean isPresent() {
        return present;
    }

    public void setPresent(boolean present) {
        this.present = present;
    }

    public boolean isApproved() {
        return approved;
    }

    public boolean isPriori() {
        return priori;
    }

    public String getPosition() {
        return position;
    }

    public String getPaid() {
        return paid;
    }

    public String getRating() {
        return rating;
    }

    public String getEnrollmentID() {
        return enrollmentID;
    }

    @Override
    public boolean equals(Object o) {
        // Equality by personID alone, so the partial person built for a meeting equals the full
        // stored one with the same id. hashCode returns that id to stay consistent with this.
        return o instanceof Person && ((Person) o).personID == personID;
    }

    @Override
    public int hashCode() {
        return personID;
    }

    @Override
    public String toString() {
        // Returns the name, so anything that renders a Person as text shows its name.
        return name;
    }
}
