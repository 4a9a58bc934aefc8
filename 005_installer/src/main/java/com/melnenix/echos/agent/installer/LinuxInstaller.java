/*
 * Installs the agent's startup script on Linux. installService fills the placeholders in
 * service.sh through Ant's Copy filter set and writes the result under the service name. When
 * running as root it writes to /etc/init.d and links it from /etc/rc3.d; otherwise it writes to
 * the installation directory. The script is then made executable. Root status comes from running
 * whoami, and getServiceScript repeats that check so that start and stop find the script where
 * install put it. Every shell command goes through runNativeCommand, which logs each output line
 * and throws the caller's message on a non-zero exit.
 */
package com.melnenix.echos.agent.installer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.types.FilterSet;

public class LinuxInstaller extends Installer {

    private static final File initd = new File("/etc/init.d");

    private static final File rc3d = new File("/etc/rc3.d");

    @Override
    public boolean installService() {

        // Each key is a token that the filter set replaces in service.sh: with Ant's default @
        // delimiters, @java_home@ becomes the absolute Java home path.
        Map<String, String> filterMap = new HashMap<String, String>();
        filterMap.put("java_home", getJavaHome().getAbsolutePath());
        filterMap.put("agent.service.name", getServiceName());

        try {
            // The two config locations reach the script as file: URLs, not plain paths; a
            // MalformedURLException is rethrown unchecked instead of turning into a false return.
            filterMap.put("log4j.conf.location", getLog4jConfigFile().toURI().toURL().toString());
            filterMap.put("echos.agent.conf.location", getEchosAgentPropsFile().toURI().toURL().toString());
        } catch (MalformedURLException e) {
            throw new RuntimeException("Invalid path.", e);
        }

        filterMap.put("echos.script.dir", getEchosScriptsDir().getAbsolutePath());

        filterMap.put("agent.installation.dir", getInstallDir().getAbsolutePath());

        filterMap.put("agent_user", config.getProperty("agent_user"));

        boolean isRoot = isRoot();
        // without root, the script goes to the installation directory instead of /etc/init.d
        File destinationLocation = isRoot ? initd : getInstallationDir();

        // Tells the script whether it was installed as a system service (1) or as a plain script
        // in the install directory (0).
        filterMap.put("agent.is.service", isRoot ? "1" : "0");

        File srcScript = new File(getEchosScriptsDir(), "service.sh");
        File destination = new File(destinationLocation, getServiceName());

        try {
            // If this fails, for example with no write access to /etc/init.d, the method returns
            // false before any link is touched.
            copyWithFilter(srcScript, destination, filterMap);
        } catch (Exception e) {
            log.severe("Could not copy script to " + destinationLocation.getAbsolutePath() + "." + (isRoot ? "  You need root privileges to install a service." : ""));
            e.printStackTrace();
            return false;
        }

        if (isRoot) {
            // Replace the symbolic links for startup and shutdown
            File oldLink = new File(rc3d, "K20" + getServiceName());
            oldLink.delete();
            oldLink = new File(rc3d, "S20" + getServiceName());
            oldLink.delete();

            try {
                // Both links point at the same init.d script; if ln fails, the copied script stays
                // in place and the method returns false.
                makeLink(new File(rc3d, "K20" + getServiceName()), new File(initd, getServiceName()));
                makeLink(new File(rc3d, "S20" + getServiceName()), new File(initd, getServiceName()));
            } catch (Exception e) {
                System.err.println("Could not create symlinks in [" + rc3d.getAbsolutePath() + "].  Do you have root permissions?");
                e.printStackTrace();
                return false;
            }
        }

        // Make everything executable
        try {
            if (isRoot) {
                makeExecutable(new File(rc3d, "K20" + getServiceName()));
                makeExecutable(new File(rc3d, "S20" + getServiceName()));
            }
            makeExecutable(new File(destinationLocation, getServiceName()));
        } catch (Exception e) {
            log.severe("Could not make script executable.  Do you have correct permissions?");
            e.printStackTrace();
            return false;
        }

        if (!isRoot) {
            log.info("Script to start echosagent copied to " + new File(destinationLocation, getServiceName()).getAbsolutePath());
        }

        return true;
    }

    /**
     * Uses the stop command of a script left by an earlier install; if no script exists it does
     * nothing, and a failed stop is only logged, so uninstall never fails here.
     */
    @Override
    public void tryServiceUninstall() throws IOException {
        // stops the agent that the service script of an earlier install started
        if (getServiceScript().exists()) {
            try {
                runNativeCommand(Arrays.asList(getServiceScript().getAbsolutePath(), "stop"), "Could not stop " + getServiceName() + ".");
            } catch (Exception e) {
                logExceptionQuietly("Could not stop " + getServiceName() + ".", e);
            }
        }
    }

    /**
     * Throws with the given message when the script exits non-zero.
     */
    protected void startService() throws Exception {
        runNativeCommand(Arrays.asList(getServiceScript().getAbsolutePath(), "start"), "Could not start " + getServiceName() + ".");
    }

    private File getServiceScript() {
        return new File(isRoot() ? initd : getInstallationDir(), getServiceName());
    }

    /**
     * ln -s takes the target first and the link path second, so for example ln -s /etc/init.d/svc
     * /etc/rc3.d/S20svc.
     */
    private void makeLink(File link, File target) throws Exception {
        List<String> args = new ArrayList<String>();
        args.add("ln");
        args.add("-s");
        args.add(target.getAbsolutePath());
        args.add(link.getAbsolutePath());

        runNativeCommand(args, "Could not make symbolic link from [" + link.getAbsolutePath() + "] to [" + target.getAbsolutePath() + "]");
    }

    private void makeExecutable(File f) throws Exception {
        f.setExecutable(true);
    }

    /**
     * Builds chown [-R] user path; for usr "agent" with recursive true, this runs chown -R agent
     * followed by the absolute path.
     */
    protected void changeOwner(File f, String usr, boolean recursive) throws Exception {

        List<String> args = new ArrayList<String>();
        args.add("chown");

        if (recursive) {
            args.add("-R");
        }

        args.add(usr);
        args.add(f.getAbsolutePath());

        runNativeCommand(args, "Could not change owner of [" + f.getAbsolutePath() + "].  Do you have root permissions?");
    }

    /**
     * Any failure to run whoami, including a non-zero exit, gives false, so doubtful cases count
     * as non-root.
     */
    private boolean isRoot() {
        // Runs whoami and checks whether the current user is root
        CommandOutputProcessor p = new CommandOutputProcessor() {

            boolean result = false;

            // didRead marks that the first line has been taken as the user name; didShowError
            // keeps the warning to one per run.
            boolean didRead = false;

            boolean didShowError = false;

            @Override
            public void processOutput(String output) {

                if (didRead) {
                    // any further non-empty output is unexpected
                    if (!"".equals(output.trim())) {
                        // A later unexpected line overrides a first line of root, so mixed output
                        // counts as non-root.
                        result = false;
                        if (!didShowError) {
                            log
                                    .warning("Unexpected output from whoami command.  Unable to determine if I am root.  Defaulting to non-root.");
                            didShowError = true;
                        }
                    }
                    return;
                }

                // the first line of whoami output is the user name
                result = "root".equals(output.trim());
                didRead = true;
            }

            @Override
            public Object getResult() {

                return result;
            }
        };

        List<String> cmd = new ArrayList<String>();
        cmd.add("whoami");

        try {
            runNativeCommand(cmd, "Unexpected error while running whoami.  Defaulting to non-root.", p);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // getResult boxes the boolean field, so this cast only unboxes it.
        return (Boolean) p.getResult();
    }

    private void runNativeCommand(List<String> args, String msgOnError) throws Exception {
        this.runNativeCommand(args, msgOnError, null);
    }

    /**
     * Stderr is merged into stdout so that error text is both logged and passed to the processor.
     * Output is read to the end before waitFor, so the child never stalls on a full pipe.
     */
    private void runNativeCommand(List<String> args, String msgOnError, CommandOutputProcessor processor) throws Exception {
        ProcessBuilder pb = new ProcessBuilder();

        pb.command(args);
        pb.redirectErrorStream(true);

        Process p = null;
        BufferedReader input = null;

        // Used as the log prefix, as in "[whoami] root"; args must not be empty.
        String baseCmd = args.get(0);

        try {
            p = pb.start();
            input = new BufferedReader(new InputStreamReader(p.getInputStream()));

            String line = null;

            while ((line = input.readLine()) != null) {
                log.info("[" + baseCmd + "] " + line);
                if (processor != null) {
                    processor.processOutput(line);
                }
            }

            if (p.waitFor() != 0) {
                // a non-zero exit status means the command failed
                throw new Exception(msgOnError);
            }
        } finally {
            if (input != null) {
                input.close();
            }
        }
    }

    /**
     * Uses Ant's Copy task outside any build: the task needs a Project set before execute, and the
     * filter set it creates swaps each token while copying.
     */
    private void copyWithFilter(File input, File output, Map<String, String> replacements)
            throws Exception {
        // we're not invoking ant, but we are borrowing its copy task

        Project project = new Project();
        Copy copyTask = new Copy();
        copyTask.setProject(project);
        copyTask.setFile(input);
        copyTask.setTofile(output);
        FilterSet filterSet = copyTask.createFilterSet();

        for (Map.Entry<String, String> e : replacements.entrySet()) {
            filterSet.addFilter(e.getKey(), e.getValue());
        }

        copyTask.execute();
    }

    /**
     * processOutput gets each output line in order while the command runs; getResult is read only
     * after runNativeCommand returns.
     */
    private interface CommandOutputProcessor {

        void processOutput(String output);

        Object getResult();
    }
}
