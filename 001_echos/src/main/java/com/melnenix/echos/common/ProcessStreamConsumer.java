package com.melnenix.echos.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Copies a process stream line by line to another stream, in a thread of its own.
 */
public class ProcessStreamConsumer implements Runnable {
    
    private final String type;
    private final InputStream is;
    private final OutputStream os;
    /** the charset of both streams; null for the platform's default */
    private final String encoding;
    
    public ProcessStreamConsumer(String type, InputStream is, OutputStream os) {
        this(type, is, os, null);
    }

    public ProcessStreamConsumer(String type, InputStream is, OutputStream os, String encoding) {
        super();
        this.type = type;
        this.is = is;
        this.os = os;
        this.encoding = encoding;
    }

    public void run() {
        try {
            PrintStream pw = null;
            if (os != null) {
                pw = encoding == null ? new PrintStream(os, true) : new PrintStream(os, true, encoding);
            }
            InputStreamReader isr = encoding == null ? new InputStreamReader(is) : new InputStreamReader(is, encoding);
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            while ((line = br.readLine()) != null) {
                if (pw != null) {
                    pw.println(line);
                    pw.flush();
                }
                if (checkExitNeeded(line)) {
                    return;
                }
            }
            if (pw != null) {
                pw.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Check if the reading thread needs to be exited.
     * @param line
     * @return
     */
    protected boolean checkExitNeeded(String line) {return false;}
    
}
