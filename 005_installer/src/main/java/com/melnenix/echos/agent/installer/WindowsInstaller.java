/*
 * Registers the agent as a Windows service by building a prunsrv command line. That command holds
 * the prunsrv.exe for the JVM's architecture, a jvm.dll found under the Java home, the class path
 * and JVM system properties. tryServiceUninstall finds sc.exe under the system root, runs stop and
 * then delete, and polls query for up to 20 seconds until the service is reported missing.
 * Commands run through ProcessRunner, which reads all output, prints it unless quiet, and counts
 * exit status 0 as success. When several jvm.dll files exist, a comparator ranks them by the name
 * of their parent directory.
 */
package com.melnenix.echos.agent.installer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WindowsInstaller extends Installer {

    @Override
    public boolean installService() throws IOException {
        List<String> prunsrvCmd = new ArrayList<String>();

        // //IS//ServiceName creates a service
        prunsrvCmd.add(getPrunsrv().getAbsolutePath());
        prunsrvCmd.add("//IS//" + getServiceName());
        // display name
        prunsrvCmd.add("--DisplayName=EchOS Agent [" + getServiceName() + "]");
        // automatically start on boot
        prunsrvCmd.add("--Startup=auto");
        // description
        prunsrvCmd.add("--Description=EchOS agent used to control Melnenix applications.");
        // log path
        prunsrvCmd.add("--LogPath=" + getLogDir().getAbsolutePath() + "");
        // log output
        prunsrvCmd.add("--StdOutput=auto");
        // log error
        prunsrvCmd.add("--StdError=auto");
        // pid file
        prunsrvCmd.add("--PidFile=echosagent.pid");
        // start in jvm
        prunsrvCmd.add("--StartMode=jvm");
        // stop in jvm
        prunsrvCmd.add("--StopMode=jvm");
        // working directory
        prunsrvCmd.add("--StartPath=" + getInstallDir().getAbsolutePath());
        // java_home
        prunsrvCmd.add("--JavaHome=" + getJavaHome().getAbsolutePath() + "");
        // jvm.dll location
        prunsrvCmd.add("--Jvm=" + getJvmDll().getAbsolutePath());
        // start and stop class
        prunsrvCmd.add("--StartClass=com.melnenix.echos.agent.server.ServerRunner");
        // The same class is used for start and stop; only the start and stop params passed to it
        // differ.
        prunsrvCmd.add("--StopClass=com.melnenix.echos.agent.server.ServerRunner");
        // service start arg
        prunsrvCmd.add("--StartParams=start");
        // service stop arg
        prunsrvCmd.add("--StopParams=stop");
        // class path
        prunsrvCmd.add("--Classpath=" + getClassPathAsString() + "");
        // initial heap size
        prunsrvCmd.add("--JvmMs=128");
        // maximum heap size
        prunsrvCmd.add("--JvmMx=256");

        // Each ++JvmOptions argument carries one -D property: the log4j and agent configs as file:
        // URLs, the scripts directory as a plain path, all resolved under the install directory's
        // conf folder.
        prunsrvCmd.add("++JvmOptions=-Dlog4j.configuration="
                + getInstallRelativeFile("conf", "log4j.properties").toURI().toURL());
        prunsrvCmd.add("++JvmOptions=-Dechos.scripts.dir="
                + getInstallRelativeFile("conf", "scripts").getAbsolutePath());
        prunsrvCmd.add("++JvmOptions=-Dechosagent.configuration="
                + getInstallRelativeFile("conf", "echos-agent.properties").toURI().toURL());

        // In debug mode, echoes the whole command joined by spaces, with a trailing space.
        if (isDebug()) {
            StringBuilder sb = new StringBuilder();
            for (String s : prunsrvCmd) {
                sb.append(s).append(" ");
            }
            System.out.println(sb.toString());
        }

        ProcessBuilder pb = new ProcessBuilder();
        pb.command(prunsrvCmd);
        // The child does not inherit the installer's JAVA_HOME, so Java reaches it only through
        // the --JavaHome and --Jvm arguments.
        pb.environment().remove("JAVA_HOME");

        pb.redirectErrorStream(true);

        ProcessRunner runner = new ProcessRunner(pb);

        // True only if prunsrv exits with 0; its output is printed either way.
        return runner.runAndWait();
    }

    /**
     * os.arch describes the running JVM: "amd64" selects the x64 binary, and any other value, such
     * as "x86", selects ia32.
     */
    private File getPrunsrv() {
        String arch = System.getProperty("os.arch").toLowerCase().trim();

        boolean is64Bit = "amd64".equals(arch);

        File prunsrv = null;

        if (is64Bit) {
            prunsrv = new File(getInstallDir(), "bin/win/x64/prunsrv.exe");
        } else {
            prunsrv = new File(getInstallDir(), "bin/win/ia32/prunsrv.exe");
        }

        return prunsrv;
    }

    /**
     * For example, with jvm.dll under both bin\client and bin\server, client ranks 4 and server 5,
     * so the client one is chosen. An empty search throws.
     */
    private File getJvmDll() {
        List<File> jvmDlls = searchForJvmDll(getJavaHome());

        if ((jvmDlls != null) && (jvmDlls.size() != 0)) {
            // prefer the jvm.dll whose parent directory comes first in the known order
            Comparator<File> dllSorter = new Comparator<File>() {
                // Filled on the first compare and kept for the rest of the sort; each listed name
                // maps to its position, from default=0 to jrockit=6.
                private Map<String, Integer> ordering = null;

                @Override
                public int compare(File dll1, File dll2) {
                    initialize();

                    String parent1 = dll1.getParentFile().getName().toLowerCase().trim();
                    String parent2 = dll2.getParentFile().getName().toLowerCase().trim();

                    // An unlisted parent name gets Integer.MAX_VALUE, so it sorts after every
                    // listed one: "default" (0) comes before "hotspot" (MAX).
                    Integer parent1Order = (ordering.containsKey(parent1)) ? ordering
                            .get(parent1)
                            : Integer.MAX_VALUE;
                    Integer parent2Order = (ordering.containsKey(parent2)) ? ordering
                            .get(parent2)
                            : Integer.MAX_VALUE;

                    // neither hit -- sort as usual
                    if ((parent1Order == Integer.MAX_VALUE)
                            && (parent2Order == Integer.MAX_VALUE)) {
                        // Two unlisted names fall back to alphabetical order of the parent
                        // directory name.
                        return parent1.compareTo(parent2);
                    } else {
                        // if one hit, use that as order -- lower means upper
                        // placement
                        return parent1Order.compareTo(parent2Order);
                    }// end-else
                }

                private void initialize() {
                    if (ordering == null) {
                        ordering = new HashMap<String, Integer>();
                        String[] order = { "default", "classic", "j9vm", "compressedrefs",
                                "client", "server", "jrockit" };
                        for (int i = 0; i < order.length; i++) {
                            ordering.put(order[i], i);
                        }// end-for
                    }// end-if
                }// end-method
            };

            // Sorts in place, so index 0 holds the preferred jvm.dll.
            Collections.sort(jvmDlls, dllSorter);

            return jvmDlls.get(0);
        } else {
            throw new RuntimeException("Could not find jvm.dll in specified Java home location: ["
                    + getJavaHome().getAbsolutePath() + "]");
        }
    }

    /**
     * Depth-first walk that collects a jvm.dll directly inside each directory, then those in all
     * subdirectories. A plain file argument is kept only if it is itself named jvm.dll.
     */
    private List<File> searchForJvmDll(File f) {
        List<File> jvmDlls = new ArrayList<File>();

        if (f.isDirectory()) {
            File jvmDll = new File(f, "jvm.dll");
            if (jvmDll.exists()) {
                jvmDlls.add(jvmDll);
            }

            // Only directories are recursed into; a jvm.dll file in f is already caught by the
            // exists check above.
            File[] subdirs = f.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }
            });

            for (File subdir : subdirs) {
                jvmDlls.addAll(searchForJvmDll(subdir));
            }
        } else if ("jvm.dll".equals(f.getName())) {
            jvmDlls.add(f);
        }

        return jvmDlls;
    }

    @Override
    public void tryServiceUninstall() throws IOException {
        // Tried in order; the loop stops at the first variable whose directory holds sc.exe.
        String[] envVars = new String[] { "SystemRoot", "SYSTEMROOT", "windir", "WINDIR" };

        File scExe = null;

        for (String envRoot : envVars) {
            String root = System.getenv().get(envRoot);
            if (root != null) {
                // Look in SysWOW64 first, then fall back to System32
                scExe = new File(root, "SysWOW64/sc.exe");
                if (!scExe.exists()) {
                    scExe = new File(root, "System32/sc.exe");
                }
            }

            if ((scExe != null) && scExe.exists()) {
                break;
            }
        }

        // Unchecked, so a missing sc.exe ends uninstall before any service command runs.
        if (scExe == null || !scExe.exists()) {
            throw new RuntimeException("Could not find sc.exe!");
        }

        List<String> scCmd = new ArrayList<String>();
        scCmd.add(scExe.getAbsolutePath());
        scCmd.add("stop");
        scCmd.add(getServiceName());

        ProcessBuilder pb = new ProcessBuilder();
        pb.command(scCmd);

        pb.redirectErrorStream(true);

        // Quiet, so sc output shows only in debug mode. Because the exit status is not checked, a
        // failed stop still goes on to delete.
        ProcessRunner runner = new ProcessRunner(pb, true);

        // the result is ignored
        runner.runAndWait();

        // now delete the service
        scCmd = new ArrayList<String>();
        scCmd.add(scExe.getAbsolutePath());
        scCmd.add("delete");
        scCmd.add(getServiceName());

        pb = new ProcessBuilder();
        pb.command(scCmd);

        pb.redirectErrorStream(true);

        runner = new ProcessRunner(pb, true);

        // the result is ignored
        runner.runAndWait();

        // wait until it's down at most 20s
        boolean stillThere = true;

        // The same query command is reused by every polling pass.
        scCmd = new ArrayList<String>();
        scCmd.add(scExe.getAbsolutePath());
        scCmd.add("query");
        scCmd.add(getServiceName());

        // The limit is 20,000 ms. Each pass includes a 2 s pause, so the loop makes at most about
        // ten queries; the time is checked only before a pass starts.
        long waitTime = 20 * 1000;
        long startTime = System.currentTimeMillis();

        while (stillThere && ((System.currentTimeMillis() - startTime) < waitTime)) {
            pb = new ProcessBuilder();
            pb.command(scCmd);

            pb.redirectErrorStream(true);

            Process p = pb.start();

            BufferedReader in = null;

            try {
                in = new BufferedReader(new InputStreamReader(p.getInputStream()));

                String line = null;

                // Reading stops at the first line that marks the service gone; the remaining
                // output is not read.
                while (((line = in.readLine()) != null) && stillThere) {
                    // error 1060 from the query means the service no longer exists
                    stillThere = !line.contains("1060");
                }

                // An interrupted wait is swallowed, and polling goes on.
                p.waitFor();
            } catch (InterruptedException ie) {

            } finally {
                if (in != null) {
                    in.close();
                }
            }

            // wait for a time period for services to shutdown.
            Object o = new Object();
            // Pauses for 2 s by waiting on a local object, even on the pass that found the service
            // gone.
            synchronized (o) {
                try {
                    o.wait(2 * 1000);
                } catch (InterruptedException ie) {

                }
            }
        }
    }

    /**
     * Holds a configured builder and starts a new process on each runAndWait; quiet hides output
     * unless debug is on.
     */
    private class ProcessRunner {

        private ProcessBuilder pb;

        private boolean quiet = false;

        public ProcessRunner(ProcessBuilder pb) {
            this(pb, false);
        }

        public ProcessRunner(ProcessBuilder pb, boolean quiet) {
            this.pb = pb;
            this.quiet = quiet;
        }

        public boolean runAndWait() throws IOException {
            Process p = pb.start();
            BufferedReader in = null;
            boolean status = false;

            try {
                in = new BufferedReader(new InputStreamReader(p.getInputStream()));

                String line = null;

                while ((line = in.readLine()) != null) {
                    // Quiet output is still read to the end and thrown away, so the child cannot
                    // block writing to the pipe.
                    if (quiet && !isDebug()) {
                        continue;
                    }

                    System.out.println(line);
                }

                try {
                    // An interrupted wait counts as failure, just like a non-zero exit.
                    status = (p.waitFor() == 0);
                } catch (InterruptedException e) {
                    status = false;
                }
            } finally {
                if (in != null) {
                    in.close();
                }
            }

            return status;
        }
    }
}
