/*
 * Installs a bundled Tomcat into the EchOS base directory and starts the EchOS installer web
 * application on it through the Catalina scripts. Before launching, prelaunch deletes the
 * extracted Tomcat and other base-directory content while keeping the repository folders, unless a
 * system property says to skip this. launchEchOS copies the installer WAR into webapps and writes
 * conf/server.xml from a classpath template with the repository path and port filled in. It then
 * prepares the script environment and starts catalina on a background thread. That thread drains
 * the script output and gives the supplied UrlSpinner an external check that turns false when the
 * script exits with a nonzero code.
 */
package com.melnenix.echos.launcher;

import com.melnenix.echos.common.IOUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Attempts to start EchOS on Tomcat.
 */
public class TomcatLauncher extends AbstractLauncher {
    /** The name of the tomcat zip file in the EchOS jar file. */
    public static final String TOMCAT_JAR_NAME = "apache-tomcat.zip";
    /** The name of the directory into which the tomcat zip file is extracted. */
    public static final String TOMCAT_DIR_NAME = "tomcat";
    /** The name of the tomcat webapps directory. */
    public static final String TOMCAT_WEBAPPS_DIR_NAME = "webapps";
    /** The name of the tomcat bin directory. */
    public static final String TOMCAT_BIN_DIR_NAME = "bin";
    /** The name of the tomcat conf directory. */
    public static final String TOMCAT_CONF_DIR_NAME = "conf";
    /** The name of the tomcat server.xml. */
    public static final String TOMCAT_SERVER_XML = "server.xml";
    /** The names of the environment variables for configuring tomcat. */
    public static final String TOMCAT_CATALINA_HOME = "CATALINA_HOME", TOMCAT_CATALINA_OPTS = "CATALINA_OPTS",
        TOMCAT_TITLE = "TITLE";

    /**
     * When this system property is "true" (in any case), prelaunch deletes nothing.
     */
    private static final String SKIP_CLEANUP = "echos.launcher.skip.cleanup";


    /**
     * Read once at class load; when true, lines from the Catalina script are echoed to System.out.
     */
    private static boolean PRINT_SPAWNED_OUTPUT = Boolean.valueOf(System.getProperty(
            "print.spawned.output", "false"));
    
    @Override
    protected boolean needsInstall() {
        // The || short-circuits, so getTomcatDir, which needs exactly one entry inside the tomcat
        // directory, is only reached once that directory exists.
        return !new File(Constants.ECHOS_BASE_DIR, TOMCAT_DIR_NAME).exists()
               || !new File(getTomcatDir(TOMCAT_WEBAPPS_DIR_NAME), "echos-installer.war").exists();
    }

    @Override
    protected void prelaunch() {
        Boolean skipCleanup = Boolean.valueOf(System.getProperty(SKIP_CLEANUP, "false"));
        if (skipCleanup) {
            return;
        }

        // delete the old contents and restore
        IOUtil.delete(new File(Constants.ECHOS_BASE_DIR, TOMCAT_DIR_NAME));

        // Selects every plain file and every directory except those named EchosRepository and
        // Packages, so the stored repository survives the cleanup.
        File[]  otherFiles = Constants.ECHOS_BASE_DIR.listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                
                if(!f.isDirectory()){
                    return true;
                }else if(f.isDirectory() && !"EchosRepository".equals(f.getName()) && !"Packages".equals(f.getName())){
                    return true;
                }else{
                    return false;
                }
            }
        });
        
        // listFiles returns null when the base directory is missing or unreadable, and in that
        // case nothing more is deleted.
        if(otherFiles != null){
            for(File f: otherFiles){
                IOUtil.delete(f);
            }
        }
    }

    @Override
    protected void unzipContainer() throws IOException {
        unzipContainer(TOMCAT_JAR_NAME, TOMCAT_DIR_NAME);
    }

    @Override
    protected void launchEchOS(UrlSpinner spinner) throws IOException {
        // copy the EchOS war file into Tomcat
        IOUtil.copyFile(new File(Constants.ECHOS_BASE_DIR, "echos-installer.war"), new File(
            getTomcatDir(TOMCAT_WEBAPPS_DIR_NAME), "echos-installer.war"));

        configureServerXml();

        ProcessBuilder tomcatBuilder = new ProcessBuilder();
        configureTomcatEnvironment(tomcatBuilder);

        List<String> command = new ArrayList<String>();

        File tomcatBinDir = getTomcatDir(TOMCAT_BIN_DIR_NAME);
        // Windows uses "run" in the current console, or "jpda start" when debugging; other systems
        // use "start", or "jpda start" when debugging.
        if (isWindows()) {
            command.add(tomcatBinDir.getAbsolutePath() + "/catalina.bat");
            if (isDebug()) {
                command.add("jpda");
                command.add("start");
            }else{
                command.add("run");
            }
        } else {
            command.add(tomcatBinDir.getAbsolutePath() + "/catalina.sh");
            if (isDebug()) {
                command.add("jpda");
            }
            command.add("start");
            // Scripts in bin get the executable bit before the command is started.
            makeScriptsExecutable(tomcatBinDir);
        }

        tomcatBuilder.command(command);
        startProcess(tomcatBuilder, spinner);
    }

    private void startProcess(final ProcessBuilder pb, final UrlSpinner spinner) {
        Runnable r = new Runnable() {
            public void run() {
                try {
                    // A one-element array lets the anonymous ExternalCheck read a value that this
                    // thread updates later.
                    final boolean[] isRunning = {true};

                    UrlSpinner.ExternalCheck ec = new UrlSpinner.ExternalCheck() {
                        public boolean doContinue() {
                            return isRunning[0];
                        }
                        public String getPrematureEndingMsg() {
                            return "EchOS has exited prematurely.  Please check the logs for details.";
                        }
                    };
                    // The spinner polls this check, which returns true until the script exits with
                    // a nonzero code.
                    spinner.setExternalCheck(ec);
                    
                    pb.redirectErrorStream(true);
                    Process p = pb.start();

                    BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));

                    String line = null;
                    // The output is read to its end even when it is not printed, so the script
                    // cannot block on a full pipe.
                    while ((line = input.readLine()) != null) {
                        if (PRINT_SPAWNED_OUTPUT) {
                            System.out.println(line);
                        }
                    }

                    // A zero exit keeps the check true, so the spinner keeps waiting for the URL;
                    // any other exit ends the spin with the premature-ending message.
                    isRunning[0] = p.waitFor() == 0;
                } catch (IOException ioe) {
                    throw new RuntimeException("Error while reading from spawned EchOS process", ioe);
                } catch (InterruptedException ie) {
                    throw new RuntimeException("Error while reading from spawned EchOS process", ie);
                }

            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    private static File getTomcatBaseDir() {
        File apacheDir = new File(Constants.ECHOS_BASE_DIR, TOMCAT_DIR_NAME);
        File[] apacheDirContents = apacheDir.listFiles();
        // The tomcat directory must hold exactly one entry, files included; zero or several raise
        // a RuntimeException.
        if (apacheDirContents.length == 1) {
            apacheDir = apacheDirContents[0].getAbsoluteFile();
        } else {
            throw new RuntimeException("Too many or no dirs!!!!");
        }

        return apacheDir;
    }

    private static File getTomcatDir(String dir) {
        return new File(getTomcatBaseDir(), dir);
    }

    private void configureServerXml() throws IOException {
        InputStreamReader serverIn = null;
        StringBuilder sb = new StringBuilder();
        try {

            serverIn = new InputStreamReader(getClass().getResourceAsStream("/tomcatConf/server.xml"));

            char[] buff = new char[1024];
            int read = -1;

            // read returns -1 at end of stream, which ends the loop.
            while ((read = serverIn.read(buff)) > 0) {
                sb.append(buff, 0, read);
            }

        } finally {
            if (serverIn != null) {
                serverIn.close();
            }
        }

        String serverXml = sb.toString();
        // Backslashes become forward slashes because replaceAll treats backslashes in the
        // replacement as escapes; for example, C:\e\EchosRepository\Packages is written as
        // C:/e/EchosRepository/Packages.
        serverXml = serverXml.replaceAll("\\$\\{echos.server.repositoryLocation\\}", new File(
            Constants.ECHOS_REPOSITORY, "Packages").getAbsolutePath().replace('\\', '/'));
        serverXml = serverXml.replaceAll("\\$\\{echos.port\\}", getEchosPort().toString());

        File targetTomcatServerXml = new File(getTomcatDir(TOMCAT_CONF_DIR_NAME), TOMCAT_SERVER_XML);
        // Overwrites conf/server.xml on each launch, using the platform default charset.
        PrintWriter out = new PrintWriter(new FileOutputStream(targetTomcatServerXml));
        out.write(serverXml.toCharArray());
        out.flush();
        out.close();
    }

    private String getCatalinaOpts() {
        String loggingConfigOpt = "";
        try {
            File loggingConfig = new File(Constants.ECHOS_BASE_DIR, "log4j.properties");
            loggingConfigOpt = "-Dlog4j.configuration=" + loggingConfig.toURI().toURL().toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        String otherOpts = System.getenv().get(TOMCAT_CATALINA_OPTS);
        otherOpts = (otherOpts == null ? "" : otherOpts);

        // Example: with CATALINA_OPTS unset the result is
        // "-Dlog4j.configuration=file:/.../log4j.properties " with a trailing space; if the URL
        // conversion fails, the inherited options follow a leading space.
        return loggingConfigOpt + " " + otherOpts;
    }

    private void configureTomcatEnvironment(ProcessBuilder pb) {
        Map<String, String> env = pb.environment();
        env.put(TOMCAT_CATALINA_HOME, getTomcatBaseDir().getAbsolutePath());
        env.put(TOMCAT_CATALINA_OPTS, getCatalinaOpts());
        env.put(TOMCAT_TITLE, "EchOS Installer");
        // JAVA_OPTS is replaced outright rather than appended to any inherited value.
        env.put("JAVA_OPTS", "-Dconfig.home=" + Constants.ECHOS_BASE_DIR_URL);

        if (isDebug()) {
            env.put("JPDA_ADDRESS", getDebugPort().toString());
            env.put("JPDA_TRANSPORT", "dt_socket");
        }
        
        // Applied after the defaults above, so extra entries override CATALINA_HOME,
        // CATALINA_OPTS, TITLE and JAVA_OPTS.
        if(extraEnvironment != null){
            env.putAll(extraEnvironment);
        }
        
        // Whenever JRE_HOME is present, whether inherited or added, JAVA_HOME is removed so that
        // only JRE_HOME reaches the scripts.
        if(env.containsKey("JRE_HOME")){
            env.remove("JAVA_HOME");
        }
    }
    
    @Override
    protected String getJavaHomePropName() {
        return "JRE_HOME";
    }

    private static void makeScriptsExecutable(File baseDir) {
        if (!isWindows()) {
            File[] scripts = baseDir.listFiles(new FileFilter() {
                public boolean accept(File file) {
                    // Only .sh files directly inside bin are touched, and a failure to set the bit
                    // is reported without stopping the launch.
                    return !file.isDirectory() && file.getName().endsWith(".sh");
                }
            });

            for (File script : scripts) {
                if (!script.setExecutable(true)) {
                    System.out.println("Could not set executable bit for [" + script.getAbsolutePath() + "]");
                }
            }
        }
    }
}
