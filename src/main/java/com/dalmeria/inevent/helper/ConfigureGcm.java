package com.dalmeria.inevent.helper;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for push registration (no push service exists here): it keeps one registration id for
 * this installation, made once and stored in the preferences.
 */
public class ConfigureGcm {
    private static final String PREFERENCES = "gcm";
    private static final String KEY_REGISTRATION_ID = "registrationId";
    /**
     * Created on first use and kept for the life of the process.
     */
    private static ConfigureGcm instance;

    public static ConfigureGcm getInstance() {
        if (instance == null) {
            instance = new ConfigureGcm();
        }
        return instance;
    }

    public String getRegistrationId(Context context) {
        android.content.SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String registrationId = preferences.getString(KEY_REGISTRATION_ID, null);
        // The first call makes a random UUID and stores it. Later calls return the same one until
        // the app's data is cleared. After apply() the preferences already hold the value in
        // memory, so a second call reads it back at once.
        if (registrationId == null) {
            registrationId = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_REGISTRATION_ID, registrationId).apply();
        }
        return registrationId;
    }
}
