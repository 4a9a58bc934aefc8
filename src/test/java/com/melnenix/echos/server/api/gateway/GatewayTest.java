package com.melnenix.echos.server.api.gateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnenix.echos.agent.client.messages.AttachmentSummary;
import com.melnenix.echos.agent.client.messages.SendCommand;
import com.melnenix.echos.agent.server.TestAgent;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.server.TestServer;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceNode;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceNodeService;
import com.melnenix.echos.server.api.domain.service.appliance.AttachmentService;
import com.melnenix.echos.server.client.messages.GetApplianceConfiguration;
import com.melnenix.echos.server.client.messages.GetApplianceConfigurationResponse;
import com.melnenix.echos.server.client.messages.GetAttachment;
import com.melnenix.echos.server.client.messages.GetAttachmentResponse;
import com.melnenix.echos.server.client.messages.MessageMapping;
import com.melnenix.echos.server.client.remoteproxy.EchosServerGatewayRemoteProxy;

import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The server gateway of the deployed installer web app, as agents call it: appliance configurations
 * and attachments, over HTTP; an agent fetches a module's attachment for its script.
 */
public class GatewayTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static Server jetty;
    private static TestAgent agent;
    private static ApplicationContext server;
    private static String gatewayUrl;
    private static EchosServerGatewayRemoteProxy gateway = new EchosServerGatewayRemoteProxy();

    @BeforeClass
    public static void start() throws Exception {
        agent = new TestAgent(true, tmp.newFolder("agent"), new File("src/test/resources/agent/demo_1.0_1"));
        File db = tmp.newFolder("db");
        TestServer.shopRepository(db);
        TestServer.configure(db);
        jetty = new Server(0);
        WebAppContext webapp = new WebAppContext("target/echos-launcher-layout/echos-installer/echos-installer.war",
                "/echos-installer");
        webapp.setParentLoaderPriority(true);
        jetty.setHandler(webapp);
        jetty.start();
        server = WebApplicationContextUtils.getRequiredWebApplicationContext(webapp.getServletContext());
        gatewayUrl = "http://127.0.0.1:" + jetty.getConnectors()[0].getLocalPort() + "/echos-installer/gateway";
        gateway.setServerUrl(gatewayUrl);
        gateway.setSourceSystemId("test-agent");
    }

    @AfterClass
    public static void stop() throws Exception {
        jetty.stop();
        agent.stop();
    }

    @Test
    public void configurationsAndAttachmentsAreAnsweredAsXml() throws Exception {
        String certificateId = server.getBean(AttachmentService.class).addAttachment("-----CERT-----".getBytes("UTF-8"));
        Appliance shop = TestServer.shop(server, "8085");
        shop.findModule("crm", "web").setPropertyValue("web.certificate", certificateId);
        int applianceId = TestServer.save(server, shop);
        ApplianceNode node = server.getBean(ApplianceNodeService.class).findApplianceNodeById(applianceId);

        GetApplianceConfiguration getConfig = new GetApplianceConfiguration();
        getConfig.setApplianceId(applianceId);
        getConfig.setRevisionNum(node.getCurrentRevision());
        GetApplianceConfigurationResponse config = gateway.getApplianceConfiguration(getConfig);
        assertTrue(config.getConfiguration(), config.getConfiguration().contains("<value>" + certificateId + "</value>"));

        // GET with the request as a parameter
        GetAttachment getAttachment = new GetAttachment();
        getAttachment.setAttachmentId(certificateId);
        String xml = IOUtils.toString(new URL(gatewayUrl + "?requestMessage="
                + URLEncoder.encode(new MessageMapping().toXML(getAttachment), "UTF-8")), "UTF-8");
        GetAttachmentResponse attachment = (GetAttachmentResponse) new MessageMapping().fromXML(xml);
        assertEquals("-----CERT-----", new String(attachment.getData(), "UTF-8"));

        // the gateway answers an error, which the client reports
        getAttachment.setAttachmentId("no-such-attachment");
        try {
            gateway.getAttachment(getAttachment);
            fail("a missing attachment was fetched");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("status code: ERROR"));
        }
    }

    @Test
    public void anAgentFetchesTheAttachmentsOfItsModuleScript() throws Exception {
        byte[] data = "-----KEY-----".getBytes("UTF-8");
        String id = server.getBean(AttachmentService.class).addAttachment(data);
        AttachmentSummary key = new AttachmentSummary();
        key.setAttachmentId(id);
        key.setAttachmentFilename("server.pem");

        File installDir = new File(agent.dir, "apps/demo/main");
        SendCommand cmd = new SendCommand();
        cmd.setCommandId("cmd-configure");
        cmd.setCommand("configure");
        cmd.setServerUrl(gatewayUrl);
        cmd.setApplicationName("demo");
        cmd.setApplicationVersion("1.0_1");
        cmd.setModuleName("main");
        cmd.setTemplatePackageName("demo");
        cmd.setTemplatePackageVersion("1.0_1");
        cmd.setTemplatePackageType("Application");
        cmd.setModuleInstallPath(installDir.getPath());
        cmd.setApplicationSharedLibPath(new File(installDir.getParentFile(), "lib").getPath());
        cmd.setInstallPropertiesFilename("installation.properties");
        cmd.setResultsFilename("validated-application.xml");
        Map<String, String> props = new HashMap<String, String>();
        props.put("demo.certificate", "${attachments.dir}/server.pem");
        cmd.setModuleProperties(props);
        cmd.setModuleAttachments(Collections.singletonList(key));
        agent.client.sendCommand(cmd);

        String exitCode = agent.client.getPathOnRemoteHostForTaskFile("cmd-configure", "exitCode.txt");
        for (int i = 0; i < 300 && !agent.client.checkRemotePathExists(exitCode); i++) {
            Thread.sleep(100);
        }
        assertEquals("0", new String(agent.client.getTaskFileContent("cmd-configure", "exitCode.txt"), "UTF-8"));
        assertArrayEquals(data, FileUtils.readFileToByteArray(new File(installDir, "server.pem")));
    }
}
