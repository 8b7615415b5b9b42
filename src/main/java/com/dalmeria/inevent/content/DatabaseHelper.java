/*
 * Opens the app's SQLite database through OrmLite and keeps its schema in step with the TABLES
 * list. onCreate creates a table for each listed class if it is missing, and onUpgrade drops each
 * listed table, then calls onCreate, so every stored row is lost on a version bump. The typed
 * getters return one DAO per model; ContentHelper.getDbHelper hands out the shared instance, and
 * models such as Event and Feed save themselves through these DAOs.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.service.ApplicationSubscribers;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's database: one table per model.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which wipes
     * and recreates every table in TABLES.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * onCreate and onUpgrade both walk this array, so any model read or written through a DAO must
     * be listed here, or its table is never created.
     */
    private static final Class<?>[] TABLES = {
            Person.class,
            Event.class,
            Lecture.class,
            Speaker.class,
            Meeting.class,
            Feed.class,
            GamificationTask.class,
            Lodging.class,
            Material.class,
            Chat.class,
            PersonChat.class,
            PersonEvent.class,
            PersonTag.class,
            Photo.class,
            EventPrinter.class,
            EventTool.class,
            Tag.class,
            Enrollment.class,
            Notification.class,
            SpeakerEvent.class,
            SpeakerLecture.class,
            Stream.class,
            UpdateManager.class,
            ApplicationSubscribers.PendingRequest.class
    };

    public DatabaseHelper(Context context) {
        // The null argument selects SQLite's default cursor factory; the database name and ORM
        // configuration come from Constants.
        super(context, Constants.DATABASE_NAME, null, DATABASE_VERSION, Constants.DATABASE_CONFIG);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                // The if-not-exists form leaves a table that is already present alone instead of
                // failing the whole creation.
                TableUtils.createTableIfNotExists(connectionSource, table);
            }
        } catch (SQLException e) {
            // The error is rethrown unchecked because this callback cannot declare SQLException,
            // so opening the database fails rather than going on with a partial schema.
            throw new RuntimeException(e);
        }
    }

    /**
     * The database is a cache of the server: an upgrade starts it afresh.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> table : TABLES) {
                // The true argument makes OrmLite ignore errors such as a missing table, so one
                // absent table does not stop the others from being dropped.
                TableUtils.dropTable(connectionSource, table, true);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // Recreation runs after every drop, and both version numbers are ignored, so every upgrade
        // path ends with empty tables.
        onCreate(database, connectionSource);
    }

    /**
     * Each getter below wraps getDao for one class from TABLES and passes its SQLException on to
     * callers, such as saveToBD, that catch it.
     */
    public Dao<Person, Integer> getPersonDao() throws SQLException {
        return getDao(Person.class);
    }

    public Dao<Event, Integer> getEventDao() throws SQLException {
        return getDao(Event.class);
    }

    public Dao<Lecture, Integer> getLectureDao() throws SQLException {
        return getDao(Lecture.class);
    }

    public Dao<Speaker, Integer> getSpeakerDao() throws SQLException {
        return getDao(Speaker.class);
    }

    public Dao<Meeting, Integer> getMeetingDao() throws SQLException {
        return getDao(Meeting.class);
    }

    public Dao<Feed, Integer> getFeedDao() throws SQLException {
        return getDao(Feed.class);
    }

    /**
     * Serves GamificationTask rows despite its shorter name.
     */
    public Dao<GamificationTask, Integer> getGamificationDao() throws SQLException {
        return getDao(GamificationTask.class);
    }

    public Dao<Lodging, Integer> getLodgingDao() throws SQLException {
        return getDao(Lodging.class);
    }

    public Dao<Material, Integer> getMaterialDao() throws SQLException {
        return getDao(Material.class);
    }

    public Dao<Chat, Integer> getChatDao() throws SQLException {
        return getDao(Chat.class);
    }

    public Dao<PersonChat, Integer> getPersonChatDao() throws SQLException {
        return getDao(PersonChat.class);
    }

    public Dao<PersonEvent, Integer> getPersonEventDao() throws SQLException {
        return getDao(PersonEvent.class);
    }

    public Dao<PersonTag, Integer> getPersonTagDao() throws SQLException {
        return getDao(PersonTag.class);
    }

    public Dao<Photo, Integer> getPhotoDao() throws SQLException {
        return getDao(Photo.class);
    }

    public Dao<EventPrinter, Integer> getEventPrinterDao() throws SQLException {
        return getDao(EventPrinter.class);
    }

    public Dao<EventTool, Integer> getEventToolDao() throws SQLException {
        return getDao(EventTool.class);
    }

    public Dao<Tag, Integer> getTagDao() throws SQLException {
        return getDao(Tag.class);
    }

    public Dao<Enrollment, Integer> getEnrollmentDao() throws SQLException {
        return getDao(Enrollment.class);
    }

    public Dao<Notification, Integer> getNotificationDao() throws SQLException {
        return getDao(Notification.class);
    }

    public Dao<SpeakerEvent, Integer> getSpeakerEventDao() throws SQLException {
        return getDao(SpeakerEvent.class);
    }

    public Dao<SpeakerLecture, Integer> getSpeakerLectureDao() throws SQLException {
        return getDao(SpeakerLecture.class);
    }

    public Dao<Stream, Integer> getStreamDao() throws SQLException {
        return getDao(Stream.class);
    }

    public Dao<UpdateManager, Integer> getUpdateManagerDao() throws SQLException {
        return getDao(UpdateManager.class);
    }

    public Dao<ApplicationSubscribers.PendingRequest, Integer> getPendingRequestDao() throws SQLException {
        return getDao(ApplicationSubscribers.PendingRequest.class);
    }
}
