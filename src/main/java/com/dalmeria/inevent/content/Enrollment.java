/*
 * Stores one person's enrollment for a target, identified by presence kind, target id and person
 * id, and reads enrolled people back from the local ORMLite database. The static loader queries
 * the enrollment table, then runs a person query limited by a sub-select of that same enrollment
 * query. It then copies each enrollment's present flag onto the matching Person. The nested
 * Builder fills a single Enrollment through the ordinary setters.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.util.SparseArray;

import com.dalmeria.inevent.helper.PresenceFor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

public class Enrollment extends AbstractModel {
	/**
	 * This is the primary key column. Because useGetSet is on, ORMLite reads it through
	 * getGeneratedId, so the stored key is the composite built there rather than whatever
	 * setGeneratedId assigned.
	 */
	@DatabaseField(id = true, useGetSet = true)
	private String generatedId;

    @DatabaseField
    private String presenceFor;

	@DatabaseField
	private int targetId;

	@DatabaseField
	private int personID;

	@DatabaseField
	private String position;

	@DatabaseField
	private String approved;

	@DatabaseField
	private String paid;

	@DatabaseField
	private String present;

	@DatabaseField
	private String priori;

	@DatabaseField
	private String rating;

	@DatabaseField
	private String enrollmentID;

    /**
     * Builds the key from presenceFor, targetId and personID joined by underscores. For example,
     * presenceFor "event", target 12 and person 7 give "event_12_7", so rows for the same presence
     * kind, target and person share one key. Set those three fields before saving.
     */
    public String getGeneratedId() {
        return String.format("%s_%s_%s", presenceFor, targetId, personID);
    }

    public void setGeneratedId(String generatedId) {
        this.generatedId = generatedId;
    }

    public String getPresenceFor() {
        return presenceFor;
    }

    public void setPresenceFor(String presenceFor) {
        this.presenceFor = presenceFor;
    }

    public int getTargetId() {
        return targetId;
    }

    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }

    public int getPersonID() {
        return personID;
    }

    public void setPersonID(int personID) {
        this.personID = personID;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getApproved() {
        return approved;
    }

    public void setApproved(String approved) {
        this.approved = approved;
    }

    public String getPaid() {
        return paid;
    }

    public void setPaid(String paid) {
        this.paid = paid;
    }

    public String getPresent() {
        return present;
    }

    public void setPresent(String present) {
        this.present = present;
    }

    public String getPriori() {
        return priori;
    }

    public void setPriori(String priori) {
        this.priori = priori;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getEnrollmentID() {
        return enrollmentID;
    }

    public void setEnrollmentID(String enrollmentID) {
        this.enrollmentID = enrollmentID;
    }

    /**
     * Wraps one Enrollment created up front. build returns that same instance, so builder setters
     * called afterwards still change the object already returned.
     */
    public static class Builder {
		private Enrollment enrollment;

		public Builder(){
			enrollment = new Enrollment();
		}

		public Enrollment build(){
			return enrollment;
		}

        public Builder setGeneratedId(String generatedId) {
            enrollment.setGeneratedId(generatedId);
            return this;
        }

        public Builder setPresenceFor(String presenceFor) {
            enrollment.setPresenceFor(presenceFor);
            return this;
        }

        public Builder setTargetId(int targetId) {
            enrollment.setTargetId(targetId);
            return this;
        }

        public Builder setPersonID(int personID) {
            enrollment.setPersonID(personID);
            return this;
        }

        public Builder setPosition(String position) {
            enrollment.setPosition(position);
            return this;
        }

        public Builder setApproved(String approved) {
            enrollment.setApproved(approved);
            return this;
        }

        public Builder setPaid(String paid) {
            enrollment.setPaid(paid);
            return this;
        }

        public Builder setPresent(String present) {
            enrollment.setPresent(present);
            return this;
        }

        public Builder setPriori(String priori) {
            enrollment.setPriori(priori);
            return this;
        }

        public Builder setRating(String rating) {
            enrollment.setRating(rating);
            return this;
        }

        public Builder setEnrollmentID(String enrollmentID) {
            enrollment.setEnrollmentID(enrollmentID);
            return this;
        }

    }

	/**
	 * Same as the four-argument version with no person filter, so everyone enrolled for the target
	 * is returned.
	 */
	public static List<Person> loadEnrolledPersonFromBD(Context context, final Integer targetId, final PresenceFor presenceFor) throws SQLException {
		return loadEnrolledPersonFromBD(context, targetId, presenceFor, null);
	}

	/**
	 * Returns the enrolled people sorted by name ascending, each with its present flag taken from
	 * the enrollment row. Passing filterPerson narrows both queries to that person's id.
	 */
	public static List<Person> loadEnrolledPersonFromBD(Context context, final Integer targetId, final PresenceFor presenceFor, Person filterPerson) throws SQLException {
		List<Enrollment> enrollments;
		List<Person> result;

		DatabaseHelper dbHelper = ContentHelper.getDbHelper(context);
		Dao<Enrollment, Integer> enrollmentDao;
		Dao<Person, Integer> personDao;

		enrollmentDao = dbHelper.getEnrollmentDao();
		QueryBuilder<Enrollment, Integer> enrollmentQueryBuilder = enrollmentDao.queryBuilder();
		Where<Enrollment, Integer> enrollmentQB = enrollmentQueryBuilder.where()
				.eq("presenceFor", presenceFor)
				.and()
				.eq("targetId", targetId);
		// The person filter is added to the same Where, so the sub-select below carries it too.
		if (filterPerson != null) {
			enrollmentQB.and()
					.eq("personID", filterPerson.getPersonID());
		}
		enrollmentQueryBuilder.setWhere(enrollmentQB);

		personDao = dbHelper.getPersonDao();
		QueryBuilder<Person, Integer> personQueryBuilder = personDao.queryBuilder();

		// Fetch the enrollment rows before selectColumns is called on the same builder. That call
		// limits the builder to the personID column, and a later query would leave the other
		// fields unset.
		enrollments = enrollmentQueryBuilder.query();
		result = personQueryBuilder
				.orderBy("name", true).where()
				.in("personID", enrollmentQueryBuilder.selectColumns("personID")).query();

		// Indexes enrollments by person id; if one person has several matching rows, the last one
		// read wins.
		SparseArray<Enrollment> map = new SparseArray<>();

		for (Enrollment enrollment : enrollments) {
			map.put(enrollment.getPersonID(), enrollment);
		}

		for (Person person : result) {
			Enrollment enrollment = map.get(person.getPersonID());
			// present counts as true only for the exact string "1"; null or any other value gives
			// false.
			if (enrollment != null)
				person.setPresent(enrollment.getPresent() != null && enrollment.getPresent().equals("1"));
		}

		return result;
	}

}
