/*
 * Declares console operations: formatted output, line and password reads with optional prompts,
 * the underlying reader and writer, and an availability check.
 */
package com.melnenix.echos.appbuilder.cli;

import java.io.PrintWriter;
import java.io.Reader;

public interface Console {

    void flush();

    void format(String format, Object... args);

    void printf(String format, Object... args);

    Reader reader();

    String readLine();

    String readLine(String format, Object... args);

    char[] readPassword();

    char[] readPassword(String format, Object... args);

    PrintWriter writer();

    boolean isAvailable();

}
