/*
 * Holds one activity comment read from a server JSON object. The ids are parsed as ints and the
 * date as a long, each with 0 passed as the fallback, while name, image, text and approval stay as
 * the strings received. Nothing is written back, and the getters return the values as read.
 */
package com.dalmeria.inevent.content;

import com.google.gson.JsonObject;

/**
 * A comment on an activity (lecture); approved is "1" or "0", date Unix seconds.
 */
public class Comment extends AbstractModel {
    private int commentID;
    private int personID;
    private String name;
    private String image;
    private String text;
    /**
     * Kept as the raw string, so callers compare it against "1" or "0" themselves.
     */
    private String approved;
    private long date;

    public Comment(JsonObject obj) {
        commentID = parseInt(getWithEH(obj, "commentID"), 0);
        personID = parseInt(getWithEH(obj, "personID"), 0);
        name = getWithEH(obj, "name");
        image = getWithEH(obj, "image");
        text = getWithEH(obj, "text");
        approved = getWithEH(obj, "approved");
        date = parseLong(getWithEH(obj, "date"), 0);
    }

    public int getCommentID() {
        return commentID;
    }

    public int getPersonID() {
        return personID;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getText() {
        return text;
    }

    public String getApproved() {
        return approved;
    }

    public long getDate() {
        return date;
    }
}
