/*
 * Holds one attachment mapping: an attachment id and MIME type, keyed by a composite ID made of an
 * appliance configuration id, a configuration property id and a file name. The nested ID gives
 * value equality and a hash over those three parts, so it can act as a serializable composite
 * identifier or as a key in hash-based collections.
 */
package com.melnenix.echos.server.api.domain.model.appliance;

import java.io.Serializable;

/**
 * Mapping between optional attachments and the configuration properties of an appliance configuration.
 */

public class AttachmentMapping {
    
    private ID id;
    
    private String attachmentId;
    
    private String mimeType;

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    public String getAttachmentId() {
        return attachmentId;
    }
    
    public void setId(ID id) {
        this.id = id;
    }

    public ID getId() {
        return id;
    }

    public static class ID implements Serializable {
        private static final long serialVersionUID = 83432654621123L;
        
        private int applianceConfigId;
        private int configPropertyId;
        private String fileName;
        
        
        public int getApplianceConfigId() {
            return applianceConfigId;
        }
        public void setApplianceConfigId(int applianceConfigId) {
            this.applianceConfigId = applianceConfigId;
        }
        public String getFileName() {
            return fileName;
        }
        public void setFileName(String fileName) {
            this.fileName = fileName;
        }
        public void setConfigPropertyId(int configPropertyId) {
            this.configPropertyId = configPropertyId;
        }
        public int getConfigPropertyId() {
            return configPropertyId;
        }
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            
            AttachmentMapping.ID other = null;
            // An argument of any other type fails the cast here, and the method returns false
            // instead of propagating the exception.
            try {
                other = (AttachmentMapping.ID) obj;
            } catch (ClassCastException cce) {
                return false;
            }
                    
            // Two IDs are equal only when both numeric ids match and the file names are equal by
            // content.
            if ((other.getApplianceConfigId() == this.applianceConfigId) && 
                    (other.getConfigPropertyId() == this.configPropertyId) &&
                        (other.getFileName().equals(this.fileName))) {
                return true;            
            }
                            
            return false;
        }
        
        public int hashCode() {
            int fileNum = 777;
            
            // Slightly randomize the fileNum to prevent degenerate cases.  Also make sure that
            // the order matters.  e.g.  file1 and file 2 will have separate hash codes.
            int i = 0;
            // Each character is weighted by its 1-based position, so swapping characters changes
            // the sum. For "ab", fileNum = 777 - 1*97 - 2*98 = 484.
            for (i = 0; i < fileName.length(); i++) {
                fileNum -= ((i + 1) * fileName.charAt(i));
            }
            
            
            // After the loop, i equals the file name length, so an empty name hashes to 0. With
            // ids 1 and 2 and the name "ab", the result is (1+2) * 2 * 484 = 2904; large products
            // wrap around as int arithmetic does.
            return ((applianceConfigId + configPropertyId) * i * fileNum);
        }
        
    }
 
}
