/*
 * Describes one attachment as a plain bean of an id, a file name, a digest string and a byte size,
 * and SendCommand carries a list of these as its module attachments. The accessors read or write
 * their field with no checks, so unset strings stay null.
 */
package com.melnenix.echos.agent.client.messages;

public class AttachmentSummary {
	/** Name of attachment. */
    private String attachmentId;
    /** Name of zipped file. */
    private String attachmentFilename;
    /** Zipped File Digest. */
    private String attachmentDigest;
    /** Zipped File size in bytes. */
    private long attachmentSizeInBytes;

    
    public String getAttachmentId() {
		return attachmentId;
	}
	public void setAttachmentId(String attachmentId) {
		this.attachmentId = attachmentId;
	}
	public String getAttachmentFilename() {
		return attachmentFilename;
	}
	public void setAttachmentFilename(String attachmentFilename) {
		this.attachmentFilename = attachmentFilename;
	}
	public String getAttachmentDigest() {
		return attachmentDigest;
	}
	public void setAttachmentDigest(String attachmentDigest) {
		this.attachmentDigest = attachmentDigest;
	}
	/**
	 * Gives 0 until a size is set, since the field is a primitive long.
	 */
	public long getAttachmentSizeInBytes() {
		return attachmentSizeInBytes;
	}
	public void setAttachmentSizeInBytes(long attachmentSizeInBytes) {
		this.attachmentSizeInBytes = attachmentSizeInBytes;
	}
}
