package com.melnenix.echos;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Runs a program's main class in a JVM of its own, with the class path of the tests.
 */
public class TestProcess {

    public final int exitCode;
    public final String output;

    private TestProcess(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    public static TestProcess run(Class<?> mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), mainClass.getName()));
        command.addAll(Arrays.asList(args));
        return run(new ProcessBuilder(command));
    }

    /**
     * Runs an executable jar (java -jar) in a working directory.
     */
    public static TestProcess runJar(File dir, File jar, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar", jar.getAbsolutePath()));
        command.addAll(Arrays.asList(args));
        return run(new ProcessBuilder(command).directory(dir));
    }

    private static TestProcess run(ProcessBuilder builder) throws Exception {
        Process p = builder.redirectErrorStream(true).start();
        String output = IOUtils.toString(p.getInputStream(), "UTF-8");
        return new TestProcess(p.waitFor(), output);
    }
}
