package com.melnenix.echos.installer.framework.lap;

import com.melnenix.echos.common.IOUtil;
import com.melnenix.echos.common.LapInputProcessStreamConsumer;
import com.melnenix.echos.common.ProcessStreamConsumer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs EchOSLapRunner in a child JVM and talks to it over UTF-16 pipes. The child first prints the
 * resource bundle, ended by the EOB marker, then pages of license text, each ended by the EOL
 * marker.
 */
public class EchOSLapAdapter {
    /**Language key */
    public static final String LANGUAGE_KEY = "language";
    /**Title key */
    public static final String TITLE_KEY = "title";
    /**Heading key */
    public static final String HEADING_KEY = "heading";
    /**Footing key */
    public static final String FOOTING_KEY = "footing";
    /**Accept key */
    public static final String ACCEPT_KEY = "accept";
    /**Decline key */
    public static final String DECLINE_KEY = "decline";
    /**Print key */
    public static final String PRINT_KEY = "print";
    /**Yes key */
    public static final String YES_KEY = "yes";
    /**No key */
    public static final String NO_KEY = "no";
    /**Url accepted key */
    public static final String ACCEPTED_URL_KEY = "url.accepted";
    /**Url declined key */
    public static final String DECLINED_URL_KEY = "url.declined";
    /**Font size key */
    public static final String FONT_SIZE_KEY = "fontSize";
    /**Declined message key */
    public static final String CONFIRM_MESSAGE_KEY = "declinedMessage";
    /**Declined message key A*/
    public static final String CONFIRM_MSG_A_KEY = "declinedMsgA";
    /**Declined message key B*/
    public static final String CONFIRM_MSG_B_KEY = "declinedMsgB";
    /**Key for the first part of the CLI language message. */
    public static final String CLILANGMSG_KEY = "clilangmsg";
    /**Key for the second part of the CLI language message. */
    public static final String CLILANG2MSG_KEY = "clilang2msg";
    /**Key for the first part of the main CLI message. */
    public static final String CLIMSG1_KEY = "climsg1";
    /**Key for the second part of the main CLI message. */
    public static final String CLIMSG2_KEY = "climsg2";
    /**Key for the last part of the main CLI message. */
    public static final String CLICONTMSG_KEY = "clicontmsg";
    /**Key for the last part of the main CLI message.  Third-party license. */
    public static final String CLICONTMSG_NONIBM_KEY = "clicontmsgnonibm";
    /**Key for the last part of the main CLI message. No-print. */
    public static final String CLICONTMSG_NOPRINT_KEY = "clicontmsgnoprint";
    /**Key for the last part of the main CLI message. No-print, third-party license. */
    public static final String CLICONTMSG_NOPRINT_NONIBM_KEY = "clicontmsgnoprintnonibm";
    /**Key for the last part of the main CLI message. English only. */
    public static final String CLICONTMSG_ENGONLY_KEY = "clicontmsgengonly";
    /**Key for the last part of the main CLI message. English only. Third-party license. */
    public static final String CLICONTMSG_ENGONLY_NONIBM_KEY = "clicontmsgengonlynonibm";
    /**Key for the last part of the main CLI message. English only. No-print */
    public static final String CLICONTMSG_ENGONLY_NOPRINT_KEY = "clicontmsgengonlynoprint";
    /**Key for the last part of the main CLI message. English only. No-print. Third-party license. */
    public static final String CLICONTMSG_ENGONLY_NOPRINT_NONIBM_KEY = "clicontmsgengonlynoprintnonibm";
    public static final String CLICFMMSG_KEY = "clicfmmsg";
    /**Key for the CLI message describing how to accept the license */
    public static final String CLIACCMSG_KEY = "cliaccmsg";
    /**Key for the assumed font width */
    public static final String ASSUMED_FONT_WIDTH_KEY = "assumedFontWidth";
    /**Key for the assumed font height */
    public static final String ASSUMED_FONT_HEIGHT_KEY = "assumedFontHeight";
    /**This is the key that will be replaced when it is found in the CLI message. */
    public static final String CLICONTMSG_LANGREPLACE = "REPLACEWITHLANG";
    /**Print error message key. */
    public static final String PRINT_ERROR_MSG_KEY = "printError";
    /**Second part of print error message key. */
    public static final String PRINT_ERROR_MSG_KEY_A = "printErrorA";
    /**Third part of print error message key. */
    public static final String PRINT_ERROR_MSG_KEY_B = "printErrorB";
    /**Key for the 'printer error' title. */
    public static final String PRINTING_ERROR_TITLE = "printing_error_title";
    /**Key for the 'no printers' error message. */
    public static final String PRINTING_ERROR_NO_PRINTERS = "printing_error_no_printers";
    
    public static final String NON_IBM_KEY = "non_ibm_key";

    private static final int LAP_CODE_UNDEFINED = 0;
    private static final int LAP_CODE_UNAVAILABLE = 1;
    private static final int LAP_CODE_LICENSE_DECLINED = 3;
    @SuppressWarnings("unused")
    private static final int LAP_CODE_LICENSE_BYPASSED = 5;
    /**
     * The only exit code accepted() treats as acceptance.
     */
    private static final int LAP_CODE_LICENSE_ACCEPTED = 9;
    
    /**
     * Five minutes in milliseconds, used only until the first page arrives.
     */
    private static final int INITIALIZATION_TIMEOUT = 300000;
    
    private final File licenseDir;
    private final File statusDir;
    @SuppressWarnings("unused")
    private final File workingDir;
    private final ByteArrayOutputStream lapOutput;
    private final LapInputCollector lapInput;
    private volatile Process lapProcess = null;
    private volatile boolean outputReady = false;
    private final Object outputLock = new Object();
    private volatile boolean firstRead = true;
    /**
     * Stays null until LapRunner has tried to launch, then becomes TRUE or FALSE. start() acts
     * only while this is null, so later calls return at once, even after a failed launch.
     */
    private volatile Boolean lapStarted = null;
    private final Map<String, String> resourceBundle = new HashMap<String, String>();
    private final boolean deleteOnTerminate;
    
    /**A constant for a UTF-16 encoding without BOM */
    private static final String UTF16 = "UnicodeBigUnmarked";
    
    public EchOSLapAdapter(File licenseDir, File statusDir, boolean deleteOnTerminate) {
        super();
        this.licenseDir = licenseDir;
        this.statusDir = statusDir;
        workingDir = null;
        lapOutput = new ByteArrayOutputStream();
        lapInput = new LapInputCollector();
        this.deleteOnTerminate = deleteOnTerminate;
    }
    
    /**
     * Polls every 200 ms for up to 60 seconds for the launch result.
     */
    public void start() {
        if (lapStarted == null) {
            new Thread(new LapRunner()).start();
            long startTime = System.currentTimeMillis();
            do {
                if (lapStarted != null) {
                    if (!lapStarted) {
                        throw new RuntimeException("LAP failed to start.");
                    } else {
                        return;
                    } // Else, the Lap started successfully,
                    // and we can return.
                }
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    // Ignore this one... the while 
                    // loop may elapse anyway, and we'll actually fail.
                    // There's no reason to create an Exception here.
                }
            } while ((System.currentTimeMillis() - startTime) <= 60000);
            // Destroys the process if it was created, and deletes the directories when
            // deleteOnTerminate is set.
            terminate();
            throw new RuntimeException("LAP failed to start in time allotted.");
        }
    }
    
    public void terminate() {
        if (lapProcess != null) {
            lapProcess.destroy();
        }
        if (deleteOnTerminate) {
            if (licenseDir != null) {
                IOUtil.delete(licenseDir);
            }
            if (statusDir != null) {
                IOUtil.delete(statusDir);
            }
        }
    }
    
    private class LapRunner implements Runnable {
        public void run() {
            try {
                // The child runs with the same java.home and classpath as this JVM, so
                // EchOSLapRunner must be on this classpath.
                String cp = System.getProperty("java.class.path");
                List<String> lapArgs = new ArrayList<String>();
                lapArgs.add(System.getProperty("java.home") + "/bin/java");
                lapArgs.add("-classpath");
                lapArgs.add(cp);
                lapArgs.add("com.melnenix.echos.lap.EchOSLapRunner");
                lapArgs.add("-show_exit_code");
                lapArgs.add("-win_style");
                lapArgs.add("0");
                lapArgs.add("-l");
                lapArgs.add(licenseDir.getCanonicalPath());
                lapArgs.add("-s");
                lapArgs.add(statusDir.getCanonicalPath());
                lapArgs.add("-text_only");
                ProcessBuilder pb = new ProcessBuilder();
                // Merged stderr arrives on the same UTF-16 stream as stdout, so it also passes
                // through the marker filters.
                pb.redirectErrorStream(true);
                pb.command(lapArgs);
                lapProcess = pb.start();
                // Set only after pb.start() succeeds. This is what releases start().
                lapStarted = Boolean.TRUE;
                // Since we redirect the LAP process's stderr,
                // we must read its output or it may block.
                ProcessStreamConsumer stdoutReader = new ProcessStreamConsumer("OUTPUT", lapProcess.getInputStream(), new ResourceBundleLoadingOutputStream(new EolDetectingOutputStream(lapOutput)), UTF16);
                ProcessStreamConsumer stdinReader = new LapInputProcessStreamConsumer("", lapInput, lapProcess.getOutputStream(), UTF16);
                new Thread(stdoutReader).start();
                new Thread(stdinReader).start();
            } catch (IOException e) {
                // Setting FALSE makes start() fail on its next poll instead of waiting out the 60
                // seconds. The exception below only ends this thread.
                lapStarted = Boolean.FALSE;
                throw new RuntimeException("Error starting LAP", e);
            }
        }
    }
    
    /**
     * Holds back bytes that might be the start of the EOL marker. On a mismatch they are flushed
     * to the wrapped stream in order. A full match is swallowed, and it marks a page as ready and
     * wakes waitForLapOutput.
     */
    private class EolDetectingOutputStream extends OutputStream {
        private final byte[] END_LICENSE_TEXT_MARKER;
        private final byte[] buffer;
        private int currentIdx = 0;
        private final OutputStream wrapped;
        
        public EolDetectingOutputStream(OutputStream toWrap) throws UnsupportedEncodingException {
            // Encoded in UTF-16 so it can be matched byte by byte against the raw process output.
            // The buffer is two bytes per marker char.
            END_LICENSE_TEXT_MARKER = "***************************** EOL *****************************".getBytes(UTF16);
            buffer = new byte[END_LICENSE_TEXT_MARKER.length];
            wrapped = toWrap;
        }

        @Override
        public void write(int b) throws IOException {
            // Every marker byte is below 0x80, because each ASCII char encodes as 0x00 plus one
            // low byte. That makes comparing the signed byte with the int value exact.
            if (END_LICENSE_TEXT_MARKER[currentIdx] == b) {
                if ((currentIdx + 1) >= END_LICENSE_TEXT_MARKER.length) {
                    synchronized (outputLock) {
                        outputReady = true;
                        outputLock.notifyAll();
                    }
                    // The last marker byte is never stored. The index resets so the next page's
                    // marker can be matched.
                    currentIdx = 0;
                } else {
                    buffer[currentIdx++] = (byte) b;
                }
            } else {
                if (currentIdx > 0) {
                    for (int i = 0; i < currentIdx; i++) {
                        wrapped.write(buffer[i]);
                    }
                    currentIdx = 0;
                }
                wrapped.write(b);
            }
        }
    }

    /**
     * Collects everything before the EOB marker and parses it into resourceBundle exactly once.
     * From then on, every byte passes straight through.
     */
    private class ResourceBundleLoadingOutputStream extends OutputStream {
        private final byte[] END_RESOURCE_BUNDLE_MARKER;
        private final byte[] buffer;
        private int currentIdx = 0;
        private boolean resourceBundleLoaded = false;
        private final OutputStream wrapped;
        private ByteArrayOutputStream resourceBundleBytes = new ByteArrayOutputStream();
        
        /**
         * Sole constructor
         * @param toWrap
         * @throws UnsupportedEncodingException
         */
        public ResourceBundleLoadingOutputStream(OutputStream toWrap) throws UnsupportedEncodingException {
            END_RESOURCE_BUNDLE_MARKER = "***************************** EOB *****************************".getBytes(UTF16);
            buffer = new byte[END_RESOURCE_BUNDLE_MARKER.length];
            wrapped = toWrap;
        }

        @Override
        public void write(int b) throws IOException {
            if (resourceBundleLoaded) {
                wrapped.write(b);
            } else if (END_RESOURCE_BUNDLE_MARKER[currentIdx] == b) {
                if ((currentIdx + 1) >= END_RESOURCE_BUNDLE_MARKER.length) {
                    initResourceBundle(resourceBundleBytes.toByteArray());
                    // We will let all output pass through....
                    resourceBundleLoaded = true;
                    // Discard all of the bytes written so far, because
                    // they are all part of the resourceBundle.
                    resourceBundleBytes = null;
                    currentIdx = 0;
                } else {
                    buffer[currentIdx++] = (byte) b;
                }
            } else {
                if (currentIdx > 0) {
                    for (int i = 0; i < currentIdx; i++) {
                        resourceBundleBytes.write(buffer[i]);
                    }
                    currentIdx = 0;
                }
                resourceBundleBytes.write(b);
            }
        }
        
        /**
         * Initialize the resource bundle with data obtained from the
         * LAP via its output stream.
         * @param resourceBundleBytes
         */
        private void initResourceBundle(byte[] resourceBundleBytes) {
            
            String dumpedResourceBundle;
            try {
                dumpedResourceBundle = new String(resourceBundleBytes, UTF16);
            } catch (UnsupportedEncodingException e) {
                dumpedResourceBundle = new String(resourceBundleBytes);
            }
            
            // Splitting on CR or LF alone turns each CRLF into an empty entry, and the length
            // check below skips it.
            String[] resourceList = dumpedResourceBundle.split("[\n\r]");
            
            for (String resource : resourceList) {
                // The limit of 2 keeps any later '=' inside the value. Lines without '=' are
                // ignored, and for a duplicate key the last line wins.
                String[] key_value = resource.split("=", 2);
                if (key_value.length == 2) {
                    resourceBundle.put(key_value[0], key_value[1]);
                }
            }
        }
    }
    
    /**
     * Blocks until a full page is ready or the process exits. INITIALIZATION_TIMEOUT applies only
     * before the first page. Later waits have no limit while the process is alive and re-check it
     * every second.
     */
    private void waitForLapOutput() {
        start();
        long startTime = System.currentTimeMillis();
        for (;;) {
            if (outputReady) {
                firstRead = false;
                return;
            }
            if (firstRead && ((System.currentTimeMillis() - startTime) > INITIALIZATION_TIMEOUT)) {
                throw new RuntimeException("LAP failed to initialize.");
            }
            boolean lapAlive = false;
            try {
                // Throws IllegalThreadStateException while the process is still running.
                // lapProcess is set here because start() returns only after LapRunner has assigned
                // it.
                lapProcess.exitValue();
            } catch (IllegalThreadStateException e) {
                lapAlive = true;
            }
            if (!lapAlive) {
                break;
            }
            synchronized (outputLock) {
                try {
                    outputLock.wait(1000L);
                } catch (InterruptedException e) {
                    ; // We will check that the process is still running before waiting again
                }
            }
        }
        // Reached only when the process exits without completing a page. Any partial text is
        // dropped, so readFromLap then returns null.
        lapOutput.reset();
    }

    public String readFromLap() {
        waitForLapOutput();
        
        String output = null;
        // ByteArrayOutputStream synchronizes on itself, so holding its lock keeps the consumer
        // thread from writing between toString and reset.
        synchronized (lapOutput) {
            if (lapOutput.size() > 0) {
                try {
                    output = lapOutput.toString(UTF16);
                } catch (UnsupportedEncodingException e) {
                    output = lapOutput.toString();
                }
                lapOutput.reset();
                // Cleared so the next read waits for the next EOL marker.
                outputReady = false;
            }
        }
        return output;
    }

    public void accept() {
        lapInput.accept();
    }

    public void decline() {
        lapInput.decline();
    }
    
    public void abortDecline() {
        lapInput.abortDecline();
    }
    
    /**
     * Null while the process is still running. FALSE before the process exists or when it exits
     * with any code other than LAP_CODE_LICENSE_ACCEPTED.
     */
    public Boolean accepted() {
        
        Boolean accepted = null;
        try {
            accepted = (lapProcess != null) && (LAP_CODE_LICENSE_ACCEPTED == lapProcess.exitValue());
        } catch (IllegalThreadStateException e) {
            // The LAP is still running, so the result
            // is not known yet and accepted stays null.
        }
        
        return accepted;
    }

    /**
     * The LAP's stdin source. read() blocks until accept, decline or abortDecline queues a
     * response. It returns that response's bytes, then -1 once, then blocks for the next response.
     */
    private static class LapInputCollector extends InputStream {
        
        private static final byte[] ACCEPT;
        private static final byte[] DECLINE;
        private static final byte[] ABORT_DECLINE;
        
        static {
            try {
                // Answers use the same UTF-16 encoding as the pipe. ABORT_DECLINE has no trailing
                // newline.
                ACCEPT = "1\n".getBytes(UTF16);
                DECLINE = "2\n".getBytes(UTF16);
                ABORT_DECLINE = "X".getBytes(UTF16);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        
        private volatile ByteArrayInputStream toReturn = null;
        private boolean closed = false;
        
        @Override
        public int read() throws IOException {
            if (closed) {
                return -1;
            }
            // Loops because wait() can return before a response is queued.
            while (toReturn == null) {
                synchronized (this) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // An interrupt while waiting surfaces as an IOException to the reader.
                        throw new IOException();
                    }
                }
            }
            
            int read = toReturn.read();
            if (read == -1) {
                toReturn = null;
            }
            return read;
        }

        @Override
        public void close() {
            closed = true;
        }
        
        public void accept() {
            initializeStream(ACCEPT);
        }
        
        public void decline() {
            initializeStream(DECLINE);
        }
        
        public void abortDecline() {
            initializeStream(ABORT_DECLINE);
        }

        /**
         * Ignored while an earlier response has not been fully read, so responses never overlap or
         * queue up.
         */
        private void initializeStream(byte[] bytes) {
            synchronized (this) {
                if (toReturn == null) {
                    toReturn = new ByteArrayInputStream(bytes);
                    this.notifyAll();
                }
            }
        }
        
    }

    /**
     * @return the licenseDir
     */
    public File getLicenseDir() {
        return licenseDir;
    }

    /**
     * @return the statusDir
     */
    public File getStatusDir() {
        return statusDir;
    }

    /**
     * Returns defaultValue until the bundle has been received, and for any key missing from it.
     */
    public String getResource(String key, String defaultValue) {
        String value = resourceBundle.get(key);
        return (value != null) ? value : defaultValue;
    }
    
}
