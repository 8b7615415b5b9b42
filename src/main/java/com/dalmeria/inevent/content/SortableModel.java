package com.dalmeria.inevent.content;

/**
 * A model that lists of the schedule can show and let the user pick.
 */
public abstract class SortableModel extends AbstractModel {
}
