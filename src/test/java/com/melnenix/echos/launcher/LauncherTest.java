package com.melnenix.echos.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.melnenix.echos.TestProcess;

/**
 * The launcher as its user runs it: java -jar echos-launcher.jar (the jar the build lays out) in an
 * empty folder.
 */
public class LauncherTest {

    private static final File JAR = new File("target/echos-launcher/echos-launcher.jar");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void printsTheHelp() throws Exception {
        TestProcess help = TestProcess.runJar(tmp.getRoot(), JAR, "-h");

        assertEquals(help.output, 0, help.exitCode);
        assertTrue(help.output, help.output.contains("echos.port=<port>"));
        assertTrue(help.output, help.output.contains("launcher=<name>"));
    }

    @Test
    public void exitsWhenThePortIsInUse() throws Exception {
        ServerSocket busy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        try {
            TestProcess launcher = TestProcess.runJar(tmp.getRoot(), JAR, "echos.port=" + busy.getLocalPort());

            assertEquals(launcher.output, 1, launcher.exitCode);
            assertTrue(launcher.output, launcher.output.contains("Port [" + busy.getLocalPort() + "] unavailable"));
            assertFalse(new File(tmp.getRoot(), "echos-installer/echos-installer.war").exists());
        } finally {
            busy.close();
        }
    }

    @Test
    public void theWaitForTheInstallerPausesBetweenItsTries() throws Exception {
        // a port that takes each connection and closes it unanswered, as a server that is not up yet
        final ServerSocket notUp = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        final int[] tries = new int[1];
        Thread counter = new Thread() {
            public void run() {
                try {
                    while (true) {
                        notUp.accept().close();
                        tries[0]++;
                    }
                } catch (IOException closed) {
                }
            }
        };
        counter.start();
        try {
            assertFalse(new UrlSpinner(new URL("http://127.0.0.1:" + notUp.getLocalPort() + "/echos-installer/"), 2000).spin());
        } finally {
            notUp.close();
        }
        counter.join();
        // a try each 500 ms (each may connect twice), not a loop without pause
        assertTrue(tries[0] + " tries", tries[0] > 0 && tries[0] <= 12);
    }

    @Test
    public void startsTheInstallerInJetty() throws Exception {
        File dir = tmp.getRoot();
        FileUtils.copyFileToDirectory(JAR, dir);
        FileUtils.writeStringToFile(new File(dir, "demo.fp"), "feature pack", "UTF-8");
        int port = freePort();
        File log = new File(dir, "launcher.log");
        Process launcher = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar",
                "echos-launcher.jar", "echos.host=127.0.0.1", "echos.port=" + port).directory(dir).redirectErrorStream(true)
                .redirectOutput(log).start();
        try {
            // the launcher returns once the installer's URL answers
            URL url = new URL("http://127.0.0.1:" + port + "/echos-installer/");
            assertTrue(launcher.waitFor(4, TimeUnit.MINUTES));
            assertEquals(FileUtils.readFileToString(log, "UTF-8"), 0, launcher.exitValue());
            assertTrue(FileUtils.readFileToString(log, "UTF-8").contains("EchOS is running at " + url));
            HttpURLConnection answer = (HttpURLConnection) url.openConnection();
            assertEquals(200, answer.getResponseCode());

            File base = new File(dir, "echos-installer");
            for (String laidOut : new String[] { "echos-installer.war", "log4j.properties",
                    "jetty/jetty-webapp-8.1.22.v20160922.jar", "echos-agent/echos-agent-installer.jar" }) {
                assertTrue(laidOut, new File(base, laidOut).isFile());
            }
            // the feature pack is moved into the repository, which JettyRunner serves
            assertFalse(new File(dir, "demo.fp").exists());
            InputStream fp = new URL("http://127.0.0.1:" + port + "/echos-template-packages/demo.fp").openStream();
            assertEquals("feature pack", IOUtils.toString(fp, "UTF-8"));
            fp.close();
        } finally {
            launcher.destroy();
            stopServer(port);
        }
    }

    @Test
    public void startsTheInstallerInLibertyWithTheServersLog() throws Exception {
        File dir = tmp.getRoot();
        FileUtils.copyFileToDirectory(JAR, dir);
        TestProcess launcher = TestProcess.runJar(dir, new File(dir, "echos-launcher.jar"), "launcher=Liberty",
                "echos.port=" + freePort());
        try {
            assertEquals(launcher.output, 0, launcher.exitCode);
            String log = FileUtils.readFileToString(new File(dir, "echos-installer/logs/echos-server.log"), "UTF-8");
            assertTrue(log, log.contains("InstallerApplication - Application initialization finished"));
        } finally {
            new ProcessBuilder("sh", "echos-installer/liberty/wlp/bin/server", "stop", "defaultServer").directory(dir)
                    .start().waitFor();
        }
    }

    /**
     * Ends the server's JVM (JettyRunner on the port), which outlives the launcher that started it.
     */
    static void stopServer(int port) throws Exception {
        File[] processes = new File("/proc").listFiles();
        for (File process : processes) {
            File cmdline = new File(process, "cmdline");
            if (process.getName().matches("\\d+") && cmdline.canRead()) {
                String command;
                try {
                    command = FileUtils.readFileToString(cmdline, "UTF-8").replace('\0', ' ');
                } catch (IOException gone) {
                    continue;
                }
                if (command.contains(JettyRunner.class.getName() + " " + port + " ")) {
                    new ProcessBuilder("kill", process.getName()).start().waitFor();
                }
            }
        }
    }

    static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }
}
