package com.dalmeria.inevent.content;

import com.google.gson.JsonObject;

/**
 * A beacon of an event and the message it delivers once ("{name}" in it becomes the user's name).
 */
public class Beacon extends AbstractModel {
    /**
     * Stays 0 when the server sends no number for beaconActionID.
     */
    private int beaconActionID;
    private String uuid;
    private String extra;
    /**
     * Not read from the server; false until setRegistered is called.
     */
    private boolean registered;

    public Beacon(JsonObject obj) {
        beaconActionID = parseInt(getWithEH(obj, "beaconActionID"), 0);
        uuid = getWithEH(obj, "uuid");
        extra = getWithEH(obj, "extra");
    }

    public int getBeaconActionID() {
        return beaconActionID;
    }

    public String getUuid() {
        return uuid;
    }

    public String getExtra(Person user) {
        // Replaces every "{name}", e.g. "Hi {name}" for Ana gives "Hi Ana".
        return extra.replace("{name}", user.getName());
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }
}
