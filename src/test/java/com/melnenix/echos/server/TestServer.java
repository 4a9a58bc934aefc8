package com.melnenix.echos.server;

import java.io.File;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The EchOS server's Spring context as the web app loads it, on an HSQLDB file database in a
 * folder of the test's.
 */
public class TestServer {

    public static final String[] CONTEXTS = { "echos-server-context.xml", "echos-domain-context.xml" };

    public static ClassPathXmlApplicationContext start(File dbDir) {
        System.setProperty("echos.db.url", "jdbc:hsqldb:file:" + new File(dbDir, "echos").getAbsolutePath()
                + ";hsqldb.write_delay=false");
        return new ClassPathXmlApplicationContext(CONTEXTS);
    }
}
