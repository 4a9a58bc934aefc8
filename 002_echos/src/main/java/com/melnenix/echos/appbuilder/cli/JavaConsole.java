/*
 * Fallback Console that works on plain standard streams: writes prompts with System.out.printf and
 * reads whole lines from System.in through one shared BufferedReader. Password reads are ordinary
 * line reads, so the text is echoed as typed.
 */
package com.melnenix.echos.appbuilder.cli;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;

public class JavaConsole implements Console {

    private final InputStream input = System.in;
    private final OutputStream output = System.out;
    /**
     * Must stay declared after input: field initializers run in order, and reader() wraps input,
     * which would still be null if this came first.
     */
    private final BufferedReader bufferedInput = new BufferedReader(reader());

    @Override
    public void flush() {
        try
        {
            output.flush();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void format(String format, Object... args) {
        System.out.printf(format, args);
    }

    @Override
    public void printf(String format, Object... args) {
        format(format, args);
    }

    @Override
    public Reader reader() {
        return new InputStreamReader(input);
    }

    @Override
    public String readLine() {
        try
        {
            // Returns null at end of input.
            return bufferedInput.readLine();
        } catch (IOException e)
        {
            throw new RuntimeException("Error reading input");
        }
    }

    @Override
    public String readLine(String format, Object... args) {
        format(format, args);
        return readLine();
    }

    @Override
    public char[] readPassword() {
        return readLine().toCharArray();
    }

    @Override
    public char[] readPassword(String format, Object... args) {
        return readLine(format,args).toCharArray();
    }

    @Override
    public PrintWriter writer() {
        return new PrintWriter(System.out);
    }

    @Override
    public boolean isAvailable()
    {
        // Always usable, which lets ConsoleUI fall back to it unconditionally.
        return true;
    }

}
