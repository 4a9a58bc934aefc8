package com.melnenix.echos.apptemplatesdk.api.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.melnenix.echos.TestProcess;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * The SMTP check command line against an SMTP server on 127.0.0.1, and against a closed port.
 */
public class SmtpValidatorTest {

    @Test
    public void smtpServerAnswersAndClosedPortFails() throws Exception {
        int port = ModuleValidationDriverTest.freePort();
        GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            TestProcess ok = TestProcess.run(SmtpValidator.class, "127.0.0.1", String.valueOf(port), "5000");
            assertEquals(ok.output, 0, ok.exitCode);
            assertTrue(ok.output.contains("Successfully issued NOOP to server at 127.0.0.1:" + port));
        } finally {
            smtp.stop();
        }

        TestProcess closed = TestProcess.run(SmtpValidator.class, "127.0.0.1", String.valueOf(port), "5000");
        assertTrue(closed.exitCode != 0);
        assertTrue(closed.output, closed.output.contains("Could not connect to SMTP server at [127.0.0.1&#58;" + port + "]"));
    }

    @Test
    public void serverWithMultiLineRepliesAnswers() throws Exception {
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread() {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        Socket s = server.accept();
                        OutputStream out = s.getOutputStream();
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                        out.write("220-hi\r\n220 ready\r\n".getBytes());
                        for (String line; (line = in.readLine()) != null && !line.trim().equals("QUIT");) {
                            out.write("250-fine\r\n250 ok\r\n".getBytes());
                        }
                        out.write("221 bye\r\n".getBytes());
                        s.close();
                    } catch (Exception e) {
                        // the client hung up or the server socket was closed
                    }
                }
            }
        };
        t.start();
        try {
            TestProcess ok = TestProcess.run(SmtpValidator.class, "127.0.0.1", String.valueOf(server.getLocalPort()), "5000");
            assertEquals(ok.output, 0, ok.exitCode);
        } finally {
            server.close();
        }
    }
}
