package com.dalmeria.inevent.content;

import android.content.Context;

import com.dalmeria.inevent.helper.Constants;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Date;

/**
 * One row per model name records when that model last refreshed; shouldUpdate reads and writes it
 * to throttle reloads.
 */
public class UpdateManager extends AbstractModel {

    public static final String ID_FIELD_NAME = "id";

    @DatabaseField(generatedId = true) private int id;
    @DatabaseField private int eventID;
    @DatabaseField private String model;
    @DatabaseField private long lastUpdate;

    /**
     * Cached lazily by getUpdateManagerDao; stays null if the helper throws, and every caller then
     * dereferences it.
     */
    private static Dao<UpdateManager, Integer> updateManagerDao = null;

    public UpdateManager() {
        //Normal empty constructor.
    }

    public UpdateManager(int eventID, String model, long lastUpdate) {
        this.eventID = eventID;
        this.model = model;
        this.lastUpdate = lastUpdate;
    }

    /**
     * Helper method for removing the update records, which shouldUpdate keeps per model under
     * Constants.COMPANY_ID for every event
     *
     * @param context Context to get ormLite database example
     */
    public static void reset(Context context) {
        getUpdateManagerDao(context);
        int eventID = Constants.COMPANY_ID;

        DeleteBuilder<UpdateManager, Integer> deleteBuilder = updateManagerDao.deleteBuilder();
        Where<UpdateManager, Integer> where = deleteBuilder.where();
        try {
            where.eq("eventID", eventID);
            deleteBuilder.setWhere(where);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Helper method for getting the {@link UpdateManager} table DAO
     *
     * @param context Context to get ormLite database example
     * @return A DAO for the table
     */
    private static Dao<UpdateManager, Integer> getUpdateManagerDao(Context context) {
        if (updateManagerDao == null) {
            try {
                updateManagerDao = ContentHelper.getDbHelper(context).getUpdateManagerDao();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return updateManagerDao;
    }

    /**
     * Check if a model with a given time trigger and a given time delay should update in this time
     *
     * @param modelName The model name to check
     * @param context   Context to get ormLite database example
     * @param millis    The time delay for the update
     * @return true if the model should be updated now
     */
    public static boolean shouldUpdate(String modelName, Context context, long millis) {
        boolean shouldUpdate = false;
        Date now = new Date();

        try {
            getUpdateManagerDao(context);

            QueryBuilder<UpdateManager, Integer> selectBuilder = updateManagerDao.queryBuilder();
            // queryForFirst returns the first match only; a duplicate model row would be ignored
            // here.
            selectBuilder.where().eq("model", modelName);
            UpdateManager checkUM = selectBuilder.queryForFirst();

            // A first-ever check stores now as lastUpdate, so the elapsed time is 0 and the branch
            // below that tests equality with now is what returns true.
            if (checkUM == null) {
                checkUM = new UpdateManager(Constants.COMPANY_ID, modelName, now.getTime());
                checkUM.saveToBD(context);
            }

            // Strictly greater: with millis 600000, an age of exactly 600000 ms does not trigger.
            // Only this branch moves lastUpdate forward.
            if (now.getTime() - checkUM.lastUpdate > millis) {
                shouldUpdate = true;
                checkUM.lastUpdate = now.getTime();
                checkUM.saveToBD(context);
            } else if (now.getTime() == checkUM.lastUpdate) {
                shouldUpdate = true;
                checkUM.saveToBD(context);
            }
        } catch (SQLException e) {
            // On a database error the model is updated anyway
            shouldUpdate = true;
            e.printStackTrace();
        }

        return shouldUpdate;
    }

    public static boolean shouldUpdate(String modelName, Context context) {
        // 1000 * 60 * 10 = 600000 ms; stays within int range before widening to long.
        long millis = 1000 * 60 * 10; // 10 minutes

        return shouldUpdate(modelName, context, millis);
    }

    /**
     * Instance helper method for saving the model
     *
     * @param context Context to get ormLite database example
     */
    public void saveToBD(Context context) {
        getUpdateManagerDao(context);

        try {
            // createOrUpdate inserts when the generated id is 0 and updates the matching row
            // otherwise.
            updateManagerDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
