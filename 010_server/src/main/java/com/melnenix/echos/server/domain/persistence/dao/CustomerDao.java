/*
 * Declares the Customer DAO, keyed by Integer, adding a single lookup of a customer by its name.
 */
package com.melnenix.echos.server.domain.persistence.dao;

import com.melnenix.echos.server.api.domain.model.customer.Customer;
import com.melnenix.echos.server.core.framework.dao.GenericDAO;

public interface CustomerDao extends GenericDAO<Customer, Integer> {
	
	Customer getCustomerByName(String customerName);

}
