/*
 * Derives a default archive name from the current time, with spaces and colons replaced.
 */
package com.melnenix.echos.installer.save;

import java.util.Date;

/**
 * Utility methods for save operations.
 */
public class SaveUtils {

    public static String generateFileName() {
        String date = new Date().toString().replace(" ", "_");
        return date.replace(":", "-");
    }
}
