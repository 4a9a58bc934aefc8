/*
 * Keeps attachment bytes as files in a fixed directory under the JVM temp dir, with one file for
 * each attachment, named by its id. addAttachment(byte[]) writes the bytes to a file under a newly
 * generated id and returns that id. findAttachmentById reads the file back into an Attachment with
 * fixed source, creator and import values and the file's modification time. Both methods get the
 * directory from getRootDir.
 */
package com.melnenix.echos.server.stub.misc;

import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.model.appliance.Attachment;
import com.melnenix.echos.server.api.domain.service.appliance.AttachmentService;
import com.melnenix.echos.server.api.domain.service.appliance.AttachmentSourceEnum;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.io.FileUtils;

public class AttachmentServiceStubImpl implements AttachmentService {

    public AttachmentServiceStubImpl() {
    }


    public String addAttachment(byte[] bytes, AttachmentSourceEnum attachmentSource, UserContext userContext) {
        throw new UnsupportedOperationException("Not supported.");
    }


    @Override
    public Attachment findAttachmentById(String attachmentId) {
        File rootDir = getRootDir();

        File attachmentFile = new File(rootDir, attachmentId);
        // Canonical paths are compared so that an id holding ".." or an absolute path cannot
        // resolve to a file outside the root directory; such ids, and ids with no file, return
        // null.
        if (!isInsideDir(rootDir, attachmentFile) || !attachmentFile.exists())
            return null;

        Date created = new Date(attachmentFile.lastModified());

        // build the attachment object
        Attachment attachment = new Attachment();
        try {
            attachment.setData(FileUtils.readFileToByteArray(attachmentFile));
        }
        catch (IOException e) {
            throw new RuntimeException("Failed to load attachment data from file: "+attachmentFile.getAbsolutePath(), e);
        }
        attachment.setSource(AttachmentSourceEnum.USER_UPLOAD.toString());
        attachment.setCreatedBy(1);
        attachment.setCreated(created);
        attachment.setFromImport(0);
        attachment.setId(attachmentId);

        return attachment;
    }


    public String addAttachment(byte[] blob) {
        File rootDir = getRootDir();

        String uniqueName = Attachment.generateUniqueId();

        File attachmentFile = new File(rootDir, uniqueName);

        try {
            FileUtils.writeByteArrayToFile(attachmentFile, blob);
        }
        catch (IOException e) {
            throw new RuntimeException("Failed to save attachment in file: "+attachmentFile.getAbsolutePath(), e);
        }

        return uniqueName;
    }


    public String addAttachment(String id, byte[] blob) {
        return null;
    }

    private static boolean isInsideDir(File baseDir, File file) {
        try {
            // The separator is appended so that a sibling such as "echos-attachment-stub2" does
            // not match the prefix and the root itself does not count as inside; an IOException
            // counts as outside.
            String basePath = baseDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        }
        catch (IOException e) {
            return false;
        }
    }

    private File getRootDir() {
        String tmpDir = System.getProperty("java.io.tmpdir");
        File rootDirFile = new File(tmpDir, "echos-attachment-stub");
        // The result of mkdirs is ignored; the directory is created if absent on every call.
        rootDirFile.mkdirs();

        return rootDirFile;
    }
}
