/*
 * Links one person to one tag as a row in its own table. The id is generated by the database, and
 * saveToBD inserts the row or updates it.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

public class PersonTag {

    public static final String PERSON_ID_FIELD_NAME = "person_id";
    public static final String TAG_ID_FIELD_NAME = "tag_id";

    /**
     * A new PersonTag has id 0, so ORMLite's createOrUpdate inserts it as a new row; saving a
     * second new object for the same person and tag adds a second row.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(foreign=true)
    private Person person;
    @DatabaseField(foreign=true)
    private Tag tag;

    public PersonTag() {

    }

    public PersonTag(Person person, Tag tag) {

        this.person = person;
        this.tag = tag;

    }

    public void saveToBD(Context context) {

        DatabaseHelper dbHelper = ContentHelper.getDbHelper(context);

        try {
            Dao<PersonTag, Integer> personTagDao = dbHelper.getPersonTagDao();
            personTagDao.createOrUpdate(this);

        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

}
