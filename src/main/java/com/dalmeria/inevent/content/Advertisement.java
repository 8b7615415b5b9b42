/*
 * Reads an event's ad from a server JSON object into an id, image and link, parsing the id as a
 * long with 0 passed as its fallback, and exposes the three values read-only.
 */
package com.dalmeria.inevent.content;

import com.google.gson.JsonObject;

/**
 * An event's ad: its image and the link "see more" opens.
 */
public class Advertisement extends AbstractModel {
    private long id;
    private String image;
    private String link;

    public Advertisement(JsonObject obj) {
        id = parseLong(getWithEH(obj, "adID"), 0);
        image = getWithEH(obj, "image");
        link = getWithEH(obj, "link");
    }

    public long getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getLink() {
        return link;
    }
}
