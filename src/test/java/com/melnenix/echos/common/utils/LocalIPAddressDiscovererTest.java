package com.melnenix.echos.common.utils;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;

import org.junit.Test;

/**
 * The build runs the tests with -Dechos.bind.ip=127.0.0.1 (pom.xml).
 */
public class LocalIPAddressDiscovererTest {

    @Test
    public void bindAddressSettingWinsOverEveryOtherInterface() {
        InetAddress address = new LocalIPAddressDiscoverer().findInetAddress();

        // loopback is otherwise the last resort: only the setting makes it the choice
        assertEquals("127.0.0.1", address.getHostAddress());
    }
}
