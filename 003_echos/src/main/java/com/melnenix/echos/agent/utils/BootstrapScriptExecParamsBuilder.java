/*
 * Builds the process parameters for running an Ant bootstrap script in a separate JVM and,
 * optionally, a sudo askpass helper and a replayable debug script. Callers set properties through
 * the setters, then call build(), which validates the required paths, assembles the java command
 * line and environment, and copies everything into a new ProcessExecParams. The command array and
 * environment are held in fields because the askpass and debug-file steps that run after them read
 * or extend the same values. The askpass command starts a second JVM that runs
 * SecureFieldDecryptor against the installation properties file in the working directory.
 */
package com.melnenix.echos.agent.utils;

import com.melnenix.echos.agent.utils.process.ProcessExecParams;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.exec.OS;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Support for building {@link ProcessExecParams} from the parameters required
 * for executing bootstrap script.
 * 
 */
public class BootstrapScriptExecParamsBuilder {
    private static final Logger logger =
            LoggerFactory.getLogger(BootstrapScriptExecParamsBuilder.class);

    /**
     * Name of the askpass script written into the working directory, used both by the real helper
     * and by the lines of the Unix debug script.
     */
    public static final String SUDO_ASKPASS_SCRIPT_NAME = "askpass.sh";

    private String commandKey;
    private String commandType;
    private File workDirFile;
    private File stderrFile;
    private File stdoutFile;
    private File cancelRequestFile;
    private File exitCodeFile;
    
    /**
     * Optional settings; antScriptFile, javaHome and antHome stay null until set, and build()
     * rejects them if still null.
     */
    private File antScriptFile = null;
    private String javaHome = null;
    private String antHome = null;
    private String jvmOpts = null;
    private boolean debug = false;
    private boolean createDebugCmdFile = true;
    /**
     * Defaults to an empty array, which makes buildExecCmd leave out the -lib option; the setter
     * refuses null so this field is never null.
     */
    private File[] extraBootstrapClasspath = new File[0];

    /**
     * Filled by build() and read afterwards by createDebugFile, so the debug script repeats
     * exactly the command that was built.
     */
    private String [] execCmdArray;

    /**
     * Filled by build(); createAndEnableAskpassScript later adds SUDO_ASKPASS and SUDO_AS_USER to
     * this same map.
     */
    private Map<String, String> execEnv;
    
    /**
     * Runnables collected by addPostExecutionTask and handed as one list to the built parameters.
     */
    private List<Runnable> postExecutionTasks = new ArrayList<Runnable>();

    private String agentLibDir;
    /**
     * Resolved relative to workDirFile when the askpass command is built.
     */
    private String installationPropertyFileName = "installation.properties";

    private boolean doCreateAskpassScript = false;
    private String adminUser = null;

    public ProcessExecParams build() {
        // Runs first so missing or nonexistent paths fail with IllegalArgumentException before any
        // file is written.
        checkProperties();

        // build exec cmd array
        execCmdArray = buildExecCmd();

        // env array
        execEnv = buildExecCmdEnv();
        
        ProcessExecParams params = new ProcessExecParams();
        params.setCommandKey(commandKey);
        params.setCommandType(commandType);
        params.setCmdDirFile(workDirFile);
        params.setStderrFile(stderrFile);
        params.setStdoutFile(stdoutFile);
        params.setCancelRequestFlagFile(cancelRequestFile);
        params.setExitCodeFile(exitCodeFile);
        params.setExecCmdArray(execCmdArray);
        params.setExecEnv(execEnv);
        params.setPostExecutionTasks(postExecutionTasks);
        
        // Must come after buildExecCmdEnv, because it writes into execEnv and would fail on a null
        // map.
        if (doCreateAskpassScript) {
            createAndEnableAskpassScript();
        }
        
        // Runs last so the exported environment in the debug script already includes the askpass
        // variables added just above.
        if ( createDebugCmdFile ) {
            createDebugFile();
        }
        return params;
    }
    
    /**
     * Writes debug.bat or debug.sh into the working directory with the environment and command
     * line of this build; a write failure is only logged and the File is still returned.
     */
    private File createDebugFile() {
        
        if (OS.isFamilyWindows()) {
            File cmdDebugFile = new File(workDirFile, "debug.bat");
            List<String> lines = new ArrayList<String>();
            lines.add("setlocal");
            // Clears JAVA_HOME and ANT_HOME inside the setlocal block so only the variables from
            // execEnv apply when the batch file is run.
            lines.add("set JAVA_HOME=");
            lines.add("set ANT_HOME=");
            
            for (String line : ProcessExecParams.buildEnvp(execEnv)) {
                lines.add("SET " + line);
            }
            
            lines.add( StringUtils.join( execCmdArray, " ") );
            lines.add("endlocal");
            try {
                FileUtils.writeLines(cmdDebugFile, "UTF-8", lines);
            }
            catch (IOException e) {
                logger.error("Failed to save " + cmdDebugFile.getAbsolutePath() + ": ", e);
            }
            return cmdDebugFile;
        }
        else {
            List<String> lines = new ArrayList<String>();
            
            for (String line : ProcessExecParams.buildEnvp(execEnv)) {
                lines.add("export " + line);
            }
            
            // The Unix script recreates the askpass helper itself, runs the command, then deletes
            // the helper with rm -f.
            String askpassFilePath = new File(workDirFile, SUDO_ASKPASS_SCRIPT_NAME).getAbsolutePath();
            if (doCreateAskpassScript) {
                String askpass = buildAskpassScriptCommand();
                if (askpass != null) {
                    // The #! characters are backslash-escaped so the shell running the debug
                    // script echoes them literally into the helper's first line.
                    String shell = "\\#\\!" + getShell();
                    lines.add("echo " + shell + " > " + askpassFilePath);
                    lines.add("echo " + askpass + " >> " + askpassFilePath);
                    lines.add("chmod +x " + askpassFilePath);
                }
            }
            
            lines.add( StringUtils.join( execCmdArray, " ") );
            
            if (doCreateAskpassScript) {
                lines.add("rm -f " + askpassFilePath);
            }
            
            File cmdDebugFile = new File(workDirFile, "debug.sh");
            try {
                FileUtils.writeLines(cmdDebugFile, "UTF-8", lines);
            }
            catch (IOException e) {
                logger.error("Failed to save " + cmdDebugFile.getAbsolutePath() + ": ", e);
            }
            return cmdDebugFile;
        }

        
    }

    /**
     * Returns a new, empty, mutable map; all entries come later from createAndEnableAskpassScript.
     */
    private Map<String, String> buildExecCmdEnv() {
        Map<String, String> env = new HashMap<String, String>();
        return env;
    }

    /**
     * Writes a two-line script, a shebang for the first shell found and the decryption command,
     * then marks it executable; write and chmod failures are only logged, and the environment
     * variables are set either way.
     */
    private void createAndEnableAskpassScript() {
        List<String> script = new ArrayList<String>();
        script.add("#!" + getShell());
        script.add(buildAskpassScriptCommand());
                
        File askpassFile = new File(workDirFile, SUDO_ASKPASS_SCRIPT_NAME);
        try {
            FileUtils.writeLines(askpassFile, "UTF-8", script);
        } catch (IOException e) {
            logger.error("Failed to save " + askpassFile.getAbsolutePath() + ": ", e);
        }
        
        if (!askpassFile.canExecute()) {
            if (!askpassFile.setExecutable(true)) {
                logger.error("Failed to set execute bit for " + askpassFile.getAbsolutePath());
            }
        }
        
        execEnv.put("SUDO_ASKPASS", askpassFile.getAbsolutePath());
        if (adminUser != null) {
            execEnv.put("SUDO_AS_USER", adminUser);
        }
    }

    /**
     * Returns the java command line that prints the decrypted installation password; agentLibDir
     * must be set and both it and its parent must be listable directories.
     */
    private String buildAskpassScriptCommand() {
        File agentLibDirectory = new File(agentLibDir);
        
        File agentDirectory = new File(agentLibDirectory.getParent());

        FileFilter jarFilter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().toLowerCase().endsWith(".jar");
            }
        };
 
        List<File> allJars = new ArrayList<File>();
        // Jars from the agent directory come before those from its lib directory, so that order
        // carries into the classpath.
        allJars.addAll( Arrays.asList(agentDirectory.listFiles(jarFilter)) );
        allJars.addAll( Arrays.asList(agentLibDirectory.listFiles(jarFilter)));

        StringBuilder classpath = new StringBuilder(" -classpath ");
        
        for (File f : allJars) {
            // Each path is quoted and followed by a colon, e.g. a.jar and lib/b.jar give
            // -classpath "/agent/a.jar":"/agent/lib/b.jar": once the trailing colon is cut.
            classpath.append('"').append(f.getAbsolutePath()).append("\":");
        }
        // TODO make configurable (or could every platform but 
        // windows use a ":" for the path seperator?)
        if (classpath.lastIndexOf(":") == classpath.length() - 1) {
            classpath.setLength(classpath.length() - 1);
        }

        File propertyFile = new File(workDirFile, installationPropertyFileName);
        
        return javaHome + "/bin/java " 
            + classpath.toString()
            + " "
            + SecureFieldDecryptor.class.getCanonicalName() 
            + " \"" + propertyFile.getAbsolutePath() + "\" "
            + "echos.installation.root.user.encrypted.password";
    }

    /**
     * Joins the canonical paths of extraBootstrapClasspath with the platform path separator, e.g.
     * /x/a.jar and /y/b.jar give /x/a.jar:/y/b.jar on Unix; the caller only invokes it for a
     * non-empty array.
     */
    private String buildAntLib() {
        StringBuilder sb = new StringBuilder();
        
        for (int i = 0; ;i++) {
            File f = extraBootstrapClasspath[i];
            try {
                sb.append(f.getCanonicalPath());
            } catch (IOException e) {
                throw new RuntimeException("Could not get cannonical path for file [" 
                        + f.getAbsolutePath() + "]", e);
            }
            // The separator is appended only between entries, so the result has none at either
            // end.
            if (i >= extraBootstrapClasspath.length-1) {
                break; 
            }
            sb.append(File.pathSeparatorChar);
        }
        
        return sb.toString();
    }

    /**
     * Assembles the launcher command, e.g. javaHome /jdk, antHome /ant, target deploy with debug
     * gives /jdk/bin/java, JVM options, -classpath /ant/lib/ant-launcher.jar, the -D properties,
     * org.apache.tools.ant.launch.Launcher, -f script path, -debug, deploy.
     */
    private String[] buildExecCmd() {
        List<String> cmdArray = new ArrayList<String>();
        String javaFileName = null;
        if (OS.isFamilyWindows()) {
            javaFileName = "java.exe";
        } else {
            javaFileName = "java";
        }

        String javaExe = javaHome + "/bin/" + javaFileName;

        // cmd line args to be passed to Ant the Launcher main class
        String antArgs = String.valueOf(commandType);
        if (debug) {
            antArgs = "-debug " + antArgs;
        }

        cmdArray.add(javaExe);

        if (jvmOpts != null) {
            // jvmOpts is split on whitespace, so one option cannot contain spaces.
            cmdArray.addAll(Arrays.asList(StringUtils.split(jvmOpts)));
        }


        // classpath of Ant lib that launches the build         
        cmdArray.add("-classpath");
        cmdArray.add(antHome + "/lib/ant-launcher.jar");

        cmdArray.add("-Dant.home=" + antHome);
        cmdArray.add("-Dechos.agent.taskkey=" + commandKey);
        cmdArray.add("-Dechos.agent.cmdkey=" + commandType);
        cmdArray.add("-Dproperties.location=" + workDirFile.getAbsolutePath());
        cmdArray.add("org.apache.tools.ant.launch.Launcher");       
        // Options placed after the Launcher class name are read by the Ant launcher, not by the
        // JVM.
        if ((extraBootstrapClasspath != null) && (extraBootstrapClasspath.length > 0)) {
            cmdArray.add("-lib");
            cmdArray.add(buildAntLib());
        }
        cmdArray.add("-f");
        cmdArray.add(antScriptFile.getAbsolutePath());
        // Splitting antArgs turns the debug prefix and target into separate arguments.
        cmdArray.addAll(Arrays.asList(StringUtils.split(antArgs)));

        return (String[]) cmdArray.toArray(new String[cmdArray.size()]);
    }

    private void assertFileExists(File file, String msg) {
        if (!file.exists()) {
            throw new IllegalArgumentException(msg + "(" + "File " + file.getAbsolutePath()
                    + " doesn't exist." + ")");
        }
    }

    /**
     * Null checks come before the existence checks because new File(null) throws a
     * NullPointerException instead of the intended message.
     */
    private void checkProperties() {
        if (antScriptFile == null) {
            throw new IllegalArgumentException("value for bootstrap script file is not provided");
        }

        if (javaHome == null) {
            throw new IllegalArgumentException("value for java.home is not provided");
        }

        if (antHome == null) {
            throw new IllegalArgumentException("value for ant.home is not provided");
        }

        assertFileExists(antScriptFile, "bootstrap script");
        assertFileExists(new File(javaHome), "java home");
        assertFileExists(new File(antHome), "ant home");
    }

    /**
     * Ant command key.
     * 
     * @return
     */
    public String getCommandKey() {
        return commandKey;
    }

    public void setCommandKey(String commandKey) {
        this.commandKey = commandKey;
    }

    /**
     * Ant target.
     * 
     * @return
     */
    public String getCommandType() {
        return commandType;
    }

    public void setCommandType(String commandType) {
        this.commandType = commandType;
    }

    /**
     * Working directory for running bootstrap script.
     * 
     * @return
     */
    public File getWorkDirFile() {
        return workDirFile;
    }

    public void setWorkDirFile(File workDirFile) {
        this.workDirFile = workDirFile;
    }

    /**
     * File to redirect stderr from the bootstrap script.
     * 
     * @return
     */
    public File getStderrFile() {
        return stderrFile;
    }

    public void setStderrFile(File stderrFile) {
        this.stderrFile = stderrFile;
    }

    /**
     * File to redirect stdout from the bootstrap script.
     * 
     * @return
     */
    public File getStdoutFile() {
        return stdoutFile;
    }

    public void setStdoutFile(File stdoutFile) {
        this.stdoutFile = stdoutFile;
    }

    /**
     * File to monitor for cancel request
     * 
     * @return
     */
    public File getCancelRequestFile() {
        return cancelRequestFile;
    }

    public void setCancelRequestFile(File cancelRequestFile) {
        this.cancelRequestFile = cancelRequestFile;
    }

    /**
     * File to write exitCode of bootstrap command.
     * 
     * @return
     */
    public File getExitCodeFile() {
        return exitCodeFile;
    }

    public void setExitCodeFile(File exitCodeFile) {
        this.exitCodeFile = exitCodeFile;
    }

    /**
     * File containing ant script.
     * 
     * @return
     */
    public File getAntScriptFile() {
        return antScriptFile;
    }

    public void setAntScriptFile(File antScriptFile) {
        this.antScriptFile = antScriptFile;
    }

    /**
     * Java home directory.
     * 
     * @return
     */
    public String getJavaHome() {
        return javaHome;
    }

    public void setJavaHome(String javaHome) {
        this.javaHome = javaHome;
    }

    /**
     * Ant home directory.
     * 
     * @return
     */
    public String getAntHome() {
        return antHome;
    }

    public void setAntHome(String antHome) {
        this.antHome = antHome;
    }

    /**
     * Additional VM options.
     * 
     * @return
     */
    public String getJvmOpts() {
        return jvmOpts;
    }

    public void setJvmOpts(String jvmOpts) {
        this.jvmOpts = jvmOpts;
    }

    /**
     * Launches bootstrap script with debugging option.
     * 
     * @return
     */
    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isCreateDebugCmdFile() {
        return createDebugCmdFile;
    }
    
    public void setAgentLibDir(String agentLibDir) {
        this.agentLibDir = agentLibDir;
    }

    public void setCreateDebugCmdFile(boolean createDebugCmdFile) {
        this.createDebugCmdFile = createDebugCmdFile;
    }
    
    public void addPostExecutionTask(Runnable r ) {
        postExecutionTasks.add(r);
    }

    public void setInstallationPropertyFile(String installPropertiesFilename) {
        this.installationPropertyFileName = installPropertiesFilename;
    }
    
    /**
     * Tries each shell in both locations before moving to the next shell, e.g. /usr/bin/sh is
     * chosen over /bin/bash; throws if none of the ten paths exists.
     */
    private static String getShell() {
        String locations[] = new String[] {"/bin", "/usr/bin"};
        String shells[] = new String[] {"sh", "bash", "ksh", "csh", "tcsh" };
        for (String s : shells) {
            for (String l : locations) {
                String selected = l + "/" + s;
                if (new File(selected).exists()) {
                    return selected;
                }
            }
        }
        throw new RuntimeException("No known command shell found!");
    }

    /**
     * Refuses Windows, so the Windows branch of createDebugFile never sees askpass enabled.
     */
    public void setDoCreateAskpassScript() {
        if (OS.isFamilyWindows() || OS.isFamilyWin9x()) {
            throw new RuntimeException(
                    "Attempted to enable SUDO_ASKPASS on Windows!");
        }
        this.doCreateAskpassScript = true;
    }

    public void setAdministrativeUser(String value) {
        adminUser = value;
    }

    /**
     * Null is rejected; an empty array is allowed and turns off the -lib option.
     */
    public void setExtraBootstrapClasspath(File[] extraClasspath) {
        if (extraClasspath != null) {
            this.extraBootstrapClasspath = extraClasspath;
        } else {
            throw new IllegalArgumentException("extra classpath must not be null");
        }
    }
}
