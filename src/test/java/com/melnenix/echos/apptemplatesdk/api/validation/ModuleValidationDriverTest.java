package com.melnenix.echos.apptemplatesdk.api.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnenix.echos.TestProcess;
import com.melnenix.echos.apptemplatesdk.TestRepository;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Application;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.xml.ApplianceXmlUtils;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.xml.ApplicationXmlUtils;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;

import java.io.File;
import java.net.ServerSocket;

import org.apache.commons.io.FileUtils;
import org.hsqldb.server.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The module validation command line, on a module whose database group has a JDBC connection
 * validator, against an HSQLDB server on 127.0.0.1.
 */
public class ModuleValidationDriverTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        s.close();
        return s.getLocalPort();
    }

    /** an HSQLDB server on 127.0.0.1 with the in-memory database crm */
    static Server startDatabase(int port) {
        Server server = new Server();
        server.setAddress("127.0.0.1");
        server.setPort(port);
        server.setDatabaseName(0, "crm");
        server.setDatabasePath(0, "mem:crm");
        server.setSilent(true);
        server.setLogWriter(null);
        server.start();
        return server;
    }

    private Server database;
    private int port;

    @Before
    public void start() throws Exception {
        port = freePort();
        database = startDatabase(port);
    }

    @After
    public void stop() {
        database.stop();
    }

    @Test
    public void validConfigurationPassesInvalidFailsWithTheValidatorsMessage() throws Exception {
        File repo = tmp.newFolder("repo");
        TemplateRepository repository = TestRepository.create(repo, "shop_1.0_1", "crm_1.0_1", "billing_2.1_7");
        Application crm = new ApplianceXmlUtils().load(new File("src/test/resources/config/shop-appliance.xml"), repository)
                .findApplicationByName("crm");
        ((Property) crm.findNode("db.host", Property.class)).setValue("127.0.0.1");
        ((Property) crm.findNode("db.port", Property.class)).setValue(String.valueOf(port));
        ((Property) crm.findNode("db.user", Property.class)).setValue("SA");
        ((Property) crm.findNode("db.password", Property.class)).setValue("");
        File config = new File(tmp.getRoot(), "config.xml");
        new ApplicationXmlUtils().save(config, crm);
        File validated = new File(tmp.getRoot(), "validated.xml");

        TestProcess valid = TestProcess.run(com.melnenix.echos.apptemplatesdk.api.ModuleValidationDriver.class,
                "crm", "db", repo.getPath(), config.getPath(), validated.getPath());
        assertEquals(valid.output, 0, valid.exitCode);
        assertFalse(FileUtils.readFileToString(validated, "UTF-8").contains("<message>"));

        // the required database host left empty
        ((Property) crm.findNode("db.host", Property.class)).setValue("");
        new ApplicationXmlUtils().save(config, crm);
        TestProcess invalid = TestProcess.run(ModuleValidationDriver.class,
                "crm", "db", repo.getPath(), config.getPath(), validated.getPath());
        assertTrue(invalid.output, invalid.exitCode != 0);
        assertTrue(invalid.output.contains("Validation Failed"));
        assertTrue(FileUtils.readFileToString(validated, "UTF-8").contains("<text>Connection validation failed.</text>"));
    }
}
