/*
 * Describes one calendar event occurrence: its date, optional time and duration, title,
 * description and location, and display colors. Instances are comparable with each other.
 */
package com.quaviro.common.calendar;

import java.awt.Color;

public interface EventInstance extends Comparable {

    String getTitle();

    String getDescription();

    boolean isAllDay();

    boolean hasTime();

    int getYear();

    int getMonth();

    int getDayOfMonth();

    int getHour();

    int getMinute();

    int getSecond();

    boolean hasDuration();

    String getLocation();

    int getDurationSeconds();

    Color getForegroundColor();

    Color getBackgroundColor();
    
    Color getBorderColor();

}
