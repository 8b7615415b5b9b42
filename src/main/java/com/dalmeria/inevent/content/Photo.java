/*
 * Describes one event photo, read from JSON and stored by photoID. Two static helpers queue server
 * requests through a DefAPI: one records a photo URL for an event, the other uploads a profile
 * picture as Base64. A private helper reads a whole file into a byte array. Equality uses photoID
 * and eventID.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;
import android.util.Base64;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import org.json.JSONObject;

public class Photo extends AbstractModel {

    public static final String ID_FIELD_NAME = "photoID";

    @DatabaseField(generatedId = false, id=true)
    private int photoID;
    @DatabaseField
    private int eventID;
    @DatabaseField
    private String url;
    @DatabaseField
    private long date;

    /**
     * Not annotated, so ORMLite does not store it; saveToBD fills it with the DAO it uses.
     */
    private Dao<Photo,Integer> photoDao;

    public Photo() {}

    public Photo(JSONObject obj) {
        // Integer.parseInt and Long.parseLong throw NumberFormatException on text that is not a
        // plain number, so a bad field stops construction and no Photo is built.
        photoID = Integer.parseInt(getWithEH(obj, "photoID"));
        eventID = Integer.parseInt(getWithEH(obj, "eventID"));
        url = getWithEH(obj, "url");
        date = Long.parseLong(getWithEH(obj, "date"));
    }

    public Photo(JsonObject obj) {
        photoID = Integer.parseInt(getWithEH(obj, "photoID"));
        eventID = Integer.parseInt(getWithEH(obj, "eventID"));
        url = getWithEH(obj, "url");
        date = Long.parseLong(getWithEH(obj, "date"));
    }

    /**
     * Action, token and eventID go in the query string and the URL goes in the POST body. The
     * request is sent with code 1, and its reply goes to the api's own delegate receiver.
     */
    public static void create(String tokenID, int eventID, String photoURL, DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper("app-server.example");

        httpClientHelper.addParamForGet("action", "photo.create");
        httpClientHelper.addParamForGet("tokenID", tokenID);
        httpClientHelper.addParamForGet("eventID", String.valueOf(eventID));
        httpClientHelper.addParamForPost("url", photoURL);

        api.newRequest(httpClientHelper, 1, api.getDelegateReceiver());
    }

    public static void upload(Person person, ByteArrayOutputStream upcomingProfilePic, DefAPI api) {

        HttpClientHelper httpClientHelper = new HttpClientHelper("app-server.example");

        // The name includes the person's id; for example, person 42 gives "nova_foto42.png".
        String fileName = "nova_foto" + person.getPersonID() + ".png";

        // Base64.DEFAULT wraps the output with line breaks, and the whole encoded image travels as
        // one POST field.
        String encodedString = Base64.encodeToString(upcomingProfilePic.toByteArray(), Base64.DEFAULT);

        httpClientHelper.addParamForGet("action", "file.create");
        httpClientHelper.addParamForGet("tokenID", person.getTokenID());
        httpClientHelper.addParamForGet("name", fileName);
        // Sent with the upload as fixed 480 by 480 size parameters.
        httpClientHelper.addParamForGet("width", "480");
        httpClientHelper.addParamForGet("height", "480");
        httpClientHelper.addParamForPost("file", encodedString);

        api.newRequest(httpClientHelper, 1, api.getDelegateReceiver());
    }

    private static byte[] loadFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);

        long length = file.length();

        // The buffer is sized from the file length taken before the read starts.
        byte[] bytes = new byte[(int)length];

        int offset = 0;
        int numRead = 0;
        // read can return fewer bytes than asked, so the loop keeps reading from the new offset
        // until the buffer is full or read returns -1 at end of stream.
        while (offset < bytes.length
                && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
            offset += numRead;
        }

        // A stream that ended early means a short read; the stream is closed before the throw.
        if (offset < bytes.length) {
            is.close();
            throw new IOException("Could not completely read file "+file.getName());
        }

        is.close();

        return bytes;
    }

    /**
     * Inserts the row or updates the one with the same photoID; an SQLException is printed and
     * swallowed.
     */
    public void saveToBD(Activity act) {
        DatabaseHelper dh = ContentHelper.getDbHelper(act);

        try {
            photoDao = dh.getPhotoDao();
            photoDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public int getPhotoID() {
        return photoID;
    }

    public void setPhotoID(int photoID) {
        this.photoID = photoID;
    }

    public int getEventID() {
        return eventID;
    }

    public void setEventID(int eventID) {
        this.eventID = eventID;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Photo)) return false;

        Photo photo = (Photo) o;

        // url and date are ignored, so two photos with the same photoID and eventID are equal even
        // if their URLs differ.
        if (photoID != photo.photoID) return false;
        return eventID == photo.eventID;

    }

    @Override
    public int hashCode() {
        // Combines the same two fields as equals(); for example, photoID 3 and eventID 5 give 31 *
        // 3 + 5 = 98.
        int result = photoID;
        result = 31 * result + eventID;
        return result;
    }
}
