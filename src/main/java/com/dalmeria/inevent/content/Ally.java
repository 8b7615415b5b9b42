package com.dalmeria.inevent.content;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;

import org.json.JSONArray;

/**
 * Contact sync: whether the user was asked and agreed, how many contacts were sent last time,
 * and the call that sends them, so the server can find the user's acquaintances (allies).
 */
public class Ally {
    private static final String PREFERENCES = "ally";
    private static final String KEY_ASKED = "asked";
    private static final String KEY_ALLOWED = "allowed";
    private static final String KEY_CONTACT_COUNT = "contactCount";

    /**
     * Uses the application context, so every caller reads and writes the same "ally" file.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * True until the user has been asked once; asking is recorded by this call.
     */
    public static boolean firstTime(Context context) {
        // Reads before writing, so the first call returns true and every later call returns false.
        boolean first = !preferences(context).getBoolean(KEY_ASKED, false);
        preferences(context).edit().putBoolean(KEY_ASKED, true).apply();
        return first;
    }

    /**
     * Nothing in this class sets allowed back to false once it is true.
     */
    public static void allow(Context context) {
        preferences(context).edit().putBoolean(KEY_ALLOWED, true).apply();
    }

    public static boolean allowed(Context context) {
        return preferences(context).getBoolean(KEY_ALLOWED, false);
    }

    /**
     * True when the number of contacts differs from the one last seen, which is then kept.
     */
    public static boolean hasChanged(Context context, int contactCount) {
        // The default of -1 makes the first call report a change for any real count. The new count
        // is stored even when unchanged.
        boolean changed = preferences(context).getInt(KEY_CONTACT_COUNT, -1) != contactCount;
        preferences(context).edit().putInt(KEY_CONTACT_COUNT, contactCount).apply();
        return changed;
    }

    /**
     * Sends the contacts, [{emails:[..], telephones:[..]}], for the event.
     */
    public static void sync(String tokenID, int eventID, JSONArray contacts, DefAPI api) {
        HttpClientHelper client = new HttpClientHelper("api.events-host.example");
        client.addParamForGet("action", "person.ally.sync");
        client.addParamForGet("tokenID", tokenID);
        client.addParamForGet("eventID", String.valueOf(eventID));
        // The contacts go in the POST body, not the query string with the action, token and event.
        client.addParamForPost("contacts", contacts.toString());
        api.newRequest(client, 0, api.getDelegateReceiver());
    }
}
