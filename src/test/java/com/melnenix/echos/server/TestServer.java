package com.melnenix.echos.server;

import com.melnenix.echos.apptemplatesdk.TestRepository;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.xml.ApplianceXmlUtils;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.server.api.core.service.session.SessionService;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceNodeService;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The EchOS server's Spring context as the web app loads it, on an HSQLDB file database in a
 * folder of the test's, with its repository beside it.
 */
public class TestServer {

    public static final String[] CONTEXTS = { "echos-server-context.xml", "echos-domain-context.xml" };

    public static ClassPathXmlApplicationContext start(File dbDir) {
        configure(dbDir);
        return new ClassPathXmlApplicationContext(CONTEXTS);
    }

    /** the settings of a server on a database and repository in dbDir */
    public static void configure(File dbDir) {
        System.setProperty("echos.db.url", "jdbc:hsqldb:file:" + new File(dbDir, "echos").getAbsolutePath()
                + ";hsqldb.write_delay=false");
        File repository = new File(dbDir, "EchosRepository");
        System.setProperty("echos.server.repositoryLocation", repository.getAbsolutePath());
        System.setProperty("echos.server.transferDir", dbDir.getAbsolutePath());
    }

    /**
     * The next build of the CRM, 1.0_2, whose template the shop appliance uses here: the build 1.0_1 is patched
     * by the patch mapping on the tests' class path.
     */
    public static String crmTemplate() throws IOException {
        return TestRepository.template("crm_1.0_1", "application-template.xml").replace("1.0_1", "1.0_2");
    }

    /** the server's repository in dbDir holds the shop appliance's package archives, as the installer installs them */
    public static void shopRepository(File dbDir) throws IOException {
        File packages = new File(dbDir, "EchosRepository/Packages");
        packages.mkdirs();
        TestRepository.zip(new File(packages, "crm_1.0_2.zip"), "application-template.xml", crmTemplate());
        TestRepository.zip(new File(packages, "shop_1.0_1.zip"), "appliance-template.xml",
                TestRepository.template("shop_1.0_1", "appliance-template.xml"));
        TestRepository.zip(new File(packages, "billing_2.1_7.zip"), "application-template.xml",
                TestRepository.template("billing_2.1_7", "application-template.xml"));
    }

    /** the shop appliance, all its modules on the agent at 127.0.0.1:agentPort, saved with its hosts */
    public static Appliance shop(ApplicationContext context, String agentPort) throws IOException {
        String xml = FileUtils.readFileToString(new File("src/test/resources/config/shop-appliance.xml"), "UTF-8");
        Appliance appliance = new ApplianceXmlUtils().load(
                xml.replaceAll("(<templateName>crm</templateName>\\s*<templateVersion>)1.0_1", "$11.0_2"),
                context.getBean(TemplateRepository.class));
        for (Module m : appliance.getAllModules()) {
            m.setHostIpAddress("127.0.0.1", null);
            m.getHostBinding().setPort(agentPort);
        }
        return appliance;
    }

    /** saves the appliance and registers its hosts; returns its id */
    public static int save(ApplicationContext context, Appliance appliance) {
        UserContext uc = context.getBean(SessionService.class).getCurrentUserContext();
        ApplianceNodeService nodes = context.getBean(ApplianceNodeService.class);
        int applianceId = nodes.saveAppliance(appliance, uc);
        nodes.registerHostsForAppliance(applianceId, nodes.findAppliance(applianceId), uc);
        return applianceId;
    }
}
