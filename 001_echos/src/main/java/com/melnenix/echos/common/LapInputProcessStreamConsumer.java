package com.melnenix.echos.common;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Pumps the answers to the licence acceptance prompt and stops once the licence is
 * accepted, or declined twice, so that later prompts keep their input.
 */
public class LapInputProcessStreamConsumer extends ProcessStreamConsumer {

    boolean declineEntered = false;
    static final String ACCEPT = "1";
    static final String DECLINE = "2";
    
    public LapInputProcessStreamConsumer(String type, InputStream is, OutputStream os) {
        super(type, is, os);
    }

    public LapInputProcessStreamConsumer(String type, InputStream is, OutputStream os, String encoding) {
        super(type, is, os, encoding);
    }

    @Override
    protected boolean checkExitNeeded(String line) {
        if (ACCEPT.equals(line)) {
            return true;
        } else if (DECLINE.equals(line)) {
            if (declineEntered) {
                return true;
            }
            declineEntered = true;
        } else {
            declineEntered = false;
        }
        return false;
    }
    
}
