package com.quaviro.common.calendar;

import java.util.Vector;

/**
 * 
 * @description Calendar Data Repository interface for calendar panel on a particular day.
 */
public interface CalendarDataRepository {
    /**
     * Looks up the events of one day; the Vector carries no element type.
     */
    Vector getEventInstancesForDate(int year, int month, int dayOfMonth);
}
