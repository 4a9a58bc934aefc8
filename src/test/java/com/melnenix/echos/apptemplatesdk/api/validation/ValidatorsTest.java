package com.melnenix.echos.apptemplatesdk.api.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessages;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.AttachmentPropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.validation.files.PropertyFileValidator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ServerSocket;

import org.junit.Test;

/**
 * The pass and fail rules of the validators that templates name.
 */
public class ValidatorsTest {

    private static String[] check(PropertyFileValidator v, final String file) {
        v.setAttachmentProvider(new AttachmentProvider() {
            public InputStream getAttachment(Property prop) {
                return file == null ? null : new ByteArrayInputStream(file.getBytes());
            }
        });
        Property p = new Property();
        p.setName("settings");
        p.setTemplate(new AttachmentPropertyTemplate());
        ValidationMessages messages = new ValidationMessages();
        v.validate(p, messages);
        String[] texts = new String[messages.getMessageCount()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = messages.getMessages().get(i).getMessage();
        }
        return texts;
    }

    @Test
    public void propertyFileNeedsFileKeysAndRequiredProperties() {
        PropertyFileValidator v = new PropertyFileValidator();
        v.setRequiredProps("db.url, db.user");
        assertEquals(0, check(v, "db.url=jdbc:x\ndb.user=sa\n").length);
        assertEquals("Missing required property [db.user]", check(v, "db.url=jdbc:x\n")[0]);
        assertEquals("Property file validation failed.  Property key is invalid [bad key!]", check(v, "bad\\ key\\!=1\n")[0]);
        assertEquals(0, check(v, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE properties SYSTEM "
                + "\"http://java.sun.com/dtd/properties.dtd\">\n<properties><entry key=\"db.url\">jdbc:x</entry>"
                + "<entry key=\"db.user\">sa</entry></properties>\n").length);
        assertEquals("Required attachment not found.", check(v, null)[0]);
        v.setIsRequired(false);
        assertEquals(0, check(v, null).length);
        v.setAsciiKeysOnly(false);
        v.setKeyValidationPattern("db\\..*");
        assertEquals("Property file validation failed.  Property key is invalid [bad]", check(v, "db.url=x\ndb.user=sa\nbad=1\n")[0]);
    }

    @Test
    public void serverServiceNeedsListeningHostAndPort() throws Exception {
        ServerSocket listening = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        AntiVirusValidator v = new AntiVirusValidator();
        v.setHost("127.0.0.1");
        v.setPort(String.valueOf(listening.getLocalPort()));
        v.setTimeout("2000");
        assertEquals(0, v.validate().getMessageCount());
        listening.close();
        assertEquals("Could not connect to antivirus server at [127.0.0.1&#58;" + listening.getLocalPort() + "].",
                v.validate().getErrors().get(0).getMessage());

        v.setHost("NONE");
        assertEquals("the magic host name skips the check", 0, v.validate().getMessageCount());
        v.setHost("");
        assertEquals("Host cannot be null", v.validate().getErrors().get(0).getMessage());
        v.setHost("127.0.0.1");
        v.setPort("0");
        assertEquals("Port cannot be [0].  Please specify a valid port.", v.validate().getErrors().get(0).getMessage());
    }
}
