package com.melnenix.echos.agent.client.messages;

/**
 * Customize the agent's Automount configuration to connect to a new CIFS mount.
 */
public class FileShareConfigRequest extends EchosAgentRequest {

	/**
	 * Allowed operation.
	 */
	public static final String OPERATION_CUSTOMIZE = "customize";

	/**
	 * Allowed operation.
	 */
	public static final String OPERATION_UNCUSTOMIZE = "uncustomize";

	/**
	 * Unique name of the file share for which the credentials are being
	 * specified.
	 */
	private String fileShare;

	/**
	 * Universal Naming Convention (UNC) path for the file share.
	 */
	private String fileShareURL;

	/**
	 * User name to use to connect to the file share.
	 */
	private String username;

	/**
	 * Password for the user to connect to the file share.
	 */
	private String password;

	/**
	 * Operation to be performed on the file share.
	 */
	private String operation;

	/**
	 * Local directory where the file share is mounted.
	 */
	private String mountPoint;

	/**
	 * If the file share is writable set this to true.
	 */
	private boolean writable;

	/**
	 * Return the FileShare name.
	 * 
	 * @see fileShare
	 */
	public String getFileShare() {
		return fileShare;
	}

	/**
	 * Set the FileShare name.
	 * 
	 * @see fileShare
	 */
	public void setFileShare(String fileShare) {
		this.fileShare = fileShare;
	}

	/**
	 * Get the CIFS URL of the FileShare
	 * 
	 * @see fileShareURL
	 */
	public String getFileShareURL() {
		return fileShareURL;
	}

	/**
	 * Set the CIFS URL of the FileShare
	 * 
	 * @see fileShareURL
	 */
	public void setFileShareURL(String fileShareURL) {
		this.fileShareURL = fileShareURL;
	}

	/**
	 * Mount point for the FileShare.
	 * 
	 * @see mountPoint
	 */
	public String getMountPoint() {
		return mountPoint;
	}

	/**
	 * Mount point for the FileShare.
	 * 
	 * @see mountPoint
	 */
	public void setMountPoint(String mountPoint) {
		this.mountPoint = mountPoint;
	}

	/**
	 * Return the username used to connect to the FileShare.
	 * 
	 * @see username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * Set the username used to connect to the FileShare
	 * 
	 * @see username
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Return the password used to connect to the FileShare.
	 * 
	 * @see password
	 */
	public String getPassword() {
		// Returns the password in clear text; toString is the only place in this class that masks
		// it.
		return password;
	}

	/**
	 * Set the password used to connect to the FileShare.
	 * 
	 * @see password
	 */
	public void setPassword(String password) {
		// Stored exactly as given, with no encoding or masking.
		this.password = password;
	}

	/**
	 * Set the operation to be performed on the FileShare
	 * 
	 * @see operation
	 */
	public void setOperation(String operation) {
		// Nothing here checks the value; OPERATION_CUSTOMIZE and OPERATION_UNCUSTOMIZE are the
		// allowed operations named in this class.
		this.operation = operation;
	}

	/**
	 * Return the operation to be performed on the FileShare
	 * 
	 * @see operation
	 */
	public String getOperation() {
		return operation;
	}

	/**
	 * Set the writable status of the FileShare
	 * 
	 * @see writable
	 */
	public void setWritable(boolean writable) {
		// writable is a primitive, so a request where it was never set reads as not writable.
		this.writable = writable;
	}

	/**
	 * Return the writable status of the FileShare
	 * 
	 * @see writable
	 */
	public boolean isWritable() {
		return writable;
	}

	@Override
	public String toString() {
		// The password shows as **** when set and as null when not, so the output reveals only
		// whether one was given. The parent's string is appended at the end.
		return "FileShareConfigRequest [fileShare=" + fileShare
				+ ", fileShareURL=" + fileShareURL + ", mountPoint="
				+ mountPoint + ", username=" + username + ", password="
				+ (password != null ? "****" : null) + ", operation=" + operation + ", writable="
				+ writable + ", toString()=" + super.toString() + "]";
	}
}
