package com.melnenix.echos.agent.client.messages;

/**
 * Request to fetch a file resource from remote agent.
 * 
 */
public class GetFile extends EchosAgentRequest {

	/**
	 * File system path to fetch.
	 */
	private String path;

	/**
	 * Boolean flag to include directory size calculation (in bytes) in returned file information.
	 */
	private boolean calculateSizeIfDir = false;

	/**
	 * Boolean flag to download file content information and place it in the end of returned file
	 * information.
	 */
	private boolean downloadContentIfFile = false;

	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @param path
	 *            the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * @return the downloadContentIfFile
	 */
	public boolean isDownloadContentIfFile() {
		// Both flags start false, so a request that sets only the path asks for neither a
		// directory size nor file content.
		return downloadContentIfFile;
	}

	/**
	 * @param downloadContentIfFile
	 *            the downloadContentIfFile to set
	 */
	public void setDownloadContentIfFile(boolean downloadContentIfFile) {
		this.downloadContentIfFile = downloadContentIfFile;
	}

	/**
	 * @return the calculateSizeIfDir
	 */
	public boolean isCalculateSizeIfDir() {
		return calculateSizeIfDir;
	}

	/**
	 * @param calculateSizeIfDir
	 *            the calculateSizeIfDir to set
	 */
	public void setCalculateSizeIfDir(boolean calculateSizeIfDir) {
		this.calculateSizeIfDir = calculateSizeIfDir;
	}
}
