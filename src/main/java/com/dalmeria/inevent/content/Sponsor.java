package com.dalmeria.inevent.content;

/**
 * A sponsor of an event.
 */
public class Sponsor extends AbstractModel {
    /**
     * Nothing in this class assigns it, so a new Sponsor reports 0.
     */
    private int sponsorID;

    public int getSponsorID() {
        return sponsorID;
    }
}
