package com.quaviro.common.calendar;

/**
 * 
 * @description Receives selection and double-click notifications from the calendar panel.
 */
public interface CalendarPanelSelectionListener {
    void eventSelected(EventInstance eventInstance);

    /**
     * Takes no argument, since it only reports that nothing is selected any more.
     */
    void eventUnselected();

    void eventDoubleClicked(EventInstance eventInstance);

    /**
     * Fired for a date rather than for an event.
     */
    void dateDoubleClicked(int year, int month, int dayOfMonth);
}
