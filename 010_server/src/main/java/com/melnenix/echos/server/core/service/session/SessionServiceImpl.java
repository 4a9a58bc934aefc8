/*
 * Supplies the acting user and customer for server code. In installer mode the user is the system
 * user from the repository and the customer is the one named "Default". Otherwise the user comes
 * from the Spring Security authentication of the current thread. The context methods build a fresh
 * UserContext from these lookups on every call, so nothing is cached between calls.
 */
package com.melnenix.echos.server.core.service.session;

import com.melnenix.echos.server.api.core.framework.configuration.EchosServerConfiguration;
import com.melnenix.echos.server.api.core.service.session.SessionService;
import com.melnenix.echos.server.api.core.service.user.User;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.core.service.user.UserRepository;
import com.melnenix.echos.server.api.domain.model.customer.Customer;
import com.melnenix.echos.server.api.domain.service.customer.CustomerService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class SessionServiceImpl implements SessionService {
	/**
	 * All three collaborators are mandatory injections; the Spring context refuses to create this
	 * bean if any of them is missing.
	 */
	@Autowired(required=true)
	private EchosServerConfiguration serverConfig;
	@Autowired(required=true)
	private UserRepository userRepository;
	@Autowired(required=true)
	private CustomerService customerService;
	
	public User getCurrentUser() {
		User user = null;
		// Installer mode skips Spring Security, so a user is available even when nobody has logged
		// in.
		if (serverConfig.isInstallerMode()) {
			user = userRepository.findSystemUser();
		} else {
			Authentication authenticationContext = SecurityContextHolder.getContext().getAuthentication();
			// With no authentication bound to the thread there is no user to return, so the call
			// fails instead of yielding null.
			if (authenticationContext==null) {
				throw new IllegalStateException("Authentication context is missing");
			}
			// The principal must be a User instance; any other principal type raises
			// ClassCastException here.
			user = (User) authenticationContext.getPrincipal();
		}
		return user;
	}
	public Customer getCurrentCustomer() {
		Customer customer = null;
		if (serverConfig.isInstallerMode()) {
			customer = customerService.getCustomerByName("Default");
			return customer;
		} else {
			throw new UnsupportedOperationException("Not implemented yet.");
		}
		
	}
	
	
	/* (non-Javadoc)
	 * @see com.melnenix.echos.server.core.service.session.SessionService#getCurrentUserContext()
	 */
	@Override
	public UserContext getCurrentUserContext() {
		UserContext uc = new UserContext();
		uc.setCustomer(getCurrentCustomer());
		uc.setUser(getCurrentUser());
		return uc;
	}
	
	
	
	public User getSystemUser() {
		return userRepository.findSystemUser();
	}
	public Customer getDefaultCustomer() {
		return customerService.getCustomerByName("Default");
	}
	
	
	
	/* (non-Javadoc)
	 * @see com.melnenix.echos.server.core.service.session.SessionService#getSystemUserContext()
	 */
	@Override
	public UserContext getSystemUserContext() {
		UserContext uc = new UserContext();
		// The system context depends neither on installer mode nor on login: it always pairs the
		// system user with the "Default" customer.
		uc.setUser(this.getSystemUser());
		uc.setCustomer(this.getDefaultCustomer());
		return uc;
	}
	
	public UserContext getInstallerOldUserContext() {
		UserContext uc = new UserContext();
		uc.setUser(this.getCurrentUser());
		// The user still follows the installer-mode rule of getCurrentUser; only the customer is
		// fixed, by the name "installer_old".
		uc.setCustomer(customerService.getCustomerByName("installer_old"));
		return uc;
	}

}
