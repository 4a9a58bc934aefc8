package com.melnenix.echos.server.api.domain.service.command;

import java.io.Serializable;

/**
 * Key under which a submitted command is found again.
 */
public class CommandKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;

	public CommandKey(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CommandKey)) {
			return false;
		}
		CommandKey other = (CommandKey) obj;
		return id == null ? other.id == null : id.equals(other.id);
	}

	@Override
	public String toString() {
		return "CommandKey [id=" + id + "]";
	}
}
