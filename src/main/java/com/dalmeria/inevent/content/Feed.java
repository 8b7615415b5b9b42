/*
 * Represents a feed post both as a database row and as the object read from server JSON, and sends
 * the post's like, unlike, share and remove requests through DefAPI. request builds each call from
 * the action, tokenID and feedID. toggleLike flips the given post's like state only after a 200
 * reply, refines the count and liker list from the reply when it can, and posts
 * FeedService.ToggleResponseEvent for the list row. formatPeopleLikes reads the stored liker list
 * back out of its JSON text.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.dalmeria.inevent.adapter.FeedAdapter;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.dalmeria.inevent.service.FeedService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * A post of the event's (or the company's) feed. type is "feed" for a post written in the app,
 * "material" for a shared file, or the social network it came from ("tw", "fb", "is", "ch").
 * date is a string of Unix seconds.
 */
public class Feed extends AbstractModel {

    /**
     * The column is named feedId, so queries on this table must use that spelling rather than the
     * field's name.
     */
    @DatabaseField(id = true, columnName = "feedId")
    private int feedID;
    @DatabaseField
    private int eventID;
    @DatabaseField
    private int companyID;
    @DatabaseField
    private int personID;
    @DatabaseField
    private int materialID;
    @DatabaseField
    private String type = "";
    @DatabaseField
    private String date = "";
    @DatabaseField
    private String name = "";
    @DatabaseField
    private String username = "";
    @DatabaseField
    private String image = "";
    @DatabaseField
    private String photo = "";
    @DatabaseField
    private String title = "";
    @DatabaseField
    private String text = "";
    @DatabaseField
    private String picture = "";
    @DatabaseField
    private String video = "";
    @DatabaseField
    private String url = "";
    @DatabaseField
    private String externalUrl = "";
    @DatabaseField
    private String externalTitle = "";
    @DatabaseField
    private String externalPicture = "";
    @DatabaseField
    private String extraUsername = "";
    @DatabaseField
    private String extraName = "";
    @DatabaseField
    private String extraImage = "";
    @DatabaseField
    private boolean pinned;
    @DatabaseField
    private boolean approved;
    @DatabaseField
    private boolean liked;
    @DatabaseField
    private int likes;
    @DatabaseField
    private int comments;
    @DatabaseField
    private int shares;
    /**
     * Likers are kept as JSON array text and parsed again whenever they are formatted; "[]" means
     * nobody has liked the post.
     */
    @DatabaseField
    private String peopleLikes = "[]";

    public Feed() {
    }

    public Feed(JsonObject obj) {
        feedID = parseInt(getWithEH(obj, "feedID"), 0);
        eventID = parseInt(getWithEH(obj, "eventID"), 0);
        companyID = parseInt(getWithEH(obj, "companyID"), 0);
        personID = parseInt(getWithEH(obj, "personID"), 0);
        materialID = parseInt(getWithEH(obj, "materialID"), 0);
        type = getWithEH(obj, "type");
        date = getWithEH(obj, "date");
        name = getWithEH(obj, "name");
        username = getWithEH(obj, "username");
        image = getWithEH(obj, "image");
        photo = getWithEH(obj, "photo");
        title = getWithEH(obj, "title");
        text = getWithEH(obj, "text");
        picture = getWithEH(obj, "picture");
        video = getWithEH(obj, "video");
        url = getWithEH(obj, "url");
        externalUrl = getWithEH(obj, "externalUrl");
        externalTitle = getWithEH(obj, "externalTitle");
        externalPicture = getWithEH(obj, "externalPicture");
        extraUsername = getWithEH(obj, "extraUsername");
        extraName = getWithEH(obj, "extraName");
        extraImage = getWithEH(obj, "extraImage");
        // Only the exact string "1" sets these three flags; anything else leaves them false.
        pinned = getWithEH(obj, "pinned").equals("1");
        approved = getWithEH(obj, "approved").equals("1");
        liked = getWithEH(obj, "liked").equals("1");
        likes = parseInt(getWithEH(obj, "likes"), 0);
        comments = parseInt(getWithEH(obj, "comments"), 0);
        shares = parseInt(getWithEH(obj, "shares"), 0);
        // The liker list is stored as raw array text, and an absent or non-array value becomes the
        // empty array, so later parsing gets an array.
        JsonElement people = obj.get("peopleLikes");
        peopleLikes = people != null && people.isJsonArray() ? people.toString() : "[]";
    }

    /**
     * Builds the GET parameters shared by the post actions; each caller picks the action name.
     */
    private static HttpClientHelper request(String action, String tokenID, int feedID) {
        HttpClientHelper client = new HttpClientHelper("api.events-host.example");
        client.addParamForGet("action", action);
        client.addParamForGet("tokenID", tokenID);
        client.addParamForGet("feedID", String.valueOf(feedID));
        return client;
    }

    /**
     * Likes or unlikes the post; when the server agrees, FeedService.ToggleResponseEvent carries
     * the new state to the row.
     */
    public void toggleLike(final Feed feed, String tokenID, DefAPI api, final FeedAdapter.ViewHolder holder) {
        // The target state is taken from the post's flag before the request and assigned, not
        // toggled, on success, so the reply applies exactly the change that was asked for.
        final boolean like = !feed.liked;
        // A dedicated Delegate handles this reply instead of the API's shared receiver, so the
        // post and its row holder are updated directly.
        api.newRequest(request(like ? "feed.like" : "feed.unlike", tokenID, feed.feedID), 0, new Delegate() {
            @Override
            public void requestResults(boolean hasInternet, Response<String> response, JSONObject json, String key) {
                // No connection or any status other than 200 leaves the post unchanged and posts
                // no event.
                if (hasInternet && response.code() == 200) {
                    feed.liked = like;
                    // The local count first moves by one and never drops below zero; for example,
                    // unliking with likes at 0 keeps 0 rather than -1.
                    feed.likes = Math.max(0, feed.likes + (like ? 1 : -1));
                    try {
                        // Reads the first record of the reply's data array; when the reply has no
                        // such record, the exception is swallowed and the local estimate stays.
                        JsonObject record = new JsonParser().parse(json.getJSONArray("data").getJSONObject(0).toString()).getAsJsonObject();
                        // The server's likes value is used when present, with the local estimate
                        // passed as fallback; for example, a local 5 and a server 7 give 7.
                        feed.likes = parseInt(getWithEH(record, "likes"), feed.likes);
                        JsonElement people = record.get("peopleLikes");
                        if (people != null && people.isJsonArray()) {
                            feed.peopleLikes = people.toString();
                        }
                    } catch (Exception notARecord) {
                        // keeps the local count
                    }
                    // Posted only on success, the event carries the holder so its subscriber can
                    // redraw that row with the final state and count.
                    EventBus.getDefault().post(new FeedService.ToggleResponseEvent(holder, feed.liked, feed, feed.likes));
                }
            }

            @Override
            public Context getContext() {
                return null;
            }
        });
    }

    public void share(String tokenID, DefAPI api) {
        // share and delete both reply through the API's shared receiver and change neither this
        // object nor the database.
        api.newRequest(request("feed.share", tokenID, feedID), 0, api.getDelegateReceiver());
    }

    public void delete(String tokenID, DefAPI api) {
        api.newRequest(request("feed.remove", tokenID, feedID), 0, api.getDelegateReceiver());
    }

    public void saveToBD(Context context) {
        try {
            // createOrUpdate inserts the post or overwrites the row with the same feedId; SQL
            // errors are printed, not thrown.
            ContentHelper.getDbHelper(context).getFeedDao().createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void removeFromBD(Context context) {
        try {
            // The row is deleted by its id, so any Feed with this feedID removes the stored post.
            ContentHelper.getDbHelper(context).getFeedDao().delete(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The names of up to two of the people who liked the post, e.g. "Ana, Bruno".
     */
    public String formatPeopleLikes(Context context) {
        List<String> names = new ArrayList<>();
        try {
            JsonArray people = new JsonParser().parse(peopleLikes).getAsJsonArray();
            // Stops at two names or at the array's end; one liker gives a single name with no
            // comma, and an empty list gives an empty string.
            for (int i = 0; i < people.size() && names.size() < 2; i++) {
                names.add(getWithEH(people.get(i).getAsJsonObject(), "name"));
            }
        } catch (Exception e) {
            // On malformed text the error is printed and the names already collected are still
            // joined.
            e.printStackTrace();
        }
        return android.text.TextUtils.join(", ", names);
    }

    public void addComment() {
        // Only the local count rises; nothing is sent or saved here.
        comments++;
    }

    public int getFeedID() {
        return feedID;
    }

    public int getEventID() {
        return eventID;
    }

    public int getPersonID() {
        return personID;
    }

    public int getMaterialID() {
        return materialID;
    }

    public String getType() {
        return type;
    }

    public String getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public String getImage() {
        return image;
    }

    public String getPhoto() {
        return photo;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getPicture() {
        return picture;
    }

    public String getVideo() {
        return video;
    }

    public String getUrl() {
        return url;
    }

    public String getExternalUrl() {
        return externalUrl;
    }

    public String getExternalTitle() {
        return externalTitle;
    }

    public String getExternalPicture() {
        return externalPicture;
    }

    public String getExtraUsername() {
        return extraUsername;
    }

    public String getExtraName() {
        return extraName;
    }

    public String getExtraImage() {
        return extraImage;
    }

    public boolean isPinned() {
        return pinned;
    }

    public boolean isApproved() {
        return approved;
    }

    public boolean isLiked() {
        return liked;
    }

    public int getLikes() {
        return likes;
    }

    public int getComments() {
        return comments;
    }

    public int getShares() {
        return shares;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use feedID alone, so a reloaded copy of a post matches the one already
        // in a list or set.
        return o instanceof Feed && ((Feed) o).feedID == feedID;
    }

    @Override
    public int hashCode() {
        return feedID;
    }
}
