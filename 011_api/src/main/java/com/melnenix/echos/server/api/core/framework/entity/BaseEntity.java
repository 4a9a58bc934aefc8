package com.melnenix.echos.server.api.core.framework.entity;

import java.io.Serializable;

/**
 * An entity the EchOS server keeps in its database, identified by its generated id.
 */
public abstract class BaseEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	protected Integer id;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
}
