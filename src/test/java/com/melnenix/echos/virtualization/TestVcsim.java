package com.melnenix.echos.virtualization;

import java.io.File;
import java.net.ServerSocket;

import org.apache.commons.io.FileUtils;

import com.melnenix.echos.virtualization.api.ConnectionProperties;

/**
 * The vCenter simulator of stubs/vcsim (govmomi, built with the Debian Go packages), started on a
 * free loopback port with the given VMs marked as templates.
 */
public class TestVcsim {

    private final Process process;
    public final String url;

    public TestVcsim(String templates) throws Exception {
        File binary = new File("target/vcsim/vcsim");
        File source = new File("stubs/vcsim/vcsim.go");
        if (binary.lastModified() < source.lastModified()) {
            ProcessBuilder build = new ProcessBuilder("go", "build", "-o", binary.getPath(), source.getPath());
            build.environment().put("GO111MODULE", "off");
            build.environment().put("GOPATH", "/usr/share/gocode");
            build.environment().put("GOCACHE", new File("target/vcsim/cache").getAbsolutePath());
            Process p = build.inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IllegalStateException("go build of stubs/vcsim failed");
            }
        }
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        File log = new File(binary.getParentFile(), "vcsim-" + port + ".log");
        process = new ProcessBuilder(binary.getPath(), "-port", String.valueOf(port), "-template", templates)
                .redirectErrorStream(true).redirectOutput(log).start();
        String line = "";
        for (int i = 0; i < 100 && !line.startsWith("vcsim listening on ") && process.isAlive(); i++) {
            Thread.sleep(100);
            line = FileUtils.readFileToString(log, "UTF-8");
        }
        if (!line.startsWith("vcsim listening on ")) {
            process.destroy();
            throw new IllegalStateException("vcsim did not start: " + line);
        }
        url = line.substring("vcsim listening on ".length()).split("\n")[0].trim();
    }

    public ConnectionProperties connectionProperties() {
        ConnectionProperties props = new ConnectionProperties();
        props.setUrl(url);
        props.setUser("echos");
        props.setPassword("secret");
        return props;
    }

    public void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
