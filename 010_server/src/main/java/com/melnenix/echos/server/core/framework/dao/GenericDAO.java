/*
 * Declares data-access operations for entities of type T, whose identifier type ID must be
 * Serializable.
 */
package com.melnenix.echos.server.core.framework.dao;

import java.io.Serializable;
import java.util.List;

public interface GenericDAO<T, ID extends Serializable> {

    T findById(ID id, boolean lock);

    List<T> findAll();

    List<T> findByExample(T exampleInstance, String... excludeProperty);

    T makePersistent(T entity);

    void makeTransient(T entity);

}
