package com.melnenix.echos.agent.client.messages;

/**
 * A file found by a FileSearch.
 */
public class FileInfo {

	private String name;

	private String path;

	private long lastModified;

	private long size;

	private boolean directory;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public boolean isDirectory() {
		return directory;
	}

	public void setDirectory(boolean directory) {
		this.directory = directory;
	}

	@Override
	public String toString() {
		return "FileInfo [name=" + name + ", path=" + path + ", lastModified=" + lastModified + ", size=" + size
		        + ", directory=" + directory + "]";
	}
}
