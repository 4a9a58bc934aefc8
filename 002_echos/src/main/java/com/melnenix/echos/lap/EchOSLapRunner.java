/*
 * Runs the license acceptance program in-process, with patched standard streams so that whatever
 * reads its output can split it into parts. When the license is displayed, System.in is replaced
 * by a stream that alternately yields a newline and end-of-stream. System.out is wrapped in a
 * UTF-16 filter, every key=value of the program's resource bundle is printed followed by the EOB
 * marker, and the base display then runs. The filter drops the CLI message line and marks the end
 * of the license text with the EOL marker. On that first end message it switches to response mode
 * and hooks the real stdin, so the user's answer reaches the program. main exits with the
 * program's static exit code, read by reflection.
 */
package com.melnenix.echos.lap;

import com.ibm.lex.lapapp.LAP;
import com.ibm.lex.lapapp.resource.LAPResources;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.ResourceBundle;

public class EchOSLapRunner extends LAP {

    /**
     * These marker lines let a reader of the output tell where the license text and the resource
     * bundle dump end.
     */
    private static final String END_LICENSE_TEXT_MARKER = "***************************** EOL *****************************";
    private static final String END_RESOURCE_BUNDLE_MARKER = "***************************** EOB *****************************";
    private static final String UTF16 = "UnicodeBigUnmarked"; // UTF-16 without byte order mark, big endian

    private SimulatedUserInputStream simIn;
    private InputStream sysIn;
    /**
     * Set at the start of displayLA, before the filter exists; the filter uses it as the target of
     * the reflective getCLIMessage call.
     */
    private EchOSLapRunner self;


    public EchOSLapRunner(String[] args) {
        super(args);
    }


    /**
     * Order matters: input is replaced and the filter installed before the bundle dump and the
     * base display, so both run against the patched streams.
     */
    @Override
    protected int displayLA() {
        self = this;
        initInputStreamHandler();
        initOutputStreamFilter();
        dumpResourceBundle();
        return super.displayLA();
    }


    private void dumpResourceBundle() {

        LAPResources resources = this.getLicenseAcceptanceProcess().getLAPResources();

        try {

            // resBundle is private in LAPResources and is read by reflection. Any failure becomes
            // RuntimeException and stops displayLA before the base display runs.
            Field resBundleField = LAPResources.class.getDeclaredField("resBundle");
            resBundleField.setAccessible(true);
            ResourceBundle resBundle = (ResourceBundle) resBundleField.get(resources);
            for (String key : resBundle.keySet()) {
                // Uses print with an explicit '\n' rather than println, so these lines bypass the
                // filter's println(String) logic but are still encoded by it as UTF-16.
                System.out.print(key + '=' + resBundle.getString(key) + '\n');
            }
        } catch (Exception e) {
            throw new RuntimeException("Error loading LAP resource bundle", e);
        }
        System.out.print(END_RESOURCE_BUNDLE_MARKER + '\n');
        System.out.flush();

    }


    /* Use the maximum width so output lines are not wrapped */
    @Override
    public String[] breakText(int width, int height, String[] text, Locale locale) {
        return super.breakText(Integer.MAX_VALUE, height, text, locale);
    }


    private void initInputStreamHandler() {

        // Keeps the original stdin so the output filter can wrap it in InputStreamHook once the
        // user must answer.
        sysIn = System.in;
        simIn = new SimulatedUserInputStream();
        System.setIn(simIn);
    }

    // simulate user input: alternately one newline and one end of stream
    private class SimulatedUserInputStream extends InputStream {

        int toRead[] =
            { 10 /* \n */, -1 /* EoS */};
        int current = 0;


        public int read() throws IOException {

            // The counter alternates the index, so successive reads return 10, -1, 10, -1 and so
            // on.
            return toRead[current++ % 2];
        }
    }

    /**
     * Re-encodes the real stdin. It decodes up to 8 chars as big-endian UTF-16, re-encodes them
     * with the platform default charset, serves those bytes one at a time, then reports
     * end-of-stream before decoding the next chunk.
     */
    private class InputStreamHook extends InputStream {

        private final InputStreamReader wrapperReader;
        private ByteArrayInputStream translated;
        private boolean nextIsEoS = false;


        public InputStreamHook(InputStream wrapped) {
            try {
                wrapperReader =
                    new InputStreamReader(wrapped, UTF16);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }


        @Override
        public int read() throws IOException {

            if (translated == null) {
                char readBuffer[] = new char[8];
                int didRead = wrapperReader.read(readBuffer);
                // String.getBytes() uses the platform default charset, so the bytes handed on are
                // no longer UTF-16.
                translated = new ByteArrayInputStream(new String(readBuffer, 0, didRead).getBytes());
            }

            // For a chunk "y\n", successive calls return 'y', '\n', -1 (the buffer runs dry and
            // sets the flag), then -1 again while the buffer is dropped. The next call decodes a
            // fresh chunk.
            if (nextIsEoS) {
                nextIsEoS = false;
                translated = null;
                return -1;
            } else {
                int read = translated.read();
                if (read == -1)
                    nextIsEoS = true;
                return read;
            }
        }

    }

    /*
     * CLI LAP finalizes on a message buried in an extremely long text. Since the final
     * message is localized, it's cumbersome. Instead, we filter LAP text on relevant
     * markers.
     */
    private void initOutputStreamFilter() {
        PrintStream sysOutFilter;
        try {
            // Autoflush is on, and every char printed through this stream is written as two
            // big-endian bytes with no byte order mark.
            sysOutFilter = new PrintStream(System.out, true, UTF16) {

                // responseMode turns on at the first end message. finalMode turns on when the end
                // message is seen again in response mode.
                private boolean responseMode = false;
                private boolean finalMode = false; // only set if output contains final string
                private boolean didInit = false;
                private String cliMessage;
                private String endMessage;


                @Override
                public void println(String x) {
                    init();
                    // Once finalMode is set, every later println emits the EOL marker instead of
                    // its own text.
                    if (finalMode) {
                        super.println(END_LICENSE_TEXT_MARKER);
                        flush();
                    } else if (x.equals(cliMessage)) {
                        // filter out cliMessage
                    } else if (x.equals(endMessage)) {

                        if (responseMode) {
                            // we are in response mode, print end message and set finalMode
                            super.println(x);
                            finalMode = true;
                        }

                        // mark the end of the text
                        super.println(END_LICENSE_TEXT_MARKER);
                        flush();

                        // On first endMessage, switch to response mode.
                        if (!responseMode) {
                            responseMode = true;
                            // After the switch, endMessage holds the "clicfmmsg" text, so the next
                            // match is the confirmation line: it is printed and sets finalMode.
                            // Replacing System.in here means the answer is read from the user, not
                            // from the simulated stream.
                            endMessage = getLicenseAcceptanceProcess().getLAPResources().getText("clicfmmsg");
                            System.setIn(new InputStreamHook(sysIn));
                        }
                    } else {
                        // normal line, print it
                        super.println(x);
                    }
                }


                // Pull in cliMessage and endMessage through reflection, lazily on first use.
                private void init() {
                    // didInit is set in finally, so a failed init is not retried; the exception
                    // propagates out of the println that triggered it.
                    if (!didInit) {
                        try {

                            // getCLIMessage is a declared method on LAP, made accessible and
                            // invoked on the running instance held in self.
                            Method getCLIMessageMethod = LAP.class.getDeclaredMethod("getCLIMessage");
                            getCLIMessageMethod.setAccessible(true);
                            cliMessage = (String) getCLIMessageMethod.invoke(self);
                            endMessage = getLicenseAcceptanceProcess().getLAPResources().getText("cliaccmsg");
                        } catch (Exception e) {
                            throw new RuntimeException("Error initializing filter.", e);
                        } finally {
                            didInit = true;
                        }
                    }
                }


                @Override
                public void close() {
                    flush();

                    // Restore the original stream instead of closing it.
                    PrintStream realOut = (PrintStream) out;
                    System.setOut(realOut);
                }

            };

            System.setOut(sysOutFilter);
        } catch (Exception e) {
            throw new RuntimeException("Error configuring output filter.", e);

        }

    }


    private int getExitCode() {
        try {
            // ExitCode is a static field on LAP, hence get(null).
            Field exitCode = LAP.class.getDeclaredField("ExitCode");
            exitCode.setAccessible(true);
            return (Integer) exitCode.get(null);
        } catch (Exception e) {
            throw new RuntimeException("Error getting exit code.");
        }

    }


    public static void main(String[] args) {
        // The exit code is read only after the constructor returns, so it holds whatever value the
        // LAP constructor left in the static field.
        EchOSLapRunner runner = new EchOSLapRunner(args);
        int exitCode = runner.getExitCode();
        System.exit(exitCode);
    }

}
