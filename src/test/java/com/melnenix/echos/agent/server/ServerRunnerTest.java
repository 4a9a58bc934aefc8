package com.melnenix.echos.agent.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.melnenix.echos.agent.client.AgentClient;
import com.melnenix.echos.agent.client.AgentState;
import com.melnenix.echos.agent.client.RemotePathDoesNotExistException;
import com.melnenix.echos.agent.client.messages.FileInfo;
import com.melnenix.echos.agent.client.messages.FileSearch;
import com.melnenix.echos.agent.client.messages.FileSearchResponse;
import com.melnenix.echos.agent.client.messages.HostProperty;
import com.melnenix.echos.agent.client.remoteproxy.AgentServiceRemoteProxy;
import com.melnenix.echos.common.utils.OsFamily;

/**
 * The EchOS agent started by ServerRunner with its shipped configuration (on a free loopback port),
 * driven by the server's AgentClient over HTTP and XML messages.
 */
public class ServerRunnerTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static TestAgent agent;
    private static File agentDir;
    private static AgentServiceRemoteProxy agentService;
    private static AgentClient client;

    @BeforeClass
    public static void startAgent() throws Exception {
        agent = new TestAgent(tmp.getRoot());
        agentDir = agent.dir;
        agentService = agent.service;
        client = agent.client;
    }

    @AfterClass
    public static void stopAgent() throws Exception {
        agent.stop();
    }

    @Test
    public void reportsAgentStateAndHostProperties() {
        AgentState state = client.getAgentState(true);

        assertTrue(state.toString(), state.isRunning());
        assertEquals(OsFamily.UNIX, state.getOsFamily());
        assertTrue(state.getMemoryTotalMB() > 0);
        assertTrue(state.getTaskDiskSpaceAvailableMB() > 0);
        assertTrue(state.isTemplateRepositoryAccessible());
        // from the version info that the build writes
        assertEquals("1.0.0", state.getBuildVersion());
        assertEquals(new File(agentDir, "tasks").getPath(), client.getAgentTasksRootDir());

        Map<String, String> hostProps = new HashMap<String, String>();
        for (HostProperty p : client.getHostProperties().getHostProperties()) {
            hostProps.put(p.getName(), p.getValue());
        }
        assertEquals(new File(agentDir, "apps").getPath(), hostProps.get("appliance_install_root_dir"));
        assertEquals("1.0.0", hostProps.get("agent_version"));
    }

    @Test
    public void readsRemoteFilesAndSizes() throws Exception {
        File dir = tmp.newFolder("files");
        File file = new File(dir, "stdout.log");
        FileUtils.writeStringToFile(file, "bootstrap done", "UTF-8");
        FileUtils.writeStringToFile(new File(dir, "exitCode.txt"), "0", "UTF-8");

        assertTrue(client.checkRemotePathExists(file.getPath()));
        assertArrayEquals("bootstrap done".getBytes("UTF-8"), client.getRemoteFileContent(file.getPath()));
        assertEquals(14, client.getRemotePathSize(file.getPath()));
        assertEquals(15, client.getRemotePathSize(dir.getPath()));

        String missing = new File(dir, "missing.log").getPath();
        assertFalse(client.checkRemotePathExists(missing));
        try {
            client.getRemotePathSize(missing);
            fail("size of a missing path");
        } catch (RemotePathDoesNotExistException e) {
            assertEquals(missing, e.getRemotePath());
        }
    }

    @Test
    public void findsFilesByPattern() throws Exception {
        File root = tmp.newFolder("search");
        FileUtils.writeStringToFile(new File(root, "a/app.xml"), "<a/>", "UTF-8");
        FileUtils.writeStringToFile(new File(root, "a/b/module.xml"), "<m/>", "UTF-8");
        FileUtils.writeStringToFile(new File(root, "a/readme.txt"), "", "UTF-8");

        FileSearch request = new FileSearch();
        request.setRootDir(root.getPath());
        request.setPattern("*.xml");
        request.setMaxDepth(-1);
        request.setIncludeDirs(false);
        request.setIncludeFiles(true);
        List<FileInfo> matches = ((FileSearchResponse) agentService.execute(request)).getMatches();

        assertEquals(2, matches.size());
        for (FileInfo match : matches) {
            assertTrue(match.getName(), match.getName().endsWith(".xml"));
            assertEquals(new File(match.getPath()).length(), match.getSize());
        }
    }
}
