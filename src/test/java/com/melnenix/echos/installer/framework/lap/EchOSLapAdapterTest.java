package com.melnenix.echos.installer.framework.lap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The installer's licence screen: EchOSLapAdapter runs EchOSLapRunner (the licence acceptance tool) in a
 * JVM of its own and passes the person's answers on to its input.
 */
public class EchOSLapAdapterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void acceptsOnlyOnThePersonsAnswer() throws Exception {
        File licence = tmp.newFolder("license");
        FileUtils.writeStringToFile(new File(licence, "LA_en"), "The terms of the CRM.", "UTF-8");
        File status = new File(tmp.getRoot(), "status");

        // declining asks for a confirmation
        EchOSLapAdapter lap = new EchOSLapAdapter(licence, status, false);
        try {
            assertTrue(lap.readFromLap().contains("The terms of the CRM."));
            lap.decline();
            lap.readFromLap();
            lap.decline();
            assertEquals(Boolean.FALSE, awaitAnswer(lap));
            assertFalse(status.exists());
        } finally {
            lap.terminate();
        }

        lap = new EchOSLapAdapter(licence, status, false);
        try {
            lap.readFromLap();
            lap.accept();
            assertEquals(Boolean.TRUE, awaitAnswer(lap));
        } finally {
            lap.terminate();
        }
    }

    private static Boolean awaitAnswer(EchOSLapAdapter lap) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (lap.accepted() == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        return lap.accepted();
    }
}
