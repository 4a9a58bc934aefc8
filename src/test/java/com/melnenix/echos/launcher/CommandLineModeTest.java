package com.melnenix.echos.launcher;

import static com.melnenix.echos.apptemplatesdk.TestRepository.template;
import static com.melnenix.echos.apptemplatesdk.TestRepository.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.melnenix.echos.TestProcess;
import com.melnenix.echos.agent.server.TestAgent;

/**
 * The launcher's console and silent modes, run as their user runs them (java -jar echos-launcher.jar in
 * a folder of its own), answering the prompts on the launcher's input.
 */
public class CommandLineModeTest {

    private static final File JAR = new File("target/echos-launcher/echos-launcher.jar");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;

    @Before
    public void layOut() throws Exception {
        dir = tmp.newFolder("run");
        FileUtils.copyFileToDirectory(JAR, dir);
        // the lab appliance's packages; the notes application's with a licence
        zip(new File(dir, "lab_1.0_1.zip"), "appliance-template.xml", template("lab_1.0_1", "appliance-template.xml"));
        zip(new File(dir, "notes_1.0_1.zip"), "application-template.xml", template("notes_1.0_1", "application-template.xml"),
                "bootstrap.xml", template("notes_1.0_1", "bootstrap.xml"), "application/", "application/notes.sh",
                template("notes_1.0_1", "application/notes.sh"), "license/", "license/LA_en", "The terms of the notes.");
        zip(new File(dir, "tracker_1.0_1.zip"), "application-template.xml",
                template("tracker_1.0_1", "application-template.xml"), "bootstrap.xml",
                template("tracker_1.0_1", "bootstrap.xml"), "application/", "application/README",
                template("tracker_1.0_1", "application/README"));
    }

    @Test
    public void consoleModeEndsWhenTheLicencesAreDeclined() throws Exception {
        Console console = new Console(new String[] { "echos.port=" + LauncherTest.freePort() }, "console=true");
        try {
            // the launcher's licence and the notes', in either order
            for (int i = 0; i < 2; i++) {
                console.answer("Your answer", "2");
                console.answer("Enter \"2\" to confirm", "2");
            }

            assertTrue(console.process.waitFor(1, TimeUnit.MINUTES));
            assertEquals(console.output.toString(), 3, console.process.exitValue());
            assertFalse(new File(dir, "echos-launcher_license.zip").exists());
        } finally {
            console.process.destroy();
        }
    }

    /**
     * Console mode with both licences accepted: the appliance built from the answers, saved and installed on an
     * agent on 127.0.0.1; then silent mode installs the saved archive again with one property overridden.
     */
    @Test
    public void consoleModeBuildsAndInstallsTheApplianceWhichSilentModeInstallsAgain() throws Exception {
        TestAgent agent = new TestAgent(true, tmp.newFolder("agent"));
        int port = LauncherTest.freePort();
        String[] server = { "echos.host=127.0.0.1", "echos.port=" + port,
                "echos.agent.port=" + agent.url.replaceAll(".*:(\\d+)/$", "$1") };
        Console console = new Console(server, "console=true");
        try {
            String[] script = { "Your answer", "1", "Your answer", "1", // the launcher's licence and the notes'
                    "Install tracker", "y", "Is this correct?", "y", "Team name", "", // applications; the appliance
                    "Is this correct?", "y", "Title", "Team notes", "Storage", "2", "Daily backup", "", // notes
                    "Port", "eighty", "Must specify a valid integer value.", null, "Port", "8390", "Logo", "",
                    "Install web", "y", "Is this correct?", "y", "Project", "", "Maximum users", "50", // tracker
                    "Mail notifications", "", "Hostname", "127.0.0.1", // the host
                    "name for this configuration", "lab1", "encrypt", "n" };
            for (int i = 0; i < script.length; i += 2) {
                console.answer(script[i], script[i + 1]);
            }
            assertTrue(console.process.waitFor(5, TimeUnit.MINUTES));
            assertEquals(console.output.toString(), 0, console.process.exitValue());
            assertTrue(console.output.toString(), console.output.indexOf("Installation completed successfully.") > 0);
            File packages = new File(dir, "echos-installer/EchosRepository/Packages");
            assertTrue(new File(packages, "echos-launcher_license.zip").isFile());
            assertTrue(new File(packages, "notes_1.0_1_license.zip").isFile());
            File notes = FileUtils.listFiles(new File(agent.dir, "apps"), new NameFileFilter("notes.properties"),
                    TrueFileFilter.INSTANCE).iterator().next();
            assertEquals("title=Team notes\nstorage=memory\nbackup=true\nport=8390\n", FileUtils.readFileToString(notes, "UTF-8"));

            String[] silent = { "silent=true", "archiveName=lab1.zip", "overrideFile=override.txt", "outputFile=result.xml" };
            FileUtils.writeStringToFile(new File(dir, "override.txt"), "[application:notes]\nnotes.title\n", "UTF-8");
            TestProcess launcher = TestProcess.runJar(dir, new File(dir, "echos-launcher.jar"), concat(server, silent));
            assertEquals("an override line without a value fails the run", 11, launcher.exitCode);

            FileUtils.writeStringToFile(new File(dir, "override.txt"), "[application:notes]\n[module:srv]\nnotes.title=Lab notes\n",
                    "UTF-8");
            launcher = TestProcess.runJar(dir, new File(dir, "echos-launcher.jar"), concat(server, silent));
            assertEquals(launcher.output, 0, launcher.exitCode);
            assertTrue(FileUtils.readFileToString(notes, "UTF-8").startsWith("title=Lab notes\n"));
            String result = FileUtils.readFileToString(new File(dir, "result.xml"), "UTF-8");
            assertTrue(result, result.startsWith("<installationResult>") && result.contains("<failedSteps>0</failedSteps>")
                    && result.contains("<action>install</action>"));
        } finally {
            console.process.destroy();
            LauncherTest.stopServer(port);
            agent.stop();
        }
    }

    private static String[] concat(String[] a, String[] b) {
        String[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /**
     * The launcher in console mode, with its output collected and the answers typed on its input.
     */
    private class Console {

        final Process process;
        final StringBuffer output = new StringBuffer();
        private int read;

        Console(String[] server, String... args) throws Exception {
            String[] command = concat(new String[] { new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-jar", "echos-launcher.jar" }, concat(server, args));
            process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
            Thread reader = new Thread() {
                @Override
                public void run() {
                    try {
                        InputStream in = process.getInputStream();
                        for (int c = in.read(); c != -1; c = in.read()) {
                            output.append((char) c);
                        }
                    } catch (Exception ended) {
                        // the process has ended
                    }
                }
            };
            reader.setDaemon(true);
            reader.start();
        }

        /**
         * Waits for the prompt (after the previous one) and answers it as a person would: a line, or none.
         */
        void answer(String prompt, String answer) throws Exception {
            long end = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(2);
            int at;
            while ((at = output.indexOf(prompt, read)) < 0) {
                if (System.currentTimeMillis() > end || !process.isAlive() && output.indexOf(prompt, read) < 0) {
                    fail("no [" + prompt + "] in:\n" + output.substring(read));
                }
                Thread.sleep(100);
            }
            read = at + prompt.length();
            if (answer != null) {
                OutputStream in = process.getOutputStream();
                in.write((answer + "\n").getBytes("UTF-8"));
                in.flush();
            }
        }
    }
}
