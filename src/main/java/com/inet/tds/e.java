/*
 * Writes driver log lines to DriverManager's current log writer; a() lets callers check for one
 * before building a line.
 */
package com.inet.tds;

import java.io.PrintWriter;
import java.sql.DriverManager;

/**
 * The driver's log: lines go to DriverManager's log writer when one is set.
 */
class e {

    void a(String line) {
        PrintWriter writer = DriverManager.getLogWriter();
        if (writer != null) {
            writer.println(line);
        }
    }

    boolean a() {
        return DriverManager.getLogWriter() != null;
    }
}
