/*
 * In-memory store mapping random UUID strings to byte arrays, with add, lookup, bulk seeding and
 * removal.
 */
package com.melnenix.echos.appbuilder.cli;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AttachmentServiceCLI {

    private final Map<String, byte[]> attachmentStore = new HashMap<String, byte[]>();

    public synchronized String addAttachment(byte[] content) {

        String identifier = UUID.randomUUID().toString();

        // An identifier already present throws rather than overwriting stored content.
        if (attachmentStore.get(identifier) == null) {
            attachmentStore.put(identifier, content);
        } else {
            throw new IllegalStateException("UUID collision in attachment store!  Try again.");
        }

        return identifier;
    }

    public synchronized byte[] getAttachment(String identifier) {
        return attachmentStore.get(identifier);
    }

    /**
     * Returns the live map, so callers can read and change entries directly.
     */
    public Map<String, byte[]> getAttachmentMap() {
        return attachmentStore;
    }

    /**
     * putAll replaces content under any identifier already stored.
     */
    public void seedAttachments(Map<String, byte[]> attachments) {
        attachmentStore.putAll(attachments);
    }

    public void removeAttachment(String identifier) {
        attachmentStore.remove(identifier);
    }
}
