package com.melnenix.echos.launcher;

import java.io.File;

/**
 * The launcher's options. Each command line argument <code>key=value</code> or <code>-Dkey=value</code> becomes a
 * system property (a bare <code>key</code> is <code>key=true</code>), so an option may also be given to the JVM
 * itself. The getters read the system properties each time they are called, because the console mode sets some of
 * them (the archive names and passwords, silent) after the command line has been parsed. help.dat lists them.
 */
public final class Arguments {
    private static final String LAUNCHER = "launcher";
    private static final String ECHOS_HOST = "echos.host";
    private static final String ECHOS_PORT = "echos.port";
    private static final String ECHOS_AGENT_PORT = "echos.agent.port";
    private static final String DEBUG = "debug";
    private static final String DEBUG_PORT = "debugport";
    private static final String SUSPEND = "suspend";
    private static final String EXTRA_CLASSPATH = "extra.classpath";
    private static final String CONSOLE = "console";
    private static final String SILENT = "silent";
    private static final String ARCHIVE_NAME = "archiveName";
    private static final String ARCHIVE_PASSWORD = "archivePassword";
    private static final String OLD_ARCHIVE_NAME = "oldArchiveName";
    private static final String OLD_ARCHIVE_PASSWORD = "oldArchivePassword";
    private static final String NEW_INSTALL = "newInstall";
    private static final String DRY_RUN = "dryRun";
    private static final String DO_START = "doStart";
    private static final String OUTPUT_FILE = "outputFile";
    private static final String OVERRIDE_FILE = "overrideFile";

    /**
     * Turns the command line arguments into system properties.
     * 
     * @param args the command line arguments
     */
    public static void parseCommandLine(String[] args) {
        if (args == null) {
            return;
        }
        for (String arg : args) {
            if (arg.startsWith("-D")) {
                arg = arg.substring(2);
            }
            int idx = arg.indexOf('=');
            if (idx > 0) {
                System.setProperty(arg.substring(0, idx), arg.substring(idx + 1));
            } else if (arg.length() > 0) {
                System.setProperty(arg, Boolean.TRUE.toString());
            }
        }
    }

    /**
     * @return the container EchOS runs in: Jetty, Tomcat or Liberty
     */
    public static String getLauncherImpl() {
        return System.getProperty(LAUNCHER, "Jetty");
    }

    public static String getEchOSHost() {
        return System.getProperty(ECHOS_HOST, "localhost");
    }

    public static Integer getEchOSPort() {
        return Integer.valueOf(System.getProperty(ECHOS_PORT, "8080"));
    }

    public static Integer getEchOSAgentPort() {
        return Integer.valueOf(System.getProperty(ECHOS_AGENT_PORT, "8085"));
    }

    public static boolean isDebug() {
        return Boolean.valueOf(System.getProperty(DEBUG, "false"));
    }

    public static Integer getDebugPort() {
        return Integer.valueOf(System.getProperty(DEBUG_PORT, "8000"));
    }

    public static boolean isSuspend() {
        return Boolean.valueOf(System.getProperty(SUSPEND, "false"));
    }

    public static String getExtraClasspath() {
        return System.getProperty(EXTRA_CLASSPATH);
    }

    /**
     * @return true in console or silent mode, where the launcher itself drives the installation
     */
    public static boolean isCommandLineMode() {
        return isSilent() || isConsoleMode();
    }

    public static boolean isConsoleMode() {
        return Boolean.valueOf(System.getProperty(CONSOLE, "false"));
    }

    public static boolean isSilent() {
        return Boolean.valueOf(System.getProperty(SILENT, "false"));
    }

    public static String getArchiveName() {
        return System.getProperty(ARCHIVE_NAME);
    }

    public static String getArchivePassword() {
        return System.getProperty(ARCHIVE_PASSWORD);
    }

    public static String getOldArchiveName() {
        return System.getProperty(OLD_ARCHIVE_NAME);
    }

    public static String getOldArchivePassword() {
        return System.getProperty(OLD_ARCHIVE_PASSWORD);
    }

    /**
     * An appliance archive is a .zip or an encrypted .enc; a name without an extension may be either.
     * 
     * @param archiveName the name of the archive
     * @return true if the archive may need a password
     */
    public static boolean isPossiblyEncryptedArchive(String archiveName) {
        String name = new File(archiveName).getName().toLowerCase();
        return name.endsWith(".enc") || name.endsWith(".zip") || name.indexOf('.') < 0;
    }

    public static boolean isNewInstall() {
        return Boolean.valueOf(System.getProperty(NEW_INSTALL, "true"));
    }

    public static boolean isDryRun() {
        return Boolean.valueOf(System.getProperty(DRY_RUN, "false"));
    }

    public static boolean isDoStart() {
        return Boolean.valueOf(System.getProperty(DO_START, "true"));
    }

    /**
     * @return the file the silent install writes its results into, or null
     */
    public static File getOutputFile() {
        String outputFile = System.getProperty(OUTPUT_FILE);
        return outputFile == null ? null : new File(outputFile);
    }

    /**
     * @return the file with the property values that override those of the archive, or null
     */
    public static File getOverrideFile() {
        String overrideFile = System.getProperty(OVERRIDE_FILE);
        return overrideFile == null ? null : new File(overrideFile);
    }

    /**
     * Private Constructor to enforce the static nature of this class.
     */
    private Arguments() {

    }
}
