/*
 * Describes one navigation tab. A tab is either built from a fixed Type or built from server data
 * with Portuguese, English and Spanish titles and a link. Each Type constant carries four resource
 * ids, in the order view id, drawable, icon-font string and title string, and the static finders
 * index into that array. A tab's ref is the enum name in lower case, which ties a Tab to its Type
 * in both directions.
 */
package com.dalmeria.inevent.content;

import com.dalmeria.inevent.R;

import java.io.Serializable;
import java.util.Locale;

public class Tab implements Serializable {
    public Type type;
    public String ref = "";
    public String pt = "";
    public String en = "";
    public String es = "";
    public String link = "";
    public Long eventTabID;

    public static final int BEGIN = 0;
    public static final int END = -1;

    /**
     * Set to the Type's title string only by the Type constructor; the server-data constructor
     * leaves it at -1 and relies on getTitleLocalized.
     */
    public int titleResId = -1;

    public Tab(Type type) {
        this.type = type;
        // For example MYSCHEDULE gives ref "myschedule", the same form the ref-based lookups below
        // produce.
        this.ref = type.name().toLowerCase(Locale.ENGLISH);
        this.titleResId = type.resources[3];
    }

    public Tab(Long eventTabID, String ref, String pt, String en, String es, String link) {
        this.eventTabID = eventTabID;
        this.ref = ref;
        this.pt = pt;
        this.en = en;
        this.es = es;
        this.link = link;
        // Upper-cased in English, whatever the device's locale. Throws IllegalArgumentException
        // when ref does not match a Type name case-insensitively, such as an unknown tab kind.
        this.type = Type.valueOf(ref.toUpperCase(Locale.ENGLISH));
    }

    /**
     * The tab id goes through findTypeByTabId, so an unknown id resolves to the MORE tab's ref.
     */
    public static Tab getTabForTabId(Tool tool, int tabId) {
        Type type = Type.findTypeByTabId(tabId);
        return tool.getTabForRef(type.name().toLowerCase(Locale.ENGLISH));
    }

    public static Tab getTabForType(Tool tool, Type type) {
        return tool.getTabForRef(type.name().toLowerCase(Locale.ENGLISH));
    }

    /**
     * Starts from the device language: "en" picks en, "es" picks es, and every other language
     * picks pt. If that title is empty it then tries en, es and pt in that order. For example, on
     * a French device with pt "" and en "Agenda", pt is picked first, is empty, and "Agenda" is
     * returned.
     */
    public String getTitleLocalized() {
        String result = "";
        String language = Locale.getDefault().getLanguage();
        if (language.equals("en")) {
            result = en;
        } else if (language.equals("es")) {
            result = es;
        } else {
            result = pt;
        }
        if (result.equals("")) {
            result = en;
        }
        if (result.equals("")) {
            result = es;
        }
        if (result.equals("")) {
            result = pt;
        }
        return result;
    }

    /**
     * Every constructor array must keep the order {view id, drawable, icon-font string, title
     * string}, because the finders read positions 0 to 3. ITINERARY and FLIGHT differ only in view
     * id.
     */
    public enum Type {
        FEED(new int[] {R.id.tab_feed, R.drawable.ic_action_speaker_notes, R.string.md_speaker_notes, R.string.feedTitle}),
        EVENT(new int[] {R.id.tab_event, R.drawable.ic_action_action_event, R.string.md_event, R.string.eventInformation}),
        SCHEDULE(new int[] {R.id.tab_schedule, R.drawable.ic_notification_event_note, R.string.md_event_note, R.string.scheduleTitle}),
        MYSCHEDULE(new int[] {R.id.tab_my_schedule, R.drawable.ic_notification_event_note, R.string.md_event_note, R.string.myScheduleTitle}),
        GENERALSCHEDULE(new int[] {R.id.tab_general_schedule, R.drawable.ic_notification_event_note, R.string.md_event_note, R.string.generalScheduleTitle}),
        NETWORKING(new int[] {R.id.tab_networking, R.drawable.ic_social_people, R.string.md_people, R.string.peopleTitle}),
        NOTIFICATION(new int[] {R.id.tab_notifications, R.drawable.ic_social_public, R.string.md_public, R.string.newsTitle}),
        MORE(new int[] {R.id.tab_menu, R.drawable.ic_navigation_menu, R.string.md_menu, R.string.menuTitle}),
        SPEAKER(new int[] {R.id.tab_speaker, R.drawable.ic_assignment_ind_black_24dp, R.string.md_assignment_ind, R.string.Speaker}),
        SPONSOR(new int[] {R.id.tab_sponsor, R.drawable.ic_class_black_24dp, R.string.md_class, R.string.Sponsors}),
        PHOTO(new int[] {R.id.tab_photo, R.drawable.ic_perm_media_black_24dp, R.string.md_perm_media, R.string.Gallery}),
        MATERIAL(new int[] {R.id.tab_material, R.drawable.ic_folder_open_black_24dp, R.string.md_folder_open, R.string.Materials}),
        RANKING(new int[] {R.id.tab_ranking, R.drawable.ic_stars_black_24dp, R.string.md_stars, R.string.Ranking}),
        LODGING(new int[] {R.id.tab_lodging, R.drawable.ic_local_hotel_black_24dp, R.string.md_local_hotel, R.string.lodgingTitle}),
        ITINERARY(new int[] {R.id.tab_itinerary, R.drawable.ic_flight_black_24dp, R.string.md_flight, R.string.itineraryTitle}),
        FLIGHT(new int[] {R.id.tab_flight, R.drawable.ic_flight_black_24dp, R.string.md_flight, R.string.itineraryTitle}),
        DATACOLLECTOR(new int[] {R.id.tab_data_collector, R.drawable.ic_image_aspect_ratio_black_24dp, R.string.md_image_aspect_ratio, R.string.scanner}),
        CHECKIN(new int[] {R.id.tab_check_in, R.drawable.ic_swap_vertical_circle_black_24dp, R.string.md_print, R.string.accreditation}),
        LINK(new int[] {R.id.tab_link, R.drawable.ic_link_black_24dp, R.string.md_link, R.string.linkAccount}),
        FORM(new int[] {R.id.tab_form, R.drawable.ic_card_membership_black_24dp, R.string.md_wallet_membership, R.string.prequalify}),
        ACCESSCONTROL(new int[] {R.id.tab_access_control, R.drawable.ic_swap_vertical_circle_black_24dp, R.string.md_swap_vert_circle, R.string.accessControl}),
        GAMIFICATION(new int[] {R.id.tab_gamification, R.drawable.ic_stars_black_24dp, R.string.md_assistant_photo, R.string.Missions}),
        SHUTTLE(new int[] {R.id.tab_shuttle, R.drawable.ic_directions_bus_black_24dp, R.string.md_directions_bus, R.string.Shuttle}),
        OFFLINE_MANAGER(new int[] {R.id.offline_manager, R.drawable.ic_folder_open_black_24dp, R.string.md_folder_open, R.string.offline_manager}),
        VOUCHER(new int[] {R.id.voucher, R.drawable.ic_local_play_black_24dp, R.string.md_local_play, R.string.voucher});

        private int[] resources;

        Type(int[] resources){
            this.resources = resources;
        }

        public int getTabId() {
            return resources[0];
        }

        /**
         * Matches against all four resources, not only the view id. Constants are checked in
         * declaration order, so a shared value goes to the first owner;
         * R.drawable.ic_notification_event_note returns SCHEDULE, not MYSCHEDULE. An id with no
         * match gives MORE.
         */
        public static Type findTypeByTabId(int tabId) {
            for (Type type : values()) {
                for (int resource : type.resources) {
                    if (resource == tabId) {
                        return type;
                    }
                }
            }

            return Type.MORE;
        }

        /**
         * The name is upper-cased in English, so "feed" gives FEED and R.id.tab_feed. An unknown
         * name makes valueOf throw IllegalArgumentException, as in the three finders below.
         */
        public static int findIdByTypeTab(String type) {
            Type tab = Type.valueOf(type.toUpperCase(Locale.ENGLISH));
            return tab.resources[0];
        }

        /**
         * Returns position 1, the drawable.
         */
        public static int findIconByTypeTab(String type) {
            Type tab = Type.valueOf(type.toUpperCase(Locale.ENGLISH));
            return tab.resources[1];
        }

        /**
         * Returns position 2, the icon-font string resource.
         */
        public static int findIconFontByTypeTab(String type) {
            Type tab = Type.valueOf(type.toUpperCase(Locale.ENGLISH));
            return tab.resources[2];
        }

        /**
         * Returns position 3, the title string, the same value the Type constructor of Tab stores
         * in titleResId.
         */
        public static int findTitleByTypeTab(String type) {
            Type tab = Type.valueOf(type.toUpperCase(Locale.ENGLISH));
            return tab.resources[3];
        }
    }

}
