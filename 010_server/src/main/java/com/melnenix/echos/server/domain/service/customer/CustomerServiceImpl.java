package com.melnenix.echos.server.domain.service.customer;

import com.melnenix.echos.server.api.domain.model.customer.Customer;
import com.melnenix.echos.server.api.domain.service.customer.CustomerService;
import com.melnenix.echos.server.core.framework.entity.EntityService;
import com.melnenix.echos.server.domain.persistence.dao.CustomerDao;
import com.melnenix.echos.server.domain.persistence.hibernate.CustomerHibernateDAO;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("customerService")
@Transactional
public class CustomerServiceImpl extends EntityService implements CustomerService {

	private CustomerDao customerDao;

	public void init() {
		customerDao = new CustomerHibernateDAO(sessionFactory);
	}

	public Customer getCustomerByName(String name) {
		return customerDao.getCustomerByName(name);
	}

	public Customer findCustomerById(Integer id) {
		return customerDao.findById(id, false);
	}
}
