/*
 * Starts a remote install over HTTP, answers the installer's property prompts, and polls the job
 * until it stops. run opens two local listening sockets first: one for a heartbeat exchange and
 * one for prompts. Their ports are sent in the POST that starts the job. After that, run polls a
 * checkState URL once a second, printing the job's log and error lines, and can save the final
 * result as XML. Each failure is recorded in the shared SilentInstallResults with an exit code
 * instead of being thrown. All console output is serialized through consoleLock so that prompts
 * and log lines do not interleave.
 */
package com.melnenix.echos.launcher.silent;

import com.melnenix.echos.server.client.messages.MessageMapping;
import com.melnenix.echos.server.client.messages.SilentInstallResponse;
import com.melnenix.echos.server.client.messages.SilentInstallResult;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.mapper.AnnotationMapper;
import com.thoughtworks.xstream.mapper.ClassAliasingMapper;
import com.thoughtworks.xstream.mapper.Mapper;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Meant to be run once per install. Its outcome is read from the results object passed in, not
 * returned, and a shutdown hook registered in run asks the server to stop the job when the JVM
 * exits.
 */
public class SilentInstallClient implements Runnable {
    private final String echosHost;
    private final int echosPort;
    private final String archiveName;
    private final String archivePassword;
    private final String oldArchiveName;
    private final String oldArchivePassword;
    private final boolean newInstall;
    private final boolean isDryRun;
    private final boolean isDoStart;
    private final boolean silent;
    private final SilentInstallResults results;
    private final File resultsLocation;
    /**
     * Assigned in run once the start response carries a running job. ResponseServer reads it to
     * address each answer it sends back.
     */
    private String jobId;
    /**
     * Taken at the start of run and copied into the saved result together with the end time.
     */
    private Date startTime;
    /**
     * Every console write takes this lock. ResponseServer holds it for a whole prompting session,
     * so log lines from polling wait until the user has answered every prompt.
     */
    private final Object consoleLock = new Object();
    private final File overridePropertiesFile;

    public SilentInstallClient(String echosHost, int echosPort, boolean silent, String oldArchiveName, String oldArchivePassword,
            String archiveName, String archivePassword, boolean newInstall, boolean isDryRun, boolean isDoStart,
            File resultsLocation, File overridePropertiesFile, SilentInstallResults results) {
        this.echosHost = echosHost;
        this.echosPort = echosPort;
        this.silent = silent;
        this.archiveName = archiveName;
        this.archivePassword = archivePassword;
        this.oldArchiveName = oldArchiveName;
        this.oldArchivePassword = oldArchivePassword;
        this.newInstall = newInstall;
        this.results = results;
        this.isDryRun = isDryRun;
        this.isDoStart = isDoStart;
        this.resultsLocation = resultsLocation;
        this.overridePropertiesFile = overridePropertiesFile;
    }

    /**
     * Base endpoint: run POSTs to it to start the job, and ServerKiller sends DELETE to it. The
     * polling and answer URLs add a query string to the same host and port.
     */
    private URL getInstallURL() throws MalformedURLException {
        StringBuilder sb = new StringBuilder("http://" + echosHost + ":" + echosPort + "/echos-installer/silent/");
        return new URL(sb.toString());
    }

    @Override
    public void run() {
        startTime = new Date();
        // Registered before anything can fail, so the DELETE is attempted on JVM exit whatever the
        // outcome of the install.
        Runtime.getRuntime().addShutdownHook(new Thread(new ServerKiller()));

        SilentInstallResponse response = null;
        ResponseServer rs = null;
        PingPongServer pps = null;
        URL installUrl;
        try {
            installUrl = getInstallURL();
        } catch (MalformedURLException e) {
            results.setFailure("Bad URL", e, 11);
            return;
        }
        if (null != installUrl) {
            HttpURLConnection con;
            try {
                // Both servers bind to ephemeral ports in their constructors. They must exist
                // before the request body is built because their ports are part of it, and their
                // threads are started so that they are already accepting when the installer
                // connects back.
                pps = new PingPongServer();
                Thread ppsT = new Thread(pps, "PingPongServer");
                ppsT.start();
                rs = new ResponseServer();
                Thread rsT = new Thread(rs, "ResponseServer");
                rsT.start();
            } catch (IOException e1) {
                results.setFailure("Could not configure local server.", e1, 13);
                return;
            }
            try {
                con = (HttpURLConnection) installUrl.openConnection();
                con.setUseCaches(false);
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                BufferedWriter out = new BufferedWriter(new OutputStreamWriter(con.getOutputStream()));
                // Form-style body with booleans written as true/false. Only the two passwords and
                // the overrides are URL-encoded (UTF-8); a null password is sent as an empty
                // value.
                StringBuilder sb = new StringBuilder("newInstall=").append(newInstall)
                        .append("&isSilent=").append(silent)
                        .append("&isDryRun=").append(isDryRun)
                        .append("&isDoStart=").append(isDoStart)
                        .append("&archiveName=").append(archiveName)
                        .append("&oldArchiveName=").append(oldArchiveName)
                        .append("&archivePassword=");

                if (null != archivePassword) {
                    sb.append(URLEncoder.encode(archivePassword, "UTF-8"));
                }
                sb.append("&oldArchivePassword=");
                if (null != oldArchivePassword) {
                    sb.append(URLEncoder.encode(oldArchivePassword, "UTF-8"));
                }
                // The installer is told the same host name the client used to reach it. port is
                // the heartbeat socket and responsePort is the prompt socket.
                sb.append("&ipAddress=")
                        .append(echosHost)
                        .append("&port=")
                        .append(pps.getPort())
                        .append("&responsePort=")
                        .append(rs.getPort());

                // A missing file fails with code 11 before anything is written. Parse errors also
                // give 11; IllegalStateException covers bad sections, and
                // ArrayIndexOutOfBoundsException covers a property line without '=' or a section
                // header without a name. A read IOException reaches the outer catch and gives 5. A
                // file with no properties only prints a warning, and the request is still sent.
                if (null != overridePropertiesFile) {
                    if (!overridePropertiesFile.exists()) {
                        results.setFailure("Specified overrides file does not exist.", null, 11);
                        return;
                    }

                    String overrides;
                    try {
                        overrides = getOverrideProperties();
                    } catch (IllegalStateException | ArrayIndexOutOfBoundsException e) {
                        results.setFailure(e.getMessage(), e, 11);
                        return;
                    }
                    if (null != overrides) {
                        sb.append("&overrideProps=").append(URLEncoder.encode(overrides, "UTF-8"));
                    } else {
                        logError("Specified overrides file contained no overrides.  Ignoring.", null);
                    }
                }
                out.write(sb.toString());
                out.flush();

                // Only 200 is accepted, and its body must parse as a SilentInstallResponse; any
                // other status records 4.
                if (con.getResponseCode() == 200) {
                    response = getResponse(con);
                } else {
                    results.setFailure("Installation server returned an error while trying to start install.", null,
                            4);
                }
            } catch (IOException e) {
                results.setFailure("Installation server returned an error while trying to start install.", e,
                        5);
            }
        }
        // When the POST failed, response stays null and this branch is still reached, so
        // setFailure records 9 in place of the earlier 4 or 5. Only the early returns above keep
        // their own codes.
        if (null != response && null != response.getJobId() && response.isRunning()) {
            URL pollUrl = null;

            jobId = response.getJobId();

            StringBuilder sb = new StringBuilder("http://" + echosHost + ":" + echosPort + "/echos-installer/silent/?")
                    .append("checkState=").append(jobId);
            try {
                pollUrl = new URL(sb.toString());
            } catch (MalformedURLException e) {
                results.setFailure("Invalid polling URL.", e, 6);
            }

            if (null != pollUrl) {
                try {
                    // false means the job ended unsuccessfully, the heartbeat failed, or there
                    // were too many errors, and gives 10. Any exception thrown while polling gives
                    // 7.
                    if (!pollUntilDone(pollUrl, pps)) {
                        results.setFailure("Installation failed.  Check install logs on target systems.", null, 10);
                    }
                } catch (Exception e) {
                    results.setFailure("Error while polling for installation completion.", e, 7);
                }
            } else {
                results.setFailure("No polling URL.", null, 8);
            }
        } else {
            results.setFailure("No installation job found or job is not running", null, 9);
        }
    }

    /**
     * Parses an INI-like file into prefixed keys in file order. [appliance] sets prefix "" and
     * must be the first section. [application:App] sets "app|", and [module:Mod] sets "app|mod|"
     * but only after an application or module section. Header names are lowercased, so
     * [application:Web] followed by port=80 yields key "web|port". Property keys keep their case.
     * A repeated key keeps its first position but takes the last value.
     */
    private String getOverrideProperties() throws IOException {
        Map<String, String> properties = new LinkedHashMap<>();

        if (null != overridePropertiesFile) {
            String prefix = null;
            String applicationName = null;
            String ctx = null;

            BufferedReader input = null;
            try {
                input = new BufferedReader(new InputStreamReader(new FileInputStream(
                        overridePropertiesFile)));
                String line = null;
                int lineNum = 0;
                while ((line = input.readLine()) != null) {
                    ++lineNum;

                    line = line.trim();
                    // The line is trimmed first, so indented comments and whitespace-only lines
                    // are also skipped.
                    if ("".equals(line) || line.charAt(0) == '#') {
                        continue;
                    }

                    if (line.charAt(0) == '[') {
                        if (line.charAt(line.length() - 1) == ']') {
                            String ctxString = line.substring(1, line.length() - 1).trim();
                            // Only the first two colon-separated parts are read; for example,
                            // "Application : Web" gives ["application", "web"] after trimming.
                            String[] ctxPath = ctxString.toLowerCase().split(":");
                            ctxPath[0] = ctxPath[0].trim();
                            if (ctxPath.length > 1) {
                                ctxPath[1] = ctxPath[1].trim();
                            }
                            if ("appliance".equals(ctxPath[0])) {
                                // ctx is null only before the first section, so a second
                                // [appliance], or one after another section, is rejected.
                                if (null != ctx) {
                                    throw new IllegalStateException("Error on line [" + lineNum + "].  Appliance context must be first.");
                                }
                                ctx = "appliance";
                                prefix = "";
                            } else if (ctxPath[0].equals("application")) {
                                ctx = "application";
                                applicationName = ctxPath[1];
                                prefix = applicationName + "|";
                            } else if (ctxPath[0].equals("module")) {
                                // A module following another module keeps the last application's
                                // name, so modules of one application can be listed one after
                                // another.
                                if ("application".equals(ctx) || "module".equals(ctx)) {
                                    ctx = "module";
                                    prefix = applicationName + "|" + ctxPath[1] + "|";
                                } else {
                                    throw new IllegalStateException("Error on line [" + lineNum + "].  Must be in an "
                                            + "application or module context before entering a module context.");
                                }
                            } else {
                                throw new IllegalStateException("Unknown context [" + ctxString + "] at line [" + lineNum + "].");
                            }
                        } else {
                            throw new IllegalStateException("Malformed file.  Error on line number [" + lineNum + "]");
                        }
                    } else {
                        if (null != ctx) {
                            // The limit of 2 lets values contain '='. The key is not trimmed, so
                            // "a = b=c" in the appliance section stores key "a " with value "
                            // b=c".
                            String[] keyValue = line.split("=", 2);
                            properties.put(prefix + keyValue[0], keyValue[1]);
                        } else {
                            throw new IllegalStateException("Error on line [" + lineNum + "].  No context specified.");
                        }
                    }
                }
            } finally {
                if (null != input) {
                    input.close();
                }
            }
        }
        String result = null;

        if (properties.size() > 0) {
            StringBuilder sb = new StringBuilder("{ ");
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                sb.append(entry.getKey())
                        .append("=")
                        .append(entry.getValue().replaceAll(":", "\\\\:"))
                        .append(',');
            }
            sb.replace(sb.length() - 1, sb.length(), " }");
            result = sb.toString();
        }
        return result;
    }

    private SilentInstallResponse getResponse(HttpURLConnection con) throws IOException {
        MessageMapping mapper = new MessageMapping();
        // The whole body is read as UTF-8 before conversion. Any other decoded type becomes an
        // IOException, which run reports as 5 and polling counts as an error.
        Object r = mapper.fromXML(IOUtils.toString(con.getInputStream(), "UTF-8"));
        if (r instanceof SilentInstallResponse) {
            return (SilentInstallResponse) r;
        }
        throw new IOException("Unrecognized response [" + r.getClass().getCanonicalName() + "]");
    }

    /**
     * Each pass first checks the heartbeat: a FALSE result ends polling at once. A non-200 reply
     * sleeps one second and counts as an error, and an IOException counts without sleeping. The
     * eleventh consecutive error ends with false. Only a successfully parsed 200 reply resets the
     * count.
     */
    private boolean pollUntilDone(URL pollingUrl, PingPongServer pps) throws InterruptedException {
        HttpURLConnection con = null;
        int errorCount = 0;
        while (true) {
            try {
                if (Boolean.FALSE.equals(pps.getResult())) {
                    return false;
                }

                con = (HttpURLConnection) pollingUrl.openConnection();
                con.setUseCaches(false);
                int respCode = con.getResponseCode();

                if (respCode == 200) {
                    SilentInstallResponse response = null;
                    response = getResponse(con);
                    errorCount = 0;
                    if (null != response.getLog()) {
                        for (String s : response.getLog()) {
                            log(s);
                        }
                    }

                    if (null != response.getErrors()) {
                        for (String s : response.getErrors()) {
                            logError(s, null);
                        }
                    }

                    // Once the job stops, the result is saved with this run's start and end times
                    // before returning the server's success flag. A failed write is only logged
                    // and does not change the return value.
                    if (!response.isRunning()) {
                        if (null != resultsLocation) {
                            SilentInstallResult result = response.getResult();
                            result.setStartTime(startTime);
                            result.setEndTime(new Date());
                            BufferedWriter output = null;
                            try {
                                output = new BufferedWriter(new FileWriter(resultsLocation));

                                String xml = getXStream().toXML(result);
                                output.write(xml);
                                output.flush();
                            } catch (IOException e) {
                                logError("Error saving results file to [" + resultsLocation.getAbsolutePath() + "]", e);
                            } finally {
                                if (null != output) {
                                    output.close();
                                }
                            }
                        }
                        return response.isSuccess();
                    } else {
                        // The job is still running: wait a second before the next poll.
                        Thread.sleep(1000);
                    }
                } else {
                    errorCount++;
                    Thread.sleep(1000);
                    if (errorCount > 10) {
                        logError("Server error [" + respCode + "]", null);
                        return false;
                    }
                }
            } catch (IOException e) {
                errorCount++;
                if (errorCount > 10) {
                    logError("Error connecting to server.", e);
                    return false;
                }
            }
        }
    }

    private void logError(String s, Throwable t) {
        logToStream(s, t, System.err);
    }

    private void log(String s) {
        logToStream(s, null, System.out);
    }

    /**
     * The message and any stack trace go to the same stream under one lock hold, so they stay
     * together.
     */
    private void logToStream(String s, Throwable t, PrintStream stream) {
        synchronized (consoleLock) {
            stream.println(s);
            if (null != t) {
                t.printStackTrace(stream);
            }
        }
    }

    private XStream getXStream() {
        XStream xs = new XStream();

        // Replace the class aliasing mapper's alias maps with empty ones so only the aliases below apply.
        Mapper mapper = xs.getMapper();
        try {
            // Walks the expected mapper chain (MapperWrapper.wrapped, then
            // AnnotationMapper.classAliasingMapper). If the chain has another shape, or reflection
            // fails (only printed), the default aliases remain alongside those added below.
            if (mapper instanceof MapperWrapper) {
                Field wrappedField = MapperWrapper.class.getDeclaredField("wrapped");
                wrappedField.setAccessible(true);
                mapper = (Mapper) wrappedField.get(mapper);
                if (mapper instanceof AnnotationMapper) {
                    Field classAliasingMapperField = AnnotationMapper.class.getDeclaredField("classAliasingMapper");
                    classAliasingMapperField.setAccessible(true);
                    mapper = (Mapper) classAliasingMapperField.get(mapper);
                }

                if (mapper instanceof ClassAliasingMapper) {
                    Field typeToNameField = ClassAliasingMapper.class.getDeclaredField("typeToName");
                    Field classToNameField = ClassAliasingMapper.class.getDeclaredField("classToName");
                    Field nameToTypeField = ClassAliasingMapper.class.getDeclaredField("nameToType");
                    typeToNameField.setAccessible(true);
                    classToNameField.setAccessible(true);
                    nameToTypeField.setAccessible(true);
                    typeToNameField.set(mapper, new LinkedHashMap());
                    classToNameField.set(mapper, new LinkedHashMap());
                    nameToTypeField.set(mapper, new LinkedHashMap());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Steps and phases are written as repeated child elements directly under their parent,
        // without a wrapping collection element.
        xs.addImplicitCollection(SilentInstallResult.Phase.class, "steps");
        xs.addImplicitCollection(SilentInstallResult.class, "phases");

        xs.aliasType("installationResult", SilentInstallResult.class);
        xs.aliasType("phase", SilentInstallResult.Phase.class);
        xs.aliasType("moduleStep", SilentInstallResult.ModuleInstallStep.class);
        xs.aliasType("transmissionStep", SilentInstallResult.TransmissionStep.class);
        xs.aliasType("validationStep", SilentInstallResult.ValidationStep.class);
        xs.aliasType("step", SilentInstallResult.InstallStep.class);

        return xs;
    }

    /**
     * Runs from the shutdown hook. Reading the response code is what makes the DELETE request
     * actually go out.
     */
    private class ServerKiller implements Runnable {
        @Override
        public void run() {
            try {
                HttpURLConnection con = (HttpURLConnection) SilentInstallClient.this.getInstallURL().openConnection();
                con.setUseCaches(false);
                con.setRequestMethod("DELETE");
                con.setDoOutput(true);
                con.getResponseCode();
            } catch (IOException e) {
                // Ignored; the end point may already be closed.
            }
        }
    }

    // Respond to prompts from the installer for missing property values.
    private class ResponseServer implements Runnable {
        /**
         * Bound in the constructor so that getPort is valid before run starts. run accepts exactly
         * one connection; each line it reads is a prompt, and each answer goes back over HTTP
         * rather than on the socket.
         */
        private final ServerSocket sock;

        ResponseServer() throws IOException {
            ServerSocketChannel ssc = ServerSocketChannel.open();
            sock = ssc.socket();
            sock.bind(new InetSocketAddress(0));
        }

        public int getPort() {
            return sock.getLocalPort();
        }

        @Override
        public void run() {
            Socket remoteSock = null;
            BufferedReader inputReader = null;

            try {
                remoteSock = sock.accept();
                inputReader = new BufferedReader(new InputStreamReader(remoteSock.getInputStream()));
            } catch (IOException e) {
                logError(e.getMessage(), e);
                return;
            }

            try {
                String promptLine = null;
                boolean firstTime = true;
                
                // The first line is read before taking the lock, so console output is blocked only
                // once a prompt has arrived. The lock is then held until the installer closes the
                // stream.
                if ((promptLine = inputReader.readLine()) != null) {
                    // Ensure that no changes occur elsewhere while we're interacting with the 
                    // user.
                    synchronized (consoleLock) {
                        do {
                            if (firstTime) {
                                displayFirstPromptMessage();
                                firstTime = false;
                            }
                            String response = getResponse(promptLine);
                            sendResponse(response);
                        } while ((promptLine = inputReader.readLine()) != null);
                        
                        // Skip a line so the normal logging is easy to read.
                        log("");
                    }
                }
            } catch (IOException e) {
                logError(e.getMessage(), e);
            }
        }

        private void displayFirstPromptMessage() {
            // Re-entrant: the caller already holds consoleLock, so taking it again here does not
            // block.
            synchronized (consoleLock) {
                System.out.println();
                System.out.println("############################################");
                System.out.println("One or more required properties are missing.");
                System.out.println("Please enter the necessary values below.");
                System.out.println("############################################");
                System.out.println();
            }
        }

        /**
         * Prompt format is app|module|key|secure|label with an optional sixth field, and "null"
         * marks an absent application or module. For example, "Web|null|dbPass|true|DB password"
         * prompts "Application [Web] DB password: " with masked input. Fewer than five fields
         * raises ArrayIndexOutOfBoundsException.
         */
        private String getResponse(String promptLine) {
            String[] parts = promptLine.split("\\|");
            String applicationName = parts[0];
            String moduleName = parts[1];
            String key = parts[2];
            boolean secure = Boolean.valueOf(parts[3]);
            String label = parts[4];
            String allowedValues = parts.length == 6 ? parts[5] : null;

            StringBuilder sb = new StringBuilder();

            if (!"null".equalsIgnoreCase(applicationName)) {
                sb.append("Application [" + applicationName + "] ");
            }

            if (!"null".equalsIgnoreCase(moduleName)) {
                sb.append("Module [" + moduleName + "]: ");
            }

            sb.append(label).append(": ");
            Console console = System.console();
            String value = null;
            // Secret values are read twice and compared first by length, then char by char; i
            // reaches the length only if every char matched. The prompt repeats until both entries
            // are equal.
            if (secure) {
                boolean noMatch = true;
                do {
                    char[] firstRead = console.readPassword(sb.toString());
                    char[] secondRead = console.readPassword("Re-enter " + label + ": ");
                    if (firstRead.length == secondRead.length) {
                        int i;
                        for (i = 0; (i < firstRead.length) && (firstRead[i] == secondRead[i]); ++i) {
                        }
                        noMatch = i < firstRead.length;
                    }
                    if (noMatch) {
                        log("Values must match.  Try again.");
                    } else {
                        value = new String(firstRead);
                    }
                } while (noMatch);
            } else {
                value = console.readLine(sb.toString());
            }
            return value;
        }

        /**
         * The answer is URL-encoded and sent as a PUT to checkState=jobId&value=answer. Only 204
         * counts as accepted. Any other status records 4, and an IOException records 5.
         */
        private boolean sendResponse(String response) throws UnsupportedEncodingException, MalformedURLException {
            try {
                response = URLEncoder.encode(response, "UTF-8");
                URL responseUrl = new URL(new StringBuilder(
                        "http://" + echosHost + ":" + echosPort + "/echos-installer/silent/?")
                                .append("checkState=")
                                .append(jobId)
                                .append("&value=")
                                .append(response).toString());
                HttpURLConnection con = (HttpURLConnection) responseUrl.openConnection();
                con.setUseCaches(false);
                con.setRequestMethod("PUT");
                if (con.getResponseCode() == 204) {
                    return true;
                } else {
                    results.setFailure("Installation server returned an error while trying to start install.", null,
                            4);
                }
            } catch (IOException e) {
                results.setFailure("Installation server returned an error while trying to start install.", e,
                        5);
            }
            return false;
        }
    }

    // Exchanges PING/PONG messages with the remote end so both sides know the other is still alive.
    private static class PingPongServer implements Runnable {
        /**
         * Bound to an ephemeral port in the constructor so the port can be sent in the start
         * request before run accepts.
         */
        private final ServerSocket sock;
        /**
         * Stays null while the heartbeat is healthy and is set to FALSE when it fails.
         * pollUntilDone reads it on each pass.
         */
        private volatile Boolean result = null;
        private volatile boolean keepRunning = true;

        PingPongServer() throws IOException {
            ServerSocketChannel ssc = ServerSocketChannel.open();
            sock = ssc.socket();
            sock.bind(new InetSocketAddress(0));
        }

        public int getPort() {
            return sock.getLocalPort();
        }

        public Boolean getResult() {
            return result;
        }

        /**
         * Accepts one connection. Every second it writes PING and reads up to four bytes,
         * expecting exactly PONG; a match resets the error count, while a short read, a mismatch
         * or an I/O error adds one. More than 10 consecutive errors sets the result to FALSE and
         * stops.
         */
        @Override
        public void run() {
            final String pingString = "PING";
            final String pongString = "PONG";
            final String endString = "END";

            Socket remoteSock = null;
            SocketChannel channel = null;
            ByteBuffer pongBuffer;
            try {
                pongBuffer = ByteBuffer.allocate(pongString.getBytes("UTF-8").length);
            } catch (UnsupportedEncodingException e2) {
                result = Boolean.FALSE;
                e2.printStackTrace();
                return;
            }

            ByteBuffer pingBuffer;
            try {
                pingBuffer = ByteBuffer.wrap(pingString.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e1) {
                result = Boolean.FALSE;
                e1.printStackTrace();
                return;
            }

            try {
                remoteSock = sock.accept();
                channel = remoteSock.getChannel();

                int errorCount = 0;
                boolean oneMoreTime = true;

                // oneMoreTime keeps the loop alive for one pass after keepRunning turns false.
                // When the remote end closes, the next pass sends END instead of PING and then
                // exits. After too many errors, the extra pass only re-sets the failure and sends
                // nothing.
                while (keepRunning || oneMoreTime) {
                    oneMoreTime = keepRunning;
                    if (errorCount > 10) {
                        result = Boolean.FALSE;
                        keepRunning = false;
                    } else {
                        waitASecond();
                        byte[] bytesRead = null;
                        try {
                            if (!keepRunning) {
                                pingBuffer = ByteBuffer.wrap(endString.getBytes("UTF-8"));
                                oneMoreTime = false;
                            }
                            channel.write(pingBuffer);
                            // Rewinding lets the same PING bytes be written again on the next
                            // pass.
                            pingBuffer.rewind();
                        } catch (IOException e) {
                            errorCount++;
                            continue;
                        }
                        try {
                            try {
                                pongBuffer.clear();
                                int read = channel.read(pongBuffer);
                                // read returns -1 only at end of stream. A read of zero bytes
                                // gives an empty array and counts as a mismatch below.
                                if (read < 0) {
                                    // The remote end closed the stream; send END once more and stop.
                                    keepRunning = false;
                                    continue;
                                }
                                bytesRead = new byte[read];
                                pongBuffer.rewind();
                                pongBuffer.get(bytesRead);
                            } catch (IOException e) {
                                errorCount++;
                                continue;
                            }
                            boolean isPong = Arrays.equals(pongString.getBytes("UTF-8"), bytesRead);
                            if (isPong) {
                                errorCount = 0;
                            } else {
                                errorCount++;
                            }
                        } catch (IOException e) {
                            errorCount++;
                        }
                    }
                }
            } catch (IOException e) {
                result = Boolean.FALSE;
                e.printStackTrace();
            }
        }

        /**
         * An interrupt is swallowed, so the heartbeat keeps its one-second pace.
         */
        private void waitASecond() {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
    }
}
