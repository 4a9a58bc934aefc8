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
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.melnenix.echos.TestProcess;
import com.melnenix.echos.server.domain.service.appliancearchive.ApplianceArchiveReaderWriter;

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
        dir = tmp.getRoot();
        FileUtils.copyFileToDirectory(JAR, dir);
        zip(new File(dir, "shop_1.0_1.zip"), "appliance-template.xml", template("shop_1.0_1", "appliance-template.xml"));
        zip(new File(dir, "crm_1.0_1.zip"), "application-template.xml", template("crm_1.0_1", "application-template.xml"),
                "license/", "license/LA_en", "The terms of the CRM.");
    }

    @Test
    public void silentModeCannotAcceptTheLicence() throws Exception {
        TestProcess launcher = TestProcess.runJar(dir, new File(dir, "echos-launcher.jar"), "silent=true",
                "archiveName=shop1.zip", "echos.port=" + LauncherTest.freePort());

        assertEquals(launcher.output, 3, launcher.exitCode);
        assertTrue(launcher.output, launcher.output.contains("Exiting due to declined license agreement."));
        assertFalse(new File(dir, "echos-launcher_license.zip").exists());
    }

    @Test
    public void consoleModeEndsWhenTheLicenceIsDeclined() throws Exception {
        Console console = new Console("console=true", "echos.port=" + LauncherTest.freePort());
        try {
            // the launcher's licence and the CRM's, in either order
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

    @Test
    public void consoleModeBuildsTheApplianceOnceTheLicencesAreAccepted() throws Exception {
        int port = LauncherTest.freePort();
        Console console = new Console("console=true", "echos.host=127.0.0.1", "echos.port=" + port);
        try {
            String[] script = { "Your answer", "1", "Your answer", "1", // the launcher's licence and the CRM's
                    "Is this correct?", "y", "Owner e-mail", "", // the applications; the appliance
                    "Is this correct?", "y", "Title", "", "Theme", "2", "Audit changes", "n", // the modules; the CRM
                    "Port", "eighty", "Must specify a valid integer value.", null, "Port", "8282", "URL", "", // web
                    "Host name", "127.0.0.1", "Certificate", "",
                    "Database host", "127.0.0.1", "Database port", "", "User", "", "Password", "s3cret", // db
                    "Re-enter Password", "s3cret",
                    "Hostname", "127.0.0.1", "Hostname", "127.0.0.1", // the hosts
                    "name for this configuration", "shop1", "encrypt", "n" };
            for (int i = 0; i < script.length; i += 2) {
                console.answer(script[i], script[i + 1]);
            }
            console.answer("Starting EchOS", null);

            File packages = new File(dir, "echos-installer/EchosRepository/Packages");
            assertTrue(new File(packages, "echos-launcher_license.zip").isFile());
            assertTrue(new File(packages, "crm_1.0_1_license.zip").isFile());
            assertTrue(new File(dir, "echos-installer/EchosRepository/ApplianceArchive/shop1.enc").isFile());
            String configuration = new ApplianceArchiveReaderWriter().readArchive(new File(dir, "shop1.zip"))
                    .getConfiguration();
            assertTrue(configuration, configuration.contains("8282"));
            assertTrue(configuration, configuration.contains("dark"));
            assertTrue(configuration, configuration.contains("127.0.0.1"));
        } finally {
            console.process.destroy();
            LauncherTest.stopServer(port);
        }
    }

    /**
     * The launcher in console mode, with its output collected and the answers typed on its input.
     */
    private class Console {

        final Process process;
        final StringBuffer output = new StringBuffer();
        private int read;

        Console(String... args) throws Exception {
            String[] command = new String[args.length + 3];
            command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
            command[1] = "-jar";
            command[2] = "echos-launcher.jar";
            System.arraycopy(args, 0, command, 3, args.length);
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
