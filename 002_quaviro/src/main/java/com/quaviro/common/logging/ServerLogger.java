/*
 * Sets up the server logger once, at class initialization, sending records to messages.log in the
 * working directory, or to the console if that file cannot be opened, and offers the same
 * one-record stack-trace helper as Logger.
 */
package com.quaviro.common.logging;

import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;

public class ServerLogger {
   public static final java.util.logging.Logger ISHOW_LOGGER;

   static {
      ISHOW_LOGGER = java.util.logging.Logger.getLogger("com.quaviro.server");
      Handler handler = null;
      try {
         // By default FileHandler overwrites the file at each start and writes records as XML.
         handler = new FileHandler("messages.log");
      }
      catch (IOException e) {
         // This record is logged before any handler is added here, so only parent handlers can
         // show it.
         ISHOW_LOGGER.log(Level.INFO, "Could not create file. Using the console handler");
         handler = new ConsoleHandler();
      }
      // "com.quaviro.server" is a child of "com.quaviro", so once Logger is loaded its console handler
      // also gets these records.
      ISHOW_LOGGER.addHandler(handler);
      ISHOW_LOGGER.setLevel(Level.ALL);

   }

   public static void logStackTrace(StackTraceElement[] stackTrace) {
      StringBuilder stack = new StringBuilder();
      for (int i = 0; i < stackTrace.length; i++) {
         stack.append(stackTrace[i]);
      }
      ISHOW_LOGGER.log(Level.INFO, stack.toString());
   }
}
