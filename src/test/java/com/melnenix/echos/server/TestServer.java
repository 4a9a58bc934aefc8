package com.melnenix.echos.server;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The EchOS server's Spring context as the web app loads it, on an HSQLDB file database in a
 * folder of the test's, with its repository beside it (holding a feature pack).
 */
public class TestServer {

    public static final String[] CONTEXTS = { "echos-server-context.xml", "echos-domain-context.xml" };

    public static ClassPathXmlApplicationContext start(File dbDir) {
        System.setProperty("echos.db.url", "jdbc:hsqldb:file:" + new File(dbDir, "echos").getAbsolutePath()
                + ";hsqldb.write_delay=false");
        File repository = new File(dbDir, "EchosRepository");
        System.setProperty("echos.server.repositoryLocation", repository.getAbsolutePath());
        System.setProperty("echos.server.transferDir", dbDir.getAbsolutePath());
        try {
            FileUtils.copyURLToFile(TestServer.class.getResource("/featurepacks/crm.fp"), new File(repository, "Packages/crm.fp"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return new ClassPathXmlApplicationContext(CONTEXTS);
    }
}
