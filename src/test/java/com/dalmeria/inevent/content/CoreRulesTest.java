/*
 * Tests data rules: Person and Event records saved with saveToBD and read back through their DAOs,
 * UpdateManager's per-key reload delay, and Tab's mapping between text and type under a
 * non-English default locale.
 */
package com.dalmeria.inevent.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalmeria.inevent.AppTestCase;
import com.google.gson.JsonObject;

import org.junit.Test;

public class CoreRulesTest extends AppTestCase {

    @Test
    public void theServersPersonAndEventComeBackFromTheDatabaseAndADownloadedPersonStaysDownloaded() throws Exception {
        Person person = new Person(record("persons", "personID", 2));
        person.setDownloaded(true);
        person.saveToBD(app());
        // A second save of a fresh copy that was never marked downloaded must leave the stored
        // flag true, as checked below.
        new Person(record("persons", "personID", 2)).saveToBD(app());
        // deepCopy keeps the shared record unchanged when admin is added to it.
        JsonObject eventJson = record("events", "eventID", 1).deepCopy();
        // admin given as the string "1" must be read as true by isAdmin().
        eventJson.addProperty("admin", "1");
        new Event(eventJson).saveToBD(app());

        Person stored = ContentHelper.getDbHelper(app()).getPersonDao().queryForId(2);
        assertEquals("Bruno Lima", stored.getName());
        assertEquals("bruno@example.com", stored.getEmail());
        assertTrue(stored.isDownloaded());
        Event event = ContentHelper.getDbHelper(app()).getEventDao().queryForId(1);
        assertEquals("Dalmeria Summit", event.getName());
        assertTrue(event.isAdmin());
    }

    @Test
    public void updateManagerLetsAModelReloadOnceUntilItsDelayHasPassed() throws Exception {
        // The first ask for a key is allowed and recorded, and a second ask within the 75000 ms
        // delay is refused. A new key with the default delay is allowed, and a negative delay
        // allows a reload at once.
        assertTrue(UpdateManager.shouldUpdate("feed", app(), 75000L));
        assertFalse(UpdateManager.shouldUpdate("feed", app(), 75000L));
        assertTrue(UpdateManager.shouldUpdate("lodging", app()));
        assertTrue(UpdateManager.shouldUpdate("feed", app(), -1L));

        // a reset, as on a change of event, lets a model reload at once
        enterEvent(1);
        // Entering event 1 still leaves feed inside its delay; only reset() clears it.
        assertFalse(UpdateManager.shouldUpdate("feed", app(), 75000L));
        UpdateManager.reset(app());
        assertTrue(UpdateManager.shouldUpdate("feed", app(), 75000L));
    }

    @Test
    public void aTabsRefIsReadAsInEnglishUnderATurkishLocale() {
        java.util.Locale before = java.util.Locale.getDefault();
        // Turkish casing maps i to a dotted capital İ, so the test checks that "link" still reads
        // as LINK and converts back.
        java.util.Locale.setDefault(new java.util.Locale("tr", "TR"));
        try {
            assertEquals(Tab.Type.LINK, new Tab(1L, "link", "", "", "", "").type);
            assertEquals("link", new Tab(Tab.Type.LINK).ref);
        } finally {
            // Restored in finally so later tests keep the previous default locale.
            java.util.Locale.setDefault(before);
        }
    }
}
