/*
 * Writes info-level messages to the platform log under a tag, from varargs strings, a single
 * LogDto or a list of LogDtos. The createMessage overloads join several items with ", ".
 */
package com.renralia.util.log;

import android.util.Log;

import java.util.List;

public class Logger {

    public static void debug(String tag, String... args) {
    }
    
    public static void info(String tag, String... args) {
        // A null or empty tag drops the message without logging anything.
        if (tag == null || tag.length() == 0) {
            return;
        }
        
        if (args == null || args.length == 0) {
            // With no args, the message is empty: the platform log rejects a null message.
            Log.i(tag, "");
        } else if (args.length == 1) {
            Log.i(tag, args[0]);
        } else {
            // Several args are joined, so ("a", "b", "c") logs "a, b, c".
            Log.i(tag, createMessage(args));
        }
    }
    
    private static String createMessage(String... args) {
        if (args == null || args.length == 0) {
            return "";
        }
        StringBuilder sbuilder = new StringBuilder();
        int arraylength = args.length;
        for (int i = 0; i < arraylength; i++) {
            if (i != 0) {
                sbuilder.append(", ");
            }
            // A null element is appended as the text "null".
            sbuilder.append(args[i]);
        }
        return sbuilder.toString();
    }

    public static void debug(String tag, LogDto dto) {
    }
    
    public static void info(String tag, LogDto dto) {
        if (tag == null || tag.length() == 0) {
            return;
        }
        
        if (dto == null) {
            // A null dto is logged as "[:]".
            dto = new LogDto("", "");
        }

        Log.i(tag, dto.toString());
    }
    
    public static void debug(String tag, List<LogDto> args) {
    }
    
    public static void info(String tag, List<LogDto> args) {
        if (tag == null || tag.length() == 0) {
            return;
        }

        // A null or empty list logs an empty message.
        Log.i(tag, createMessage(args));
    }
    
    private static String createMessage(List<LogDto> dtoList) {
        if (dtoList == null || dtoList.size() == 0) {
            return "";
        }
        StringBuilder sbuilder = new StringBuilder();
        int arraylength = dtoList.size();
        for (int i = 0; i < arraylength; i++) {
            if (i != 0) {
                sbuilder.append(", ");
            }
            // Each element must be non-null, because toString is called on it directly.
            sbuilder.append(dtoList.get(i).toString());
        }
        return sbuilder.toString();
    }

}
