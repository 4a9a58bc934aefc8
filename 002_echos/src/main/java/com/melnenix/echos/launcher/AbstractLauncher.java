package com.melnenix.echos.launcher;

import com.melnenix.echos.common.IOUtil;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

/**
 * Starts EchOS in a servlet container: lays out the installer's base folder, starts the container in a process of
 * its own and waits until the installer answers.
 */
public abstract class AbstractLauncher {
    /** The zip in the launcher jar with what the base folder holds: the war, Jetty's jars, log4j.properties. */
    public static final String PAYLOAD_JAR_NAME = "echos-installer.zip";
    /** The environment variable that tells the installer it runs for a desktop browser (GUI mode). */
    private static final String DESKTOP_MODE = "echos.desktop.mode";
    private static final String JDK_JAVA_OPTIONS = "JDK_JAVA_OPTIONS";
    private static final String JAVA_LANG_OPENS = "--add-opens=java.base/java.lang=ALL-UNNAMED";
    private static final String ZIP_EXTRA_FIELDS = "-Djdk.util.zip.disableZip64ExtraFieldValidation=true";

    private static Logger LOG = Logger.getLogger(AbstractLauncher.class);

    private String echosHost;
    private Integer echosPort;
    private Integer echosAgentPort;
    private boolean debug;
    private Integer debugPort;
    private boolean suspend;
    private String extraClassPath;
    private boolean commandLineMode;

    /** Environment variables for the container's process. */
    protected Map<String, String> extraEnvironment;

    /**
     * @return true if the container has to be unpacked into the base folder
     */
    protected abstract boolean needsInstall();

    /**
     * Unpacks the container into the base folder.
     * 
     * @throws IOException if the container cannot be unpacked
     */
    protected abstract void unzipContainer() throws IOException;

    /**
     * Starts EchOS in the container; the spinner then waits until it answers.
     * 
     * @param spinner the spinner that waits for the installer's URL
     * @throws IOException if the container cannot be started
     * @throws ConfigException if the container is not configured as needed
     */
    protected abstract void launchEchOS(UrlSpinner spinner) throws IOException, ConfigException;

    /**
     * Cleans the base folder before a start. By default nothing is cleaned.
     */
    protected void prelaunch() {
    }

    /**
     * Unpacks a zip of the launcher jar into a folder of the base folder.
     * 
     * @param jarResource the name of the zip in the launcher jar
     * @param dir the folder, relative to the base folder
     * @throws IOException if the zip is not in the jar or cannot be unpacked
     */
    protected void unzipContainer(String jarResource, String dir) throws IOException {
        InputStream in = AbstractLauncher.class.getResourceAsStream("/" + jarResource);
        if (in == null) {
            throw new IOException("[" + jarResource + "] is not in the launcher jar");
        }
        File zip = File.createTempFile("echos-", ".zip");
        ZipFile zipFile = null;
        try {
            IOUtil.copyInputStreamToFile(in, zip);
            File outputDir = new File(Constants.ECHOS_BASE_DIR, dir);
            if (!outputDir.exists() && !outputDir.mkdirs()) {
                throw new IOException("Unable to create directory [" + outputDir.getAbsolutePath() + "]");
            }
            zipFile = new ZipFile(zip);
            IOUtil.unzip(outputDir, zipFile);
        } finally {
            if (zipFile != null) {
                zipFile.close();
            }
            zip.delete();
        }
    }

    /**
     * Prints what the launcher is about to do.
     */
    public void printProgress() {
        System.out.println("Starting EchOS (" + getClass().getSimpleName().replace("Launcher", "")
                           + ") on port " + echosPort + ". This may take a few minutes.");
    }

    /**
     * Lays out the base folder, starts EchOS in the container and waits until the installer answers. Exits if it
     * does not.
     */
    public void launch() {
        URL url = null;
        boolean started = false;
        try {
            prelaunch();
            if (needsInstall()) {
                LOG.info("Preparing [" + Constants.ECHOS_BASE_DIR.getAbsolutePath() + "].");
                unzipContainer(PAYLOAD_JAR_NAME, ".");
                unzipContainer();
            }

            if (extraEnvironment == null) {
                extraEnvironment = new HashMap<String, String>();
            }
            extraEnvironment.put(getJavaHomePropName(), getJavaHome());
            extraEnvironment.put(DESKTOP_MODE, Boolean.toString(!commandLineMode));
            // the port the server names in the URLs it sends agents (${echos.port} of its Spring context)
            extraEnvironment.put("echos.port", String.valueOf(echosPort));
            // the port of the agents whose host binding names none (echos.agent.port of the launcher)
            extraEnvironment.put("echos.agent.defaultPort", String.valueOf(echosAgentPort));
            // Java 9 and later: Hibernate's proxies define classes through ClassLoader.defineClass, which has to be
            // open to them (Tomcat's scripts open it too); older Javas ignore the variable
            String javaOptions = System.getenv(JDK_JAVA_OPTIONS);
            // Java 17.0.8 and later: ZipFile rejects extra fields that are not made of tagged blocks, as those of the
            // appliance archives (their comment) are, unless told not to check them
            extraEnvironment.put(JDK_JAVA_OPTIONS, (javaOptions == null ? "" : javaOptions + " ") + JAVA_LANG_OPENS + " "
                    + ZIP_EXTRA_FIELDS);

            url = new URL("http", echosHost, echosPort, "/echos-installer/");
            UrlSpinner spinner = new UrlSpinner(url);
            launchEchOS(spinner);
            started = spinner.spin();
        } catch (IOException e) {
            LOG.error("Error starting EchOS: " + e.getMessage());
            LOG.debug("Error starting EchOS", e);
        } catch (ConfigException e) {
            LOG.error("Error in the configuration of EchOS: " + e.getMessage());
            LOG.debug("Error in the configuration of EchOS", e);
        }

        if (!started) {
            LOG.error("EchOS did not start. Its logs are in ["
                      + new File(Constants.ECHOS_BASE_DIR, "logs").getAbsolutePath() + "].");
            System.exit(-1);
        }

        LOG.info("EchOS is running at " + url);
        if (!commandLineMode) {
            browse(url);
        }
    }

    /**
     * Opens the installer in the desktop's browser, where there is one.
     */
    private static void browse(URL url) {
        if (!GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported()
            && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            try {
                Desktop.getDesktop().browse(url.toURI());
            } catch (Exception e) {
                LOG.info("Open " + url + " in a browser.");
            }
        }
    }

    /**
     * @return the name of the environment variable that tells the container which Java to run on
     */
    protected String getJavaHomePropName() {
        return "JAVA_HOME";
    }

    /**
     * @return the home of the Java the launcher runs on
     */
    public static String getJavaHome() {
        return System.getProperty("java.home");
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    public void setEchosHost(String echosHost) {
        this.echosHost = echosHost;
    }

    public Integer getEchosPort() {
        return echosPort;
    }

    public void setEchosPort(Integer echosPort) {
        this.echosPort = echosPort;
    }

    public void setEchosAgentPort(Integer echosAgentPort) {
        this.echosAgentPort = echosAgentPort;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public Integer getDebugPort() {
        return debugPort;
    }

    public void setDebugPort(Integer debugPort) {
        this.debugPort = debugPort;
    }

    public boolean isSuspend() {
        return suspend;
    }

    public void setSuspend(boolean suspend) {
        this.suspend = suspend;
    }

    public String getExtraClassPath() {
        return extraClassPath;
    }

    public void setExtraClassPath(String extraClassPath) {
        this.extraClassPath = extraClassPath;
    }

    public void setCommandLineMode(boolean commandLineMode) {
        this.commandLineMode = commandLineMode;
    }
}
