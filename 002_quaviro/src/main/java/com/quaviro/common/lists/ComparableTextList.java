/*
 * A raw list that compares itself with a String by its name field: 0 on a match, otherwise -1.
 */
package com.quaviro.common.lists;

import com.quaviro.common.logging.Logger;

import java.util.ArrayList;
import java.util.logging.Level;

public class ComparableTextList extends ArrayList implements Comparable {
    private String name = null;

    @Override
    public int compareTo(Object o) {
        int result = -1;
        // Any argument that is not a String throws ClassCastException, and null throws
        // NullPointerException.
        String otherName = (String) o;
        if (otherName.equals(name)) {
            Logger.ISHOW_LOGGER.log(Level.INFO, "Found text = " + otherName);
            result = 0;
        }
        return result;
    }
}
