package com.melnenix.echos.server.api.domain.service.customer;

import com.melnenix.echos.server.api.domain.model.customer.Customer;

public interface CustomerService {

	Customer getCustomerByName(String name);

	Customer findCustomerById(Integer id);
}
