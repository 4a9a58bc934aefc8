/*
 * Adapter that forwards every Console call to the JVM's java.io.Console, whose readPassword turns
 * off echo while typing.
 */
package com.melnenix.echos.appbuilder.cli;

import java.io.PrintWriter;
import java.io.Reader;

public class SystemConsole implements Console {

    /**
     * System.console() returns null when the JVM has no interactive terminal; every other method
     * then throws NullPointerException, so callers check isAvailable first, as ConsoleUI's
     * constructor does.
     */
    private final java.io.Console sysConsole = System.console();

    @Override
    public PrintWriter writer() {
        return sysConsole.writer();
    }

    @Override
    public Reader reader() {
        return sysConsole.reader();
    }

    @Override
    public void format(String fmt, Object... args) {
        sysConsole.format(fmt, args);
    }

    @Override
    public void printf(String format, Object... args) {
        sysConsole.printf(format,args);

    }

    @Override
    public String readLine(String fmt, Object... args) {
        return sysConsole.readLine(fmt,args);
    }

    @Override
    public String readLine() {
        return sysConsole.readLine();
    }

    @Override
    public char[] readPassword(String fmt, Object... args) {
        return sysConsole.readPassword(fmt,args);
    }

    @Override
    public char[] readPassword() {
        return sysConsole.readPassword();
    }

    @Override
    public void flush() {
        sysConsole.flush();
    }

    @Override
    public boolean isAvailable()
    {
        // False when no terminal is attached.
        return sysConsole != null;
    }
}
