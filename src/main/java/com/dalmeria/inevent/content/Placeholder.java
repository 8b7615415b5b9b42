/*
 * Holds the customisable text strings of the app's UI: activity button labels, app login labels
 * and form field labels. It can be built from a list of typed records, each record carrying a
 * type, value, companyID and date, or from a JSON string. The list constructor also writes the
 * recognised pairs into the json field, which the string constructor can parse back through init.
 * refreshPlaceholder only posts a request on the default EventBus. The two subscriber methods turn
 * a loaded response body into a new Placeholder and hand it to GlobalContents. Getters that take a
 * fallback return it when the field is null or empty.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.dalmeria.inevent.service.CompanyService;
import com.dalmeria.inevent.service.EventService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Placeholder {

    private String activityBindButton;
    private String activityDismissButton;
    private String activityNoVacancyButton;
    private String activityDetailsButton;
    /**
     * Neither constructor fills this; only setEventID does.
     */
    private Integer eventID;
    private Integer id;
    private String companyID;
    /**
     * Filled only by init, from a "value" key; the list constructor never sets it.
     */
    private String value;
    private String date;
    /**
     * Holds the JSON text this object was built from, or built from it, so an instance can be
     * stored and later rebuilt with the String constructor.
     */
    private String json;
    private String appName;
    private String appUsername;
    private String appPassword;
    private String formCompany;
    private String formName;
    private String formEmail;
    private String formPassword;
    private String formUsername;
    private String formRole;

    public Placeholder() {
    }

    /**
     * Every record overwrites companyID and date, so the last record in the list wins. An empty
     * list leaves every field null and json as "{}".
     */
    public Placeholder(List<JsonResponse> jsons) {
        JsonObject json = new JsonObject();

        for (JsonResponse jsonResponse : jsons) {
            JsonObject jsonObject = jsonResponse.self;
            // Gson's get returns null for an absent member, so a record without type, value,
            // companyID or date throws NullPointerException here or in the lines below.
            jsonObject.get("type").getAsString();
            jsonObject.get("value").getAsString();
            companyID = jsonObject.get("companyID").getAsString();
            String type = jsonObject.get("type").getAsString();
            String propertyValue = jsonObject.get("value").getAsString();
            date = jsonObject.get("date").getAsString();

            // Only the thirteen type names below are kept; any other type is skipped and never
            // reaches json. For example, records (appName, "X") and (foo, "Y") give appName "X"
            // and json {"appName":"X"}.
            boolean isValid = false;
            if (type.equals("activityBindButton")) {
                activityBindButton = propertyValue;
                isValid = true;
            } else if (type.equals("activityDismissButton")) {
                activityDismissButton = propertyValue;
                isValid = true;
            } else if (type.equals("activityNoVacancyButton")) {
                activityNoVacancyButton = propertyValue;
                isValid = true;
            } else if (type.equals("activityDetailsButton")) {
                activityDetailsButton = propertyValue;
                isValid = true;
            } else if (type.equals("appName")) {
                appName = propertyValue;
                isValid = true;
            } else if (type.equals("appUsername")) {
                appUsername = propertyValue;
                isValid = true;
            } else if (type.equals("appPassword")) {
                appPassword = propertyValue;
                isValid = true;
            } else if (type.equals("formCompany")) {
                formCompany = propertyValue;
                isValid = true;
            } else if (type.equals("formName")) {
                formName = propertyValue;
                isValid = true;
            } else if (type.equals("formEmail")) {
                formEmail = propertyValue;
                isValid = true;
            } else if (type.equals("formPassword")) {
                formPassword = propertyValue;
                isValid = true;
            } else if (type.equals("formUsername")) {
                formUsername = propertyValue;
                isValid = true;
            } else if (type.equals("formRole")) {
                formRole = propertyValue;
                isValid = true;
            }

            // With a repeated type, the later record replaces both the field and the JSON property
            // of the same name. companyID and date are never written here, so rebuilding from this
            // json gives "" for both.
            if (isValid) {
                json.addProperty(type, propertyValue);
            }
        }
        this.json = json.toString();
    }

    public Placeholder(String json) {
        // Stored before parsing, so getJson returns the input even when it is not valid JSON.
        this.json = json;
        try {
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(json).getAsJsonObject();
            init(jsonObject);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Unlike the list constructor, this path turns every absent key into "" rather than null. It
     * also reads companyID, value and date from the same object.
     */
    private void init(JsonObject jsonObject) {
        this.activityBindButton = getJsonKeyWithoutException(jsonObject, "activityBindButton");
        this.activityDismissButton = getJsonKeyWithoutException(jsonObject, "activityDismissButton");
        this.activityNoVacancyButton = getJsonKeyWithoutException(jsonObject, "activityNoVacancyButton");
        this.activityDetailsButton = getJsonKeyWithoutException(jsonObject, "activityDetailsButton");
        this.appName = getJsonKeyWithoutException(jsonObject, "appName");
        this.appUsername = getJsonKeyWithoutException(jsonObject, "appUsername");
        this.appPassword = getJsonKeyWithoutException(jsonObject, "appPassword");
        this.companyID = getJsonKeyWithoutException(jsonObject, "companyID");
        this.value = getJsonKeyWithoutException(jsonObject, "value");
        this.date = getJsonKeyWithoutException(jsonObject, "date");
        this.formUsername = getJsonKeyWithoutException(jsonObject,"formUsername");
        this.formPassword = getJsonKeyWithoutException(jsonObject,"formPassword");
        this.formEmail = getJsonKeyWithoutException(jsonObject,"formEmail");
        this.formName = getJsonKeyWithoutException(jsonObject,"formName");
        this.formCompany = getJsonKeyWithoutException(jsonObject,"formCompany");
        this.formRole = getJsonKeyWithoutException(jsonObject,"formRole");
    }

    /**
     * A missing key throws NullPointerException inside the try, and a value that cannot be read as
     * a string throws too; both cases yield "".
     */
    private String getJsonKeyWithoutException(JsonObject json, String key) {
        String result = "";
        try {
            result = json.get(key).getAsString();
        } catch (Exception ignore) {
        }
        return result;
    }

    /**
     * Returns nothing. A result arrives here only when a matching loaded event is later posted to
     * a registered instance.
     */
    public static void refreshPlaceholder(String token, Integer eventID, Context context) {
        EventBus.getDefault().post(new EventService.FindPlaceholdersEvent(context, token, eventID));
    }

    /**
     * ASYNC mode runs this on an EventBus background thread, so building the object and calling
     * setPlaceholder happen off the main thread. Nothing is stored when the context or the body is
     * null.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPlaceholderSave(EventService.PlaceholdersLoadedEvent placeholderEvent) {
        if (placeholderEvent.context != null && placeholderEvent.response.body() != null) {
            Placeholder placeholder = new Placeholder(placeholderEvent.response.body());
            GlobalContents.setPlaceholder(placeholder, placeholderEvent.context);
        }
    }

    /**
     * Same handling as above, for the loaded event that CompanyService posts.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPlaceholderSave(CompanyService.PlaceholdersLoadedEvent placeholderEvent) {
        if (placeholderEvent.context != null && placeholderEvent.response.body() != null) {
            Placeholder placeholder = new Placeholder(placeholderEvent.response.body());
            GlobalContents.setPlaceholder(placeholder, placeholderEvent.context);
        }
    }

    public Integer getEventID() {
        return eventID;
    }

    public void setEventID(Integer eventID) {
        this.eventID = eventID;
    }

    /**
     * Empty and null both count as unset. After init with no such key the field is "", so
     * getActivityBindButton("Join") returns "Join".
     */
    public String getActivityBindButton(String fallback) {
        return activityBindButton != null && !activityBindButton.equals("") ? activityBindButton : fallback;
    }

    public void setActivityBindButton(String activityBindButton) {
        this.activityBindButton = activityBindButton;
    }

    public String getActivityDismissButton(String fallback) {
        return activityDismissButton != null && !activityDismissButton.equals("") ? activityDismissButton : fallback;
    }

    public void setActivityDismissButton(String activityDismissButton) {
        this.activityDismissButton = activityDismissButton;
    }

    public String getActivityNoVacancyButton(String fallback) {
        return activityNoVacancyButton != null && !activityNoVacancyButton.equals("") ? activityNoVacancyButton : fallback;
    }

    public void setActivityNoVacancyButton(String activityNoVacancyButton) {
        this.activityNoVacancyButton = activityNoVacancyButton;
    }

    public String getActivityDetailsButton(String fallback) {
        return activityDetailsButton != null && !activityDetailsButton.equals("") ? activityDetailsButton : fallback;
    }

    public void setActivityDetailsButton(String activityDetailsButton) {
        this.activityDetailsButton = activityDetailsButton;
    }

    public String getCompanyID() {
        return companyID;
    }

    public void setCompanyID(String companyID) {
        this.companyID = companyID;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    /**
     * No fallback here. The result is "" when the key was absent from parsed JSON, but null when
     * the list constructor saw no appName record.
     */
    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppUsername() {
        return appUsername;
    }

    public void setAppUsername(String appUsername) {
        this.appUsername = appUsername;
    }

    public String getAppPassword() {
        return appPassword;
    }

    public void setAppPassword(String appPassword) {
        this.appPassword = appPassword;
    }

    /**
     * Applies the same null-or-empty fallback rule as the other form getters.
     */
    public String getFormCompanay(String fallback) {
        return formCompany != null && !formCompany.equals("") ? formCompany : fallback;
    }

    public void setFormCompany(String formCompanay) {
        this.formCompany = formCompanay;
    }

    public String getFormEmail(String fallback) {
        return formEmail != null && !formEmail.equals("") ? formEmail : fallback;
    }

    public void setFormName(String name) {
        this.formName = name;
    }

    public String getFormName(String fallback) {
        return formName != null && !formName.equals("") ? formName : fallback;
    }

    public void setFormEmail(String formEmail) {
        this.formEmail = formEmail;
    }

    public String getFormPassword(String fallback) {
        return formPassword != null && !formPassword.equals("") ? formPassword : fallback;
    }

    public void setFormPassword(String formPassword) {
        this.formPassword = formPassword;
    }

    public String getFormUsername(String fallback) {
        return formUsername != null && !formUsername.equals("") ? formUsername : fallback;
    }

    public void setFormUsername(String formUsername) {
        this.formUsername = formUsername;
    }

    public String getFormRole(String fallback) {
        return formRole != null && !formRole.equals("") ? formRole : fallback;
    }

    public void setFormRole(String formRole) {
        this.formRole = formRole;
    }
}
