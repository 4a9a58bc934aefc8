package com.melnenix.echos.server.core.framework.entity;

import org.hibernate.SessionFactory;

/**
 * A service over entities of the database: it gets the session factory and makes its DAOs in
 * {@link #init()}.
 */
public abstract class EntityService {

	protected SessionFactory sessionFactory;

	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	public void init() {
	}
}
