/*
 * Holds one comment on a feed post, read from a server JSON object. The ids are parsed as ints and
 * the date as a long, each with 0 passed as the fallback, while name, image and text are kept as
 * received. Two comments are equal, and hash alike, when their feedCommentID matches, so a list or
 * set treats reloaded copies as the same comment.
 */
package com.dalmeria.inevent.content;

import com.google.gson.JsonObject;

/**
 * A comment on a feed post; date is Unix seconds.
 */
public class FeedComment extends AbstractModel {
    private int feedCommentID;
    private int feedID;
    private int personID;
    private String name;
    private String image;
    private String text;
    private long date;

    public FeedComment(JsonObject obj) {
        feedCommentID = parseInt(getWithEH(obj, "feedCommentID"), 0);
        feedID = parseInt(getWithEH(obj, "feedID"), 0);
        personID = parseInt(getWithEH(obj, "personID"), 0);
        name = getWithEH(obj, "name");
        image = getWithEH(obj, "image");
        text = getWithEH(obj, "text");
        date = parseLong(getWithEH(obj, "date"), 0);
    }

    public int getFeedCommentID() {
        return feedCommentID;
    }

    public int getFeedID() {
        return feedID;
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

    public long getDate() {
        return date;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FeedComment && ((FeedComment) o).feedCommentID == feedCommentID;
    }

    @Override
    public int hashCode() {
        return feedCommentID;
    }
}
