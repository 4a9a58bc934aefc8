package com.melnenix.echos.common.utils;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;

import org.junit.Test;

public class LocalIPAddressDiscovererTest {

    static {
        // read once, when the selection strategy is loaded
        System.setProperty("echos.bind.ip", "127.0.0.1");
    }

    @Test
    public void bindAddressSettingWinsOverEveryOtherInterface() {
        InetAddress address = new LocalIPAddressDiscoverer().findInetAddress();

        // loopback is otherwise the last resort: only the setting makes it the choice
        assertEquals("127.0.0.1", address.getHostAddress());
    }
}
