/*
 * Holds the printing layout settings for an event, filled from a Gson object or a stored row, with
 * a fixed placeholder when nothing is stored. fromBD reads the first stored row from the ORMLite
 * table, and saveToBD creates or updates the row keyed by eventID. getPrinterBackground chooses
 * between this layout's background and the event cover.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.List;

public class EventPrinter extends AbstractModel {
    public final static String TAG = "EventPrinter";

	@DatabaseField(id = true)
	private int eventID;

	@DatabaseField
	private String type;

	@DatabaseField
	private String titleField;

	@DatabaseField
	private String subtitleField;

	@DatabaseField
	private String align;

	@DatabaseField
	private String background;

	@DatabaseField
	private String extraField;

	@DatabaseField
	private String searchField;

	@DatabaseField
	private boolean searchPartial;

	@DatabaseField
	private boolean capslock;

	@DatabaseField
	private boolean form;

	@DatabaseField
	private boolean search;

	@DatabaseField
	private int modifyBadge;

	/**
	 * All fields are read inside one try block, so the first failure skips every later assignment.
	 * For instance, an id that is not an integer leaves the remaining fields at null, false or 0,
	 * and no error reaches the caller. Boolean flags are true only when their value is exactly
	 * "1".
	 */
	public EventPrinter(JsonObject obj) {
		try {
			eventID = Integer.parseInt(getWithEH(obj, ID_FIELD_NAME));
            type = getWithEH(obj, "type");
            align = getWithEH(obj, "align");
            background = getWithEH(obj, "background");
            titleField = getWithEH(obj, "title");
            subtitleField = getWithEH(obj, "subtitle");
            extraField = getWithEH(obj, "extra");
            searchField = getWithEH(obj, "searchField");
            searchPartial = getWithEH(obj, "searchPartial").equals("1");
            capslock = getWithEH(obj, "capslock").equals("1");
            form = getWithEH(obj, "form").equals("1");
            search = getWithEH(obj, "search").equals("1");
            modifyBadge = Integer.parseInt(getWithEH(obj, "modifyBadge"));
        } catch (Exception e) {}
    }

    public EventPrinter() {}

	/**
	 * Default layout returned by fromBD when no row can be read. eventID stays 0 and background
	 * stays null, so getPrinterBackground falls back to the event cover.
	 */
	public static EventPrinter placeholder() {
		EventPrinter ep = new EventPrinter();

		ep.setType("1110");
		ep.setAlign("center");
		ep.setTitleField("name");
		ep.setSubtitleField("role");
		ep.setExtraField("company");
		ep.setSearchField("email");
		ep.setSearchPartial(false);
		ep.setCapslock(false);
		ep.setForm(true);
		ep.setSearch(true);
		
		return ep;
	}

	/**
	 * Uses the stored background when it is non-null and non-empty, otherwise the event's cover;
	 * for example, background "" returns event.getCover().
	 */
	public String getPrinterBackground(Event event) {
		return this.background != null && !this.background.equals("") ? this.background : event.getCover();
	}

	public int getEventID() {
		return eventID;
	}

	public void setEventID(int eventID) {
		this.eventID = eventID;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTitleField() {
		return titleField;
	}

	public void setTitleField(String titleField) {
		this.titleField = titleField;
	}

	public String getSubtitleField() {
		return subtitleField;
	}

	public void setSubtitleField(String subtitleField) {
		this.subtitleField = subtitleField;
	}

	public String getAlign() {
		return align;
	}

	public void setAlign(String align) {
		this.align = align;
	}

	public String getBackground() {
		return background;
	}

	public void setBackground(String background) {
		this.background = background;
	}

	public String getExtraField() {
		return extraField;
	}

	public void setExtraField(String extraField) {
		this.extraField = extraField;
	}

	public String getSearchField() {
		return searchField;
	}

	public void setSearchField(String searchField) {
		this.searchField = searchField;
	}

	public boolean isSearchPartial() {
		return searchPartial;
	}

	public void setSearchPartial(boolean searchPartial) {
		this.searchPartial = searchPartial;
	}

	public int getModifyBadge() {
		return modifyBadge;
	}

	public void setModifyBadge(int modifyBadge) {
		this.modifyBadge = modifyBadge;
	}

	public boolean isCapslock() {
		return capslock;
	}

	public void setCapslock(boolean capslock) {
		this.capslock = capslock;
	}

	public boolean isForm() {
		return form;
	}

	public void setForm(boolean form) {
		this.form = form;
	}

	public boolean isSearch() {
		return search;
	}

	public void setSearch(boolean search) {
		this.search = search;
	}

	/**
	 * Returns the first row in whatever order queryForAll yields, since the query is not filtered
	 * by event. An empty table or an SQLException gives the placeholder instead of null.
	 */
	public static EventPrinter fromBD(Context context) {
		DatabaseHelper dh = ContentHelper.getDbHelper(context);

		try {
			Dao<EventPrinter, Integer> eventPrinterDao = dh.getEventPrinterDao();

			List<EventPrinter> eventPrinterList = eventPrinterDao.queryForAll();
			if (eventPrinterList != null && eventPrinterList.size() > 0) {
				return eventPrinterList.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return EventPrinter.placeholder();
	}

	/**
	 * createOrUpdate matches on eventID, so saving twice with the same id replaces the earlier
	 * row. Database errors are only printed.
	 */
	public void saveToBD(Context context) {
		DatabaseHelper dh = ContentHelper.getDbHelper(context);

		try {
			Dao<EventPrinter, Integer> eventPrinterDao = dh.getEventPrinterDao();

			eventPrinterDao.createOrUpdate(this);
		} catch(SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Key read from the JSON for the event id, and also the name of the id column.
	 */
	public static final String ID_FIELD_NAME = "eventID";
}
