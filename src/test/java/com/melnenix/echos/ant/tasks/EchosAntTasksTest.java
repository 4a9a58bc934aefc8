package com.melnenix.echos.ant.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.melnenix.echos.common.EchosSecureFieldEncryptor;

/**
 * A module install script (test data ant/echos-tasks.xml) run through Ant with the EchOS tasks.
 */
public class EchosAntTasksTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Project run(String target, String... userProperties) throws Exception {
        Project project = new Project();
        project.init();
        for (int i = 0; i < userProperties.length; i += 2) {
            project.setUserProperty(userProperties[i], userProperties[i + 1]);
        }
        ProjectHelper.configureProject(project, new File(getClass().getResource("/ant/echos-tasks.xml").toURI()));
        project.executeTarget(target);
        return project;
    }

    @Test
    public void teaTaskSetsThePropertyToTheTrimmedInputEncrypted() throws Exception {
        // TEA of "s3cret": one 64 bit block, in hex
        assertEquals("17027134f07c07b5", run("tea").getProperty("tea.out"));
    }

    @Test
    public void encryptorTaskEncryptsWithAndWithoutPasswordAndDecryptsBack() throws Exception {
        Project project = run("encrypt");

        String encrypted = project.getProperty("enc");
        assertFalse("s3cret".equals(encrypted));
        assertEquals("s3cret", project.getProperty("dec"));
        assertEquals("s3cret", project.getProperty("dec.pw"));
        // the default password is the one the server and the agent's decryptor use
        assertEquals("s3cret", new EchosSecureFieldEncryptor().decrypt(encrypted));
        // with another password it is no cipher text: given back as it is
        String encryptedWithPassword = project.getProperty("enc.pw");
        assertEquals(encryptedWithPassword, new EchosSecureFieldEncryptor().decrypt(encryptedWithPassword));
        assertEquals("plain value", new EchosSecureFieldEncryptor().decrypt("plain value"));
    }

    @Test
    public void encryptorTaskWithoutTextFailsTheBuild() throws Exception {
        try {
            run("encrypt-no-text");
            fail();
        } catch (BuildException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Must specify text to encrypt!"));
        }
    }

    @Test
    public void wsadminRunsWsadminShWithTheScriptAndItsArgs() throws Exception {
        File profile = tmp.newFolder("AppSrv01");
        new File(profile, "bin").mkdir();
        File script = tmp.newFile("deploy.py");
        String wasHome = new File("stubs/was").getAbsolutePath();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            run("wsadmin", "was.home", wasHome, "profile.dir", profile.getPath(), "script", script.getPath());
            // the task echoes wsadmin's output from a reader thread
            for (int i = 0; i < 50 && !out.toString().contains("script " + script.getPath()); i++) {
                Thread.sleep(100);
            }
        } finally {
            System.setOut(stdout);
        }
        String said = out.toString();
        assertTrue(said, said.contains("-profileName AppSrv01"));
        assertTrue(said, said.contains("-conntype SOAP"));
        assertTrue(said, said.contains("-port 8879"));
        assertTrue(said, said.contains("command args = eval(\"\"\"{'appName': 'demo app','count': 3}\"\"\")"));
        assertTrue(said, said.contains("script " + script.getPath()));

        // wsadmin's exit code fails the build
        try {
            run("wsadmin", "was.home", wasHome, "profile.dir", profile.getPath(), "script", "missing.py");
            fail();
        } catch (BuildException e) {
            assertEquals("wsadmin task failed: wsadmin terminated abnormally.", e.getMessage());
        }
    }
}
