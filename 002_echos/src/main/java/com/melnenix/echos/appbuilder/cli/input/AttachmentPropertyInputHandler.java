/*
 * Reads an attachment property by asking for a local file path, turning the file into bytes and
 * storing them through the attachment service, whose returned string becomes the property value.
 * An existing value is kept when the user accepts the shown default, and an optional one can be
 * dropped by typing remove. Files whose template MIME type begins with x-appliance/ are opened as
 * appliance archives, asking for a password when encrypted, and re-serialized from their
 * configuration; any other file is copied byte for byte. Bad paths and I/O errors throw
 * ValidationException so ConsoleUI asks again.
 */
package com.melnenix.echos.appbuilder.cli.input;

import com.melnenix.echos.appbuilder.ValidationException;
import com.melnenix.echos.appbuilder.cli.AttachmentServiceCLI;
import com.melnenix.echos.appbuilder.cli.ConsoleUI;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.xml.ApplianceXmlUtils;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.AttachmentPropertyTemplate;
import com.melnenix.echos.server.api.domain.model.appliancearchive.ApplianceArchive;
import com.melnenix.echos.server.domain.service.appliancearchive.ApplianceArchiveReaderWriter;
import com.melnenix.echos.apptemplatesdk.archive.AppliancePropertyFileSerializer;
import com.melnenix.echos.apptemplatesdk.archive.EncryptedArchiveUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AttachmentPropertyInputHandler extends BaseInputHandler {

    private final AttachmentServiceCLI attachmentService;
    private final TemplateRepository templateRepository;

    protected AttachmentPropertyInputHandler(ConsoleUI cUI, TemplateRepository templateRepository, AttachmentServiceCLI attachmentService) {
        super(cUI);
        this.attachmentService = attachmentService;
        this.templateRepository = templateRepository;
    }

    @Override
    public String prompt(Property prop) throws ValidationException {
        AttachmentPropertyTemplate propT = (AttachmentPropertyTemplate) prop.getPropertyTemplate();
        String currentValue = prop.getValue();
        boolean hasCurrentValue = !("".equals(currentValue) || (currentValue == null));
        // The default is a label, not a path: accepting it with an empty line returns that same
        // text, which is detected below. Example: filename logo.png gives "Keep existing
        // logo.png".
        String defaultValue = hasCurrentValue ? "Keep existing " + propT.getFilename() : null;
        boolean isOptional = propT.getOptional();
        String prompt = propT.getLabel();

        if(isOptional && hasCurrentValue) {
            prompt += " [Enter \"remove\" to delete]";
        }

        // Required unless the template is optional; a secure template masks the label and requires
        // the answer twice.
        String result = cUI.prompt(prompt, !isOptional, propT.getSecure(), defaultValue);

        if(hasCurrentValue) {
            // Accepting the default returns the stored value untouched, skipping all file
            // handling.
            if(defaultValue.equals(result)) {
                return currentValue;
            } else if(isOptional && "remove".equals(result)) {
                attachmentService.removeAttachment(currentValue);
                result = null;
            }
        }

        if(result != null) {
            File location = new File(result);
            if(!location.exists()) {
                throw new ValidationException("Specified location does not exist.  Please enter a valid file path.");
            }
            if(!location.isFile()) {
                throw new ValidationException("Specified location does not reference a file.");
            }

            BufferedInputStream input = null;

            try {
                byte[] bytes = null;
                String mimeType = propT.getMimeType();
                if(mimeType.toLowerCase().startsWith("x-appliance/")) {
                    ApplianceArchive aa = null;
                    ApplianceArchiveReaderWriter aarw = new ApplianceArchiveReaderWriter();

                    if(EncryptedArchiveUtil.isEchosEncryptedArchive(location)) {
                        do {
                            try
                            {
                                // A secure required prompt, so the password is typed twice each
                                // attempt; any failure to read the archive, whatever its cause,
                                // re-asks without limit until one read succeeds.
                                String password = cUI.prompt("Please enter the password for this archive",true,true,null);
                                aa = aarw.readArchive(location, password.toCharArray());
                            } catch (Throwable t) {
                                cUI.logError("Error reading archive.  Bad password?");
                            }
                        } while(aa == null);
                    } else {
                        aa = aarw.readArchive(location, null);
                    }

                    Appliance importedAppliance = new ApplianceXmlUtils().load(aa.getConfiguration(), templateRepository);
                    // Text after the first slash is the serializer prefix; example:
                    // x-appliance/base gives base.
                    String prefix = mimeType.substring(mimeType.indexOf('/') + 1);
                    bytes = AppliancePropertyFileSerializer.serialize(importedAppliance, prefix);

                } else {
                    // The file size is only the starting capacity; the loop copies 2048-byte
                    // chunks until read returns -1.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream((int) location.length());
                    input = new BufferedInputStream(new FileInputStream(location));
                    byte[] buffer = new byte[2048];
                    int read = -1;

                    while((read = input.read(buffer)) >= 0) {
                        baos.write(buffer, 0, read);
                    }
                    bytes = baos.toByteArray();
                }
                // The service's return value replaces the path as the property value.
                result = attachmentService.addAttachment(bytes);
            } catch(IOException ioe) {
                ioe.printStackTrace();
                // Wrapping in ValidationException makes ConsoleUI.prompt re-ask instead of
                // aborting.
                throw new ValidationException("Error while handling attachment content.");
            } finally {
                // Only the plain-file branch opens a stream; the archive branch leaves input null.
                if(input != null) {
                    try
                    {
                        input.close();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        return result;
    }
}
