package com.melnenix.echos.common;

/**
 * Checks that the running Java is recent enough for EchOS.
 */
public class JavaVersionTester {

    /** the oldest Java specification version that EchOS runs on */
    public static final int MINIMUM_JAVA_VERSION = 8;

    private JavaVersionTester() {}

    /**
     * @throws RuntimeException if the running Java is older than {@link #MINIMUM_JAVA_VERSION}
     */
    public static void checkJavaVersion() {
        String version = System.getProperty("java.specification.version");
        // "1.6", "1.7", "1.8" before Java 9; "9", "11", "17" since
        String major = version.startsWith("1.") ? version.substring(2) : version;
        if (Integer.parseInt(major.split("\\.")[0]) < MINIMUM_JAVA_VERSION) {
            throw new RuntimeException("EchOS needs Java " + MINIMUM_JAVA_VERSION + " or newer, but it runs on Java "
                    + version + " (" + System.getProperty("java.home") + ")");
        }
    }
}
