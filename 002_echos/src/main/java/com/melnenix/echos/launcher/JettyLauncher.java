/*
 * Launches EchOS by running JettyRunner in a separate JVM on the configured port, after preparing
 * the base directory. prelaunch deletes the jetty directory and most of the base directory unless
 * a system property says to skip this. launchEchOS builds the java command line (IBM security
 * override, config home, debug agent, classpath, port) and passes it to startProcess, which runs
 * the child on a new thread. That thread drains the child's output and feeds a running flag to the
 * UrlSpinner through an ExternalCheck, so the spinner can tell when the process has ended.
 */
package com.melnenix.echos.launcher;

import com.melnenix.echos.common.IOUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JettyLauncher extends AbstractLauncher {
    public static final String JETTY_DIR_NAME = "jetty";

    // If this is set then the cleanup in prelaunch is not executed.
    private static final String SKIP_CLEANUP = "echos.launcher.skip.cleanup";

    /**
     * Read once at class load. Setting -Dprint.spawned.output=true echoes the child's output to
     * this console.
     */
    private static boolean PRINT_SPAWNED_OUTPUT = Boolean.valueOf(System.getProperty("print.spawned.output", "false"));

    @Override
    protected boolean needsInstall() {
        // Install is reported as needed whenever the jetty directory under the base directory does
        // not exist.
        return !new File(Constants.ECHOS_BASE_DIR, JETTY_DIR_NAME).exists();
    }

    @Override
    protected void prelaunch() {
        // Cleanup any existing support structure
        Boolean skipCleanup = Boolean.valueOf(System.getProperty(SKIP_CLEANUP, "false"));
        if (skipCleanup) {
            return;
        }

        IOUtil.delete(new File(Constants.ECHOS_BASE_DIR, JETTY_DIR_NAME));
        // Delete everything except the license, repository, package and logs directories
        File[] otherFiles = Constants.ECHOS_BASE_DIR.listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                // Keeps every plain file and every directory except license, EchosRepository,
                // Packages and logs, and all kept entries are deleted. For example, a plain file
                // named logs is deleted, but the logs directory survives.
                return (!f.isDirectory()) || (f.isDirectory() && (!"license".equals(f.getName()))
                        && (!"EchosRepository".equals(f.getName())) && (!"Packages".equals(f.getName()))
                        && (!"logs".equals(f.getName())));
            }
        });
        // listFiles returns null when the base directory is missing or cannot be read, and then
        // nothing is deleted.
        if (otherFiles != null) {
            for (File f : otherFiles) {
                IOUtil.delete(f);
            }
        }
    }

    @Override
    protected void unzipContainer() throws IOException {
    }

    @Override
    protected void launchEchOS(UrlSpinner spinner) throws IOException {
        final ProcessBuilder jettyBuilder = new ProcessBuilder();

        configureJettyEnvironment(jettyBuilder);

        // Build the command line
        List<String> command = new ArrayList<String>();

        String java_home = System.getProperty("java.home");
        // The child runs on the same Java installation as the launcher, with .exe appended on
        // Windows.
        String commandStr = java_home + "/bin/java" + (isWindows() ? ".exe" : "");
        command.add(commandStr);

        String jvmVendor = System.getProperty("java.vm.vendor");
        boolean isIbmJvm = (jvmVendor != null) && jvmVendor.toLowerCase().contains("ibm");

        if (isIbmJvm) {
            // The double equals sign makes the generated file replace the JVM's master
            // java.security entirely instead of adding to it. The file is rewritten on every
            // launch.
            command.add("-Djava.security.properties==" + getIbmSecurityFileOverride());
        }
        
        command.add("-Dconfig.home=" + Constants.ECHOS_BASE_DIR_URL);
        
        // Add the debug information if necessary
        if (isDebug()) {
            Integer port = getDebugPort();
            command.add("-Xdebug");
            String doSuspend = "n";
            if (isSuspend()) {
                doSuspend = "y";
            }
            // Example: with debug port 8000 and suspend off, this adds
            // -Xrunjdwp:transport=dt_socket,server=y,suspend=n,address=8000. The child then
            // listens for a debugger without waiting for one to attach.
            command.add("-Xrunjdwp:transport=dt_socket,server=y,suspend=" + doSuspend + ",address=" + port);
        }

        if (Boolean.valueOf(System.getProperty("updateAgent", "false"))) {
            command.add("-DupdateAgent=true");
        }
        
        // Now the classpath information
        command.add("-cp");

        String extraClassPath = getExtraClassPath();
        if (extraClassPath == null) {
            extraClassPath = "";
        } else {
            // ensure that the extra classpath entries are terminated by the platform separator
            String delimiter = (isWindows() ? ";" : ":");
            extraClassPath = extraClassPath.trim();
            // Adding the separator lets the extra entries sit directly in front of the fixed
            // entries. For example, "lib/a.jar" on Linux becomes "lib/a.jar:" before
            // echos-launcher.jar.
            if (!extraClassPath.endsWith(delimiter)) {
                extraClassPath += delimiter;
            }
            extraClassPath.replace('\\', '/');
        }

        // Use the platform's classpath separator
        if (isWindows()) {
            // The relative entries resolve against the child's working directory. No directory is
            // set on the builder, so the child inherits this process's directory.
            command.add("\"" + extraClassPath + "echos-launcher.jar;echos-installer/*;echos-installer/jetty/*\"");
        } else {
            command.add(extraClassPath + "echos-launcher.jar:echos-installer/*:echos-installer/jetty/*");
        }
        command.add("com.melnenix.echos.launcher.JettyRunner");

        // Add the port as an argument
        command.add(getEchosPort().toString());

        jettyBuilder.command(command);

        // Returns at once, because the process is started and watched on its own thread.
        startProcess(jettyBuilder, spinner);

    }

    private String getIbmSecurityFileOverride() {
        // Relative path, so the file is written to echos-installer under the current working
        // directory. The absolute path is returned whether or not the write succeeded.
        File f = new File("echos-installer", "java.security");
        try {
            PrintWriter out = new PrintWriter(new FileWriter(f));
            out.println("security.provider.1=com.ibm.jsse2.IBMJSSEProvider2");
            out.println("security.provider.2=com.ibm.crypto.provider.IBMJCE");
            out.println("security.provider.3=com.ibm.security.cert.IBMCertPath");
            out.println("ssl.SocketFactory.provider=com.ibm.jsse2.SSLSocketFactoryImpl");
            out.println("ssl.ServerSocketFactory.provider=com.ibm.jsse2.SSLServerSocketFactoryImpl");

            out.flush();
            out.close();
        } catch (IOException e) {
            System.err.print("Error writing java.security [" + e.getMessage() + "]");
            if (isDebug()) {
                e.printStackTrace();
            }
        }
        return f.getAbsolutePath();
    }

    private void startProcess(final ProcessBuilder pb, final UrlSpinner spinner) {
        Runnable r = new Runnable() {
            @Override
            public void run() {

                Process p;
                try {
                    // A one-element array lets the anonymous ExternalCheck read a flag that this
                    // thread changes later, since captured locals must be effectively final.
                    final boolean[] isRunning = {true};
                    UrlSpinner.ExternalCheck ec = new UrlSpinner.ExternalCheck() {

                        @Override
                        public boolean doContinue() {
                            return isRunning[0];
                        }

                        @Override
                        public String getPrematureEndingMsg() {
                            return "EchOS has exited prematurely.  Please check the logs for details.";
                        }

                    };

                    // The check is installed on the spinner before the child process is started.
                    spinner.setExternalCheck(ec);
                    
                    // Merging stderr into stdout lets one reader drain both streams. The loop
                    // reads every line even when nothing is printed, so the child does not block
                    // on a full pipe.
                    pb.redirectErrorStream(true);
                    p = pb.start();
                    BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    String line = null;
                    while ((line = input.readLine()) != null) {
                        if (PRINT_SPAWNED_OUTPUT) {
                            System.out.println(line);
                        }
                    }

                    // Reached only after the child closes its output. An exit code of zero leaves
                    // the flag true; any other code sets it false, so doContinue reports the
                    // premature ending.
                    isRunning[0] = (p.waitFor() == 0);

                } catch (Exception e) {
                    // Thrown on the spawned thread, so it ends that thread and does not reach the
                    // caller of launchEchOS.
                    throw new RuntimeException("Error while reading from spawned EchOS process", e);
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    private void configureJettyEnvironment(ProcessBuilder pb) {
        Map<String, String> env = pb.environment();

        if (isDebug()) {
            // The JPDA variables accompany the -Xrunjdwp option. extraEnvironment is applied
            // afterwards, so its entries win on any duplicate key.
            env.put("JPDA_ADDRESS", getDebugPort().toString());
            env.put("JPDA_TRANSPORT", "dt_socket");
        }

        if (extraEnvironment != null) {
            env.putAll(extraEnvironment);
        }
    }
}
