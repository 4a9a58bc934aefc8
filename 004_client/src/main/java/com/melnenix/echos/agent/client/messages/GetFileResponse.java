package com.melnenix.echos.agent.client.messages;

/**
 * Response to a GetFile request.
 */
public class GetFileResponse extends EchosAgentResponse {

	/**
	 * File system path that was requested.
	 */
	private String path;

	private boolean exists;

	private boolean directory;

	/**
	 * Length of a file, or the size of the files in a directory if it was asked for.
	 */
	private long size;

	/**
	 * Content of a file, if it was asked for.
	 */
	private byte[] content;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean exists() {
		return exists;
	}

	public void setExists(boolean exists) {
		this.exists = exists;
	}

	public boolean isDirectory() {
		return directory;
	}

	public void setDirectory(boolean directory) {
		this.directory = directory;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	@Override
	public String toString() {
		return "GetFileResponse [path=" + path + ", exists=" + exists + ", directory=" + directory + ", size=" + size
		        + ", content=" + (content != null ? content.length + " bytes" : null) + ", toString()="
		        + super.toString() + "]";
	}
}
