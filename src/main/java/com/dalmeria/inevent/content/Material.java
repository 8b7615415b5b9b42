/*
 * Holds one shared file as a database row keyed by materialID, with its tags kept as JSON array
 * text, and sends create requests through DefAPI. uploadFile reads a local file fully,
 * Base64-encodes it and posts it. The create methods send a name, type and url for either an event
 * or an activity. getTagList turns the stored text back into Tag objects on each call.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.util.Base64;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A file shared at an event or one of its activities, with its tags.
 */
public class Material extends AbstractModel {

    @DatabaseField(id = true)
    private int materialID;
    @DatabaseField
    private int eventID;
    @DatabaseField
    private int activityID;
    @DatabaseField
    private String name = "";
    @DatabaseField
    private String url = "";
    @DatabaseField
    private String extension = "";
    /**
     * The "[]" default keeps getTagList parseable for rows without tags.
     */
    @DatabaseField
    private String tags = "[]";

    public Material() {
    }

    public Material(JsonObject obj) {
        materialID = parseInt(getWithEH(obj, "materialID"), 0);
        eventID = parseInt(getWithEH(obj, "eventID"), 0);
        activityID = parseInt(getWithEH(obj, "activityID"), 0);
        name = getWithEH(obj, "name");
        url = getWithEH(obj, "url");
        // The server's "type" field is stored as the extension.
        extension = getWithEH(obj, "type");
        JsonElement tagList = obj.get("tags");
        // A missing key or any value other than a JSON array is stored as "[]".
        tags = tagList != null && tagList.isJsonArray() ? tagList.toString() : "[]";
    }

    /**
     * Sends the file (Base64 in a POST field); the reply's first record holds its url.
     */
    public static void uploadFile(String name, String path, String tokenID, DefAPI api) {
        HttpClientHelper client = new HttpClientHelper("api.events-host.example");
        client.addParamForGet("action", "file.create");
        client.addParamForGet("tokenID", tokenID);
        client.addParamForGet("name", name);
        try {
            // NO_WRAP keeps the Base64 text on one line, with no line breaks inside the POST
            // field.
            client.addParamForPost("file", Base64.encodeToString(read(new File(path)), Base64.NO_WRAP));
        } catch (IOException e) {
            e.printStackTrace();
        }
        api.newRequest(client, 0, api.getDelegateReceiver());
    }

    private static byte[] read(File file) throws IOException {
        // The array is sized to the file length up front. Because read may return fewer bytes than
        // asked, offset advances until the array is full or the stream ends; for example, a
        // 10-byte file may arrive as 6 bytes, then 4.
        byte[] bytes = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int offset = 0, read;
            while (offset < bytes.length && (read = in.read(bytes, offset, bytes.length - offset)) >= 0) {
                offset += read;
            }
        }
        return bytes;
    }

    public static void createForEvent(int eventID, String name, String type, String url, String tokenID, DefAPI api) {
        create("eventID", eventID, name, type, url, tokenID, api);
    }

    public static void create(int activityID, String name, String type, String url, String tokenID, DefAPI api) {
        create("activityID", activityID, name, type, url, tokenID, api);
    }

    /**
     * targetKey chooses the GET parameter that carries the id. For example, createForEvent(12,
     * ...) sends eventID=12 and create(5, ...) sends activityID=5, while name, type and url go in
     * the POST body.
     */
    private static void create(String targetKey, int targetID, String name, String type, String url, String tokenID, DefAPI api) {
        HttpClientHelper client = new HttpClientHelper("api.events-host.example");
        client.addParamForGet("action", "material.create");
        client.addParamForGet("tokenID", tokenID);
        client.addParamForGet(targetKey, String.valueOf(targetID));
        client.addParamForPost("name", name);
        client.addParamForPost("type", type);
        client.addParamForPost("url", url);
        api.newRequest(client, 0, api.getDelegateReceiver());
    }

    public void saveToBD(Context context) {
        try {
            ContentHelper.getDbHelper(context).getMaterialDao().createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public List<Tag> getTagList() {
        List<Tag> list = new ArrayList<>();
        try {
            // Parsed anew on every call. If parsing fails part way, the tags added before the
            // failure are still returned.
            for (JsonElement element : new JsonParser().parse(tags).getAsJsonArray()) {
                list.add(new Tag(element.getAsJsonObject()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public boolean hasTag(Tag tag) {
        // Re-parses the tags and relies on Tag.equals through List.contains.
        return getTagList().contains(tag);
    }

    public int getMaterialID() {
        return materialID;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getExtension() {
        return extension;
    }
}
