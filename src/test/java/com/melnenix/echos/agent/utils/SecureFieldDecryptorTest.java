package com.melnenix.echos.agent.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.melnenix.echos.common.EchosSecureFieldEncryptor;

/**
 * The agent's askpass command: SecureFieldDecryptor run as its own program.
 */
public class SecureFieldDecryptorTest {

    private static final String KEY = "echos.installation.root.user.encrypted.password";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Process decrypt(File propertyFile, String key) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), SecureFieldDecryptor.class.getName(),
                propertyFile.getPath(), key);
        return pb.start();
    }

    @Test
    public void printsTheDecryptedValueOfTheKey() throws Exception {
        Properties properties = new Properties();
        properties.setProperty(KEY, new EchosSecureFieldEncryptor().encrypt("root pw"));
        File file = tmp.newFile("installation.properties");
        FileOutputStream out = new FileOutputStream(file);
        properties.store(out, null);
        out.close();

        Process p = decrypt(file, KEY);
        String printed = IOUtils.toString(p.getInputStream(), "UTF-8");
        assertEquals(0, p.waitFor());
        assertEquals("root pw", printed.trim());

        p = decrypt(file, "no.such.key");
        InputStream err = p.getErrorStream();
        assertEquals("No property found with name [no.such.key]", IOUtils.toString(err, "UTF-8").trim());
        assertEquals(3, p.waitFor());
    }
}
