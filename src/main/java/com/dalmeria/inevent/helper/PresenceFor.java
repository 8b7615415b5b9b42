/*
 * Three-valued enum: LECTURE, EVENT or UNDEFINED, with no fields or behavior.
 */
package com.dalmeria.inevent.helper;

public enum PresenceFor {
    LECTURE,
    EVENT,
    UNDEFINED
}
