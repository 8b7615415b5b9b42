/*
 * Stores a lecture's enrollment list in the local database in two EventBus steps: a
 * GotActivityPersonFindEvent with a 200 response and a non-empty person list is reposted as
 * SaveEnrollmentToBD, and that event is handled on a background thread by writing one Enrollment
 * row per person. Both handlers run only while registerBus has this instance registered with the
 * default bus, and because it subscribes to its own follow-up event it also performs the save step
 * then.
 */
package com.dalmeria.inevent.helper;

import android.content.Context;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Enrollment;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.LectureService;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PersonActivityLoader {

    /**
     * Used only to reach the database helper in onSaveEnrollmentToBD.
     */
    private Context context;

    public PersonActivityLoader(Context mContext) {
        context = mContext;
    }

    /**
     * ASYNC runs each handler on a bus worker thread, never the posting or main thread, so the
     * database writes stay off the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGotActivityPersonFindEvent(LectureService.GotActivityPersonFindEvent event) {
        if (event.response != null && event.response.body() != null && event.response.code() == 200) {
            List<Person> personList = event.response.body();
            if(!personList.isEmpty()) {
                // Every row of this list is tagged as a LECTURE enrollment whose target is the
                // activity ID carried by the event.
                EventBus.getDefault().post(
                        new PersonActivityLoader.SaveEnrollmentToBD(
                                personList,
                                PresenceFor.LECTURE,
                                event.activityId
                        )
                );
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSaveEnrollmentToBD(SaveEnrollmentToBD event) {
        List<Person> personList = event.personList;
        // An SQLException ends the loop: rows already written stay in the database and the rest of
        // the list is skipped.
        try {
            Dao<Enrollment, Integer> enrollmentDao = ContentHelper.getDbHelper(context).getEnrollmentDao();
            for (Person person : personList) {
                // Boolean flags are stored as "1" or "0", and a null enrollment ID becomes an
                // empty string.
                Enrollment enrollment = new Enrollment.Builder()
                        .setPresenceFor(event.presenceFor.toString())
                        .setTargetId(event.targetID)
                        .setPersonID(person.getPersonID())
                        .setPosition(person.getPosition())
                        .setApproved(person.isApproved() ? "1" : "0")
                        .setPaid(person.getPaid())
                        .setPresent(person.isPresent() ? "1" : "0")
                        .setPriori(person.isPriori() ? "1" : "0")
                        .setRating(person.getRating())
                        .setEnrollmentID(person.getEnrollmentID() != null ? person.getEnrollmentID().toString() : "")
                        .build();
                // ORMLite's createOrUpdate updates the row whose ID matches the object's ID field
                // and inserts a new row otherwise.
                enrollmentDao.createOrUpdate(enrollment);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void registerBus() {
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    public void unregisterBus() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    /**
     * Payload passed from the response handler to the save handler; its fields are final and set
     * once in the constructor.
     */
    public static class SaveEnrollmentToBD {
        public final List<Person> personList;
        public final PresenceFor presenceFor;
        public final Integer targetID;

        public SaveEnrollmentToBD(List<Person> personList,
                                  PresenceFor presenceFor,
                                  Integer targetID) {
            this.personList = personList;
            this.presenceFor = presenceFor;
            this.targetID = targetID;
        }
    }

}
