/*
 * Gives the app a shared database helper and a shared ContentHelper, both bound to the application
 * context, plus static accessors for a small private preferences file. getDbHelper and
 * getContentHelper are synchronized and rebuild their cached object only when none exists or the
 * application context differs from the one it was built with. insertAuthenticatedUser writes the
 * person to the database first and then hands it to GlobalContents as the signed-in user.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;

/**
 * The way to the database, the stored user and the app's preferences.
 */
public class ContentHelper {
    private static final String PREFERENCES = "content";
    private static final String KEY_NON_WL_COMPANY_ID = "nonWlCompanyID";
    private static final String KEY_NON_WL_COMPANY = "nonWlCompany";
    private static final String KEY_IGNORE_BLUETOOTH = "ignoreBluetooth";

    private static DatabaseHelper dbHelper;
    private static Context dbContext;
    private static ContentHelper instance;

    private final Context context;

    private ContentHelper(Context context) {
        this.context = context;
    }

    /**
     * One database helper per application.
     */
    public static synchronized DatabaseHelper getDbHelper(Context context) {
        Context application = context.getApplicationContext();
        // The context is compared by identity, so a helper built for a different application
        // context is replaced rather than reused.
        if (dbHelper == null || dbContext != application) {
            dbHelper = new DatabaseHelper(application);
            dbContext = application;
        }
        return dbHelper;
    }

    public static synchronized ContentHelper getContentHelper(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new ContentHelper(application);
        }
        return instance;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Stores the person as the signed-in user.
     */
    public void insertAuthenticatedUser(Person person, Activity activity) {
        person.saveToBD(activity);
        GlobalContents.getGlobalContents(activity).setAuthenticatedUser(person);
    }

    /**
     * The company a build that is not white-label was pointed at (CompanySelectorActivity), or -1.
     */
    public static int getNonWlCompanyID(Context context) {
        // -1 is returned until a company id has been stored.
        return preferences(context).getInt(KEY_NON_WL_COMPANY_ID, -1);
    }

    public static void setNonWlCompanyID(Context context, int companyID) {
        preferences(context).edit().putInt(KEY_NON_WL_COMPANY_ID, companyID).apply();
    }

    public static void setNonWlCompany(Context context, JsonObject company) {
        // The company is stored as its JSON text under its own key.
        preferences(context).edit().putString(KEY_NON_WL_COMPANY, company.toString()).apply();
    }

    public static boolean isIgnoreBluetooth(Context context) {
        return preferences(context).getBoolean(KEY_IGNORE_BLUETOOTH, false);
    }

    /**
     * The flag can only be turned on here; nothing in this class sets it back to false.
     */
    public static void setIgnoreBluetooth(Context context) {
        preferences(context).edit().putBoolean(KEY_IGNORE_BLUETOOTH, true).apply();
    }
}
