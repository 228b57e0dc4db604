/*
 * Declares a counter that callers can read, overwrite and reset.
 */
package com.quaviro.common.listeners;

public interface ICountListener {
   int getCount();

   void setCount(int count);

   void reset();
}
