/*
 * Holds a level and an on/off flag, and forwards each message that passes its method's level check
 * to a java.util.logging logger. A separate constructor opens a file for appending, which only Log
 * writes to; Log falls back to standard output when no file is open.
 */
package com.selrerel.jdbc.util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.logging.Logger;

public class DelineaLogger {

    /**
     * fromInteger maps 0 to 3 onto INFO, WARNING, ERROR and DEBUG in that order; any other number,
     * such as -1 or 7, gives INFO.
     */
    public enum Level {
        INFO,
        WARNING,
        ERROR,
        DEBUG;
        public static Level fromInteger(int x) {
            switch (x) {
            case 0:
                return INFO;
            case 1:
                return WARNING;
            case 2:
                return ERROR;
            case 3:
                return DEBUG;
            }
            return INFO;
        }
    }
    private final Logger logger = Logger.getLogger("DelineaLogger");
    private PrintStream logStream;

    /**
     * The level is not a threshold: INFO lets info and error messages through, WARNING only
     * warnings, ERROR only errors, and DEBUG all four.
     */
    public Level level;
    /**
     * False suppresses all four Log* methods; the no-argument constructor leaves it false and
     * level null.
     */
    public boolean islogEnabled;

    public DelineaLogger() {}

    public DelineaLogger(Level loglevel, boolean logFlag) {

        System.out.println("Logger: Inside the logger");
        level = loglevel;
        islogEnabled = logFlag;
    }

    public void LogInfo(String message) {
        if (islogEnabled && (level == Level.INFO || level == Level.DEBUG))
        logger.log(java.util.logging.Level.INFO, message);
    }

    public void LogWarning(String message) {
        if (islogEnabled && (level == Level.WARNING || level == Level.DEBUG))
        logger.log(java.util.logging.Level.WARNING, message);
    }

    public void LogError(String message) {
        if (islogEnabled && (level == Level.ERROR || level == Level.DEBUG || level == Level.INFO))
            logger.log(java.util.logging.Level.SEVERE, message);
    }

    /**
     * Debug messages go out at java.util.logging INFO, so handlers treat them as info.
     */
    public void LogDebug(String message) {
        if (islogEnabled && (level == Level.DEBUG))
        logger.log(java.util.logging.Level.INFO, message);
    }

    /**
     * If the file cannot be opened, logStream stays null and Log writes to standard output; level
     * and flag stay unset, so the Log* methods write nothing.
     */
    public DelineaLogger(String logFilePath) {
        try {
            FileOutputStream out = new FileOutputStream(logFilePath, true);
            logStream = new PrintStream(out);

        } catch (FileNotFoundException ex) {

        }

    }

    public void Log(String message) {
        Date d = new Date();
        if (logStream != null)
        synchronized (logStream) {
            logStream.println(d.toString() + " " + d.getTime() + ": " + message);
        } else
        System.out.println(d.toString() + " " + d.getTime() + ": " + message);
    }

    public static Logger getLogger(String name) {
        return null;
    }

}
