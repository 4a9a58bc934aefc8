/*
 * Command-line entry point: handles help, parses arguments, configures log4j and moves .fp files
 * from the working directory into the repository's package directory. It then creates an
 * AbstractLauncher subclass by name and copies the parsed settings into it. In command-line mode
 * it prints a welcome, may prompt for an archive password, runs the license agreement, builds the
 * appliance in console mode, starts EchOS and runs the silent install client; otherwise it only
 * starts EchOS. Exit codes set here are 0 for success or help, 1 for a busy port, 2 for a busy
 * debug port and 3 for a declined license, plus the code from the silent install results.
 */
package com.melnenix.echos.launcher;

import com.melnenix.echos.common.JavaVersionTester;
import com.melnenix.echos.lap.LauncherLapRunner;
import com.melnenix.echos.launcher.silent.ApplianceBuilder;
import com.melnenix.echos.launcher.silent.SilentInstallClient;
import com.melnenix.echos.launcher.silent.SilentInstallResults;

import java.awt.GraphicsEnvironment;
import java.awt.SplashScreen;
import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.net.Socket;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

public class Launcher {
    private static String ERROR_LOG_FILE = "./echos-installer/logs/error.log";
    private static Logger LOG = Logger.getLogger(Launcher.class);

    public static void main(String[] args) throws InstantiationException, IllegalAccessException,
            ClassNotFoundException, IOException, RuntimeException {

        // Print help
        help(args);

        // Parse the command line arguments and extract EchOS related information
        Arguments.parseCommandLine(args);
        // Close the splash screen in command line mode
        if (Arguments.isCommandLineMode() && !GraphicsEnvironment.isHeadless()) {
            SplashScreen splash = SplashScreen.getSplashScreen();
            if (splash != null) {
                splash.close();
            }
        }

        // Configure logging
        configure();

        // Checks the working directory for fp files and moves them into
        // the repository if they will not override pre-existing files.
        moveFpFiles();

        // Create the instance and start
        AbstractLauncher launcher = (AbstractLauncher) (Class.forName(Launcher.class.getPackage().getName() + "."
                + Arguments.getLauncherImpl() + "Launcher").newInstance());

        // The launcher was created by name from the implementation argument; for example, "Jetty"
        // gives com.melnenix.echos.launcher.JettyLauncher, which needs an accessible no-argument
        // constructor. These setters copy every parsed setting into it before anything is
        // launched.
        launcher.setEchosHost(Arguments.getEchOSHost());
        launcher.setEchosPort(Arguments.getEchOSPort());
        launcher.setEchosAgentPort(Arguments.getEchOSAgentPort());
        launcher.setDebug(Arguments.isDebug());
        launcher.setDebugPort(Arguments.getDebugPort());
        launcher.setSuspend(Arguments.isSuspend());
        launcher.setExtraClassPath(Arguments.getExtraClasspath());
        launcher.setCommandLineMode(Arguments.isCommandLineMode());
        
        if (Arguments.isDebug() && !isPortAvailable(Arguments.getDebugPort())) { // only complain about the debug port if it matters
             LOG.error("Debug port [" + Arguments.getDebugPort()
                    + "] is unavailable.  Specify a different port using -Ddebugport=<port_number>.");
            System.exit(2);
        }

        // Conditionally install the appliance with a silent install client run during this execution
        if (Arguments.isCommandLineMode()) {
            StaticUtil.printResource("com/melnenix/echos/launcher/consoleWelcome.dat");
            if (Arguments.getArchiveName() != null) {
                if (Arguments.isPossiblyEncryptedArchive(Arguments.getArchiveName())) {
                    if (Arguments.getArchivePassword() == null) {
                        readArchivePasswordFromUser();
                    }
                }
            }
            // The flag passed to the license run is true only for silent runs outside console
            // mode.
            if (!LauncherLapRunner.runLap(Arguments.isSilent() && !Arguments.isConsoleMode())) {
                LOG.info("Exiting due to declined license agreement.");
                System.exit(3);
            }

            
            if (Arguments.isConsoleMode()) {
                ApplianceBuilder.runApplianceBuilder(Arguments.getArchiveName(), Arguments.getArchivePassword(), Arguments.isNewInstall());
            }

            // EchOS is started before the silent install client, which connects to it at the
            // parsed host and the launcher's port.
            startEchOS(launcher);
            runSilentInstallClient(launcher);
        } else {
            startEchOS(launcher);
        }
        // System.exit ends the JVM even while non-daemon threads are still running, such as the
        // one JettyLauncher starts to read the child's output.
        System.exit(0);
    }

    private static void configure() {

        // delete the previous error log
        File errorFile = new File(ERROR_LOG_FILE);
        if (errorFile.exists()) {
            // Deleting the old error log first means printErrors shows only errors written during
            // this run.
            errorFile.delete();
        }

        ConsoleAppender appender = new ConsoleAppender(new SimpleLayout());
        // Debug mode lowers the console threshold to ALL; otherwise only INFO and above are shown.
        appender.setThreshold(Arguments.isDebug() ? Level.ALL : Level.INFO);
        Logger.getRootLogger().addAppender(appender);
        Logger.getLogger("hsqldb.db").setLevel(Level.WARN);

        try {
            // A failed Java version check is logged and then rethrown, which ends main.
            JavaVersionTester.checkJavaVersion();
        } catch (RuntimeException e) {
            LOG.error(e.getMessage());
            throw e;
        }

    }

    private static void startEchOS(AbstractLauncher launcher) throws IOException {
        if (isPortAvailable(launcher.getEchosPort())) {
            System.out.println();
            launcher.printProgress();
            launcher.launch();
            printErrors();
        } else {
            LOG.error("Port [" + launcher.getEchosPort()
                    + "] unavailable.  Specify a different port using -Dechos.port=<port_number>.");
            System.exit(1);
        }
    }

    private static void runSilentInstallClient(final AbstractLauncher launcher) {
        System.out.println();
        LOG.info("Starting installation.");
        SilentInstallResults results = new SilentInstallResults();
        // The client thread writes into the shared results object, which is read here only after
        // join returns.
        SilentInstallClient silentInstaller = new SilentInstallClient(Arguments.getEchOSHost(), launcher.getEchosPort(),
                Arguments.isSilent(), Arguments.getOldArchiveName(), Arguments.getOldArchivePassword(),
                Arguments.getArchiveName(), Arguments.getArchivePassword(), Arguments.isNewInstall(),
                Arguments.isDryRun(), Arguments.isDoStart(), Arguments.getOutputFile(), Arguments.getOverrideFile(),
                results);
        Thread silentInstallerThread = new Thread(silentInstaller, "Silent Installer Thread");
        // The join below blocks main until the install thread finishes, whatever its daemon flag.
        silentInstallerThread.setDaemon(false);
        silentInstallerThread.start();

        try {
            silentInstallerThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (results.isError()) {
            results.printFailure();
            // On error the process exits with the client's code. On success control returns to
            // main, which exits with 0.
            System.exit(results.getExitCode());
        }
    }

    private static void moveFpFiles() throws IOException {
        File[] packages = StaticUtil.getWorkingDir().listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                // Only names ending in .fp are moved. A package whose name already exists in the
                // target directory is left in the working directory.
                return f.getName().endsWith(".fp");
            }
        });
        File packageDir = StaticUtil.getEchOSRepositoryPackagesDirectory();
        for (File fpFile : packages) {
            File target = new File(packageDir, fpFile.getName());
            if (!target.exists()) {
                FileUtils.moveFile(fpFile, target);
            }
        }
    }

    /**
     * Availability is inferred by connecting. A successful connection means something is
     * listening, so the port is reported unavailable; any IOException, including connection
     * refused, counts as available. The probe socket is closed in every case.
     */
    private static boolean isPortAvailable(int port) {
        boolean available = false;
        Socket s = null;
        try {
            s = new Socket("0.0.0.0", port);
        } catch (IOException ioe) {
            available = true;
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ioe) {
                }
            }
        }
        return available;
    }

    private static void readArchivePasswordFromUser() {
        // Archives ending in .zip get an empty password without a prompt. Any other archive
        // prompts on the console with echo off. Either way the result is stored in the
        // archivePassword system property.
        if (!Arguments.getArchiveName().toLowerCase().endsWith(".zip")) {
            String prompt = "Please enter the password for your installation archive: ";
            Console console = System.console();
            System.setProperty("archivePassword", new String(console.readPassword(prompt)));
        } else {
            System.setProperty("archivePassword", "");
        }
    }

    private static void printErrors() {

        File errorFile = new File(ERROR_LOG_FILE);
        if (errorFile.exists()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(ERROR_LOG_FILE));
                String line;
                while ((line = br.readLine()) != null) {
                    // Each line of the error log is replayed through this logger at INFO level.
                    LOG.info(line);
                }
            } catch (IOException e) {
                // problems reading the error log are ignored
            } finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private static void help(String args[]) {
        if (args != null && args.length > 0) {
            String arg = args[0].toLowerCase();
            // Only the first argument is checked, ignoring case. For example, "--HELP x" prints
            // help and exits with 0 before any parsing happens.
            if ("/?".equals(arg) || "?".equals(arg) || "-h".equals(arg) || "--help".equals(arg) || "help".equals(arg)) {
                StaticUtil.printResource("com/melnenix/echos/launcher/help.dat");
                System.exit(0);
            }
        }
    }
}
