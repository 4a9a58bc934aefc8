package com.melnenix.echos.agent.client.messages;

import java.util.List;

/**
 * Response to a FileSearch: the files that matched.
 */
public class FileSearchResponse extends EchosAgentResponse {

	private List<FileInfo> matches;

	public List<FileInfo> getMatches() {
		return matches;
	}

	public void setMatches(List<FileInfo> matches) {
		this.matches = matches;
	}

	@Override
	public String toString() {
		return "FileSearchResponse [matches=" + matches + ", toString()=" + super.toString() + "]";
	}
}
