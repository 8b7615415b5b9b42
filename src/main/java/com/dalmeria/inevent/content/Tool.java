/*
 * Parses a configuration JSON object into an ordered tab list and thirteen on/off flags, and, as
 * an EventBus subscriber, stores a freshly loaded configuration as the current one. Tabs keep the
 * server's order, minus any the Tab constructor rejects; each flag is true only when its field is
 * exactly the string "1". getTabText puts a localized title over a caller's fallback, using
 * getTabForRef to find the tab.
 */
package com.dalmeria.inevent.content;

import com.dalmeria.inevent.service.CompanyService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The company's or the current event's configuration: its tabs, in order, and its feature flags
 * ("1" on). GlobalContents keeps the last one loaded.
 */
public class Tool extends AbstractModel {
    /**
     * Kept in server order; getTabForRef and getTabText search it front to back, so the first tab
     * with a given ref wins.
     */
    private final List<Tab> tabs = new ArrayList<>();
    private int eventID;
    private boolean blockChats;
    private boolean blockFavorites;
    private boolean blockTelephones;
    private boolean blockLogout;
    private boolean blockFacebook;
    private boolean blockLinkedIn;
    private boolean oneTimeLogin;
    private boolean registration;
    private boolean scanner;
    private boolean accessControl;
    private boolean nfc;
    private boolean proximity;
    private boolean username;

    /**
     * An empty configuration: no tabs, every flag off.
     */
    public Tool() {
    }

    public Tool(JsonObject obj) {
        eventID = parseInt(getWithEH(obj, "eventID"), 0);
        JsonElement tabList = obj.get("tabs");
        if (tabList != null && tabList.isJsonArray()) {
            // The cast relies on the isJsonArray check just above.
            for (JsonElement element : (JsonArray) tabList) {
                JsonObject tab = element.getAsJsonObject();
                try {
                    // parseLong gets 0 as its default for the ID; each title comes per language
                    // from "pt", "en" and "es".
                    tabs.add(new Tab(parseLong(getWithEH(tab, "eventTabID"), 0), getWithEH(tab, "ref"),
                            getWithEH(tab, "pt"), getWithEH(tab, "en"), getWithEH(tab, "es"), getWithEH(tab, "link")));
                } catch (IllegalArgumentException unknownRef) {
                    // a tab kind this app does not have
                }
            }
        }
        // Any value other than "1", such as "0", "true" or an empty string, leaves the flag off.
        blockChats = getWithEH(obj, "blockChats").equals("1");
        blockFavorites = getWithEH(obj, "blockFavorites").equals("1");
        blockTelephones = getWithEH(obj, "blockTelephones").equals("1");
        blockLogout = getWithEH(obj, "blockLogout").equals("1");
        blockFacebook = getWithEH(obj, "blockFacebook").equals("1");
        blockLinkedIn = getWithEH(obj, "blockLinkedIn").equals("1");
        oneTimeLogin = getWithEH(obj, "oneTimeLogin").equals("1");
        registration = getWithEH(obj, "registration").equals("1");
        scanner = getWithEH(obj, "scanner").equals("1");
        accessControl = getWithEH(obj, "accessControl").equals("1");
        nfc = getWithEH(obj, "nfc").equals("1");
        proximity = getWithEH(obj, "proximity").equals("1");
        username = getWithEH(obj, "username").equals("1");
    }

    /**
     * Keeps a loaded tool as the current one and tells the app it is there.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onToolSave(CompanyService.ToolSaveEvent event) {
        // Stored only when there is a context and a response body; otherwise the current tool is
        // left as it was.
        if (event.context != null && event.response.body() != null) {
            GlobalContents.setTool(event.response.body().self, event.context);
        }
        // Posted in every case, even when nothing was stored, so screens waiting for the tool
        // still hear back after a failed load.
        EventBus.getDefault().post(new CompanyService.ToolLoadedEvent());
    }

    /**
     * The event whose tool this is; 0 for the company's.
     */
    public int getEventID() {
        return eventID;
    }

    public List<Tab> getTabs() {
        return tabs;
    }

    /**
     * Linear search; returns null when no tab has this ref, which getTabText turns into the
     * fallback.
     */
    public Tab getTabForRef(String ref) {
        for (Tab tab : tabs) {
            if (tab.ref.equals(ref)) {
                return tab;
            }
        }
        return null;
    }

    /**
     * The tab's title in the device language, or the fallback when the tool has no title for it.
     */
    public String getTabText(String ref, String fallback) {
        Tab tab = getTabForRef(ref);
        // A missing tab is treated like an empty title, so both end in the fallback; any non-empty
        // title wins over it.
        String title = tab == null ? "" : tab.getTitleLocalized();
        return title.equals("") ? fallback : title;
    }

    public boolean isBlockChats() {
        return blockChats;
    }

    public boolean isBlockFavorites() {
        return blockFavorites;
    }

    public boolean isBlockTelephones() {
        return blockTelephones;
    }

    public boolean isBlockLogout() {
        return blockLogout;
    }

    public boolean isBlockFacebook() {
        return blockFacebook;
    }

    public boolean isBlockLinkedIn() {
        return blockLinkedIn;
    }

    public boolean isOneTimeLogin() {
        return oneTimeLogin;
    }

    public boolean isRegistration() {
        return registration;
    }

    public boolean isScanner() {
        return scanner;
    }

    public boolean isAccessControl() {
        return accessControl;
    }

    public boolean isNfc() {
        return nfc;
    }

    public boolean isProximity() {
        return proximity;
    }

    public boolean isUsername() {
        return username;
    }
}
