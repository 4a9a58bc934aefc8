/*
 * Manages the stored pool of IP addresses through a Hibernate-backed DAO, covering listing,
 * adding, deleting and picking addresses not yet assigned to a host. init must run before any
 * other method, because it builds the DAO from the inherited sessionFactory and the field stays
 * null until then. The list forms of add and delete loop over the single-address forms, so a
 * failure partway through propagates out of the shared transaction. New addresses start with no
 * host, and deletion refuses an address whose host id is set.
 */
package com.melnenix.echos.server.domain.service.host;

import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.model.host.IPAddress;
import com.melnenix.echos.server.api.domain.service.host.IPAddressService;
import com.melnenix.echos.server.core.framework.entity.EntityService;
import com.melnenix.echos.server.domain.persistence.dao.IPAddressDao;
import com.melnenix.echos.server.domain.persistence.hibernate.IPAddressHibernateDAO;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.exception.ConstraintViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("ipService")
@Transactional
public class IPAddressServiceImpl extends EntityService implements IPAddressService {

	private IPAddressDao ipAddressDao;

	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void init() {
		// The DAO shares the session factory from EntityService, so every query below runs in the
		// transaction Spring opens around the calling method.
		ipAddressDao = new IPAddressHibernateDAO(sessionFactory);
	}

	@Override
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public List<IPAddress> findAllIPAddress(boolean orderByIPAddress) {
		List<IPAddress> all;
		// When the flag is true, the DAO's address-ordered query supplies the result; otherwise
		// findAll returns rows in whatever order it yields.
		if ( orderByIPAddress ){
			all = ipAddressDao.findAddressesOrderByIPAddress();
		} else {
			all = ipAddressDao.findAll();
		}
		return all;
	}


	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void addAddress(List<String> addressList, UserContext uc) {
		for(String address : addressList){
			addAddress(address, uc);
		}
	}

	@Override
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void addAddress(String address, UserContext uc) {
		// Without a user context the record is attributed to user id 0.
		int uid = 0;
		if (uc != null) {
			uid = uc.getUser().getId();
		}
		Date now = new Date();
		IPAddress theAddress = new IPAddress();
		theAddress.setUpdated(now);
		// A null host id leaves the address unassigned, which makes it visible to
		// findAddressesWithoutHost and deletable by deleteAddress.
		theAddress.setHostId(null);
		theAddress.setPrimaryOnHost(null);
		theAddress.setUpdatedBy(uid);
		theAddress.setAddress(address);
		try{
			ipAddressDao.makePersistent(theAddress);
		} catch (ConstraintViolationException e){
			throw new RuntimeException(address+" has already been configured in the system.");
		}
	}

	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void deleteAddress(List<String> addressList, UserContext uc) {
		for(String ipAddress : addressList){
			deleteAddress(ipAddress, uc);
		}
	}

	@Override
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public Set<IPAddress> findAvailableIPAddresses(int count) {
		Set<IPAddress> selectedAddresses = new HashSet<IPAddress>();
		List<IPAddress> addresses = ipAddressDao.findAddressesWithoutHost();
		// At most count addresses are taken from the unassigned list. For example, count 5 with 3
		// free addresses returns those 3, and count 0 returns an empty set. The HashSet drops the
		// DAO's ordering.
		for(int i=0; i<count; i++){
			if (i<addresses.size()){
				selectedAddresses.add(addresses.get(i));
			}
		}
		return selectedAddresses;
	}

	@Override
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public IPAddress findAddress(String ipAddress) {
		return ipAddressDao.findByAddress(ipAddress);
	}

	@Override
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void deleteAddress(String ipAddress, UserContext uc) {
		IPAddress addr = ipAddressDao.findByAddress(ipAddress);
		// An address still bound to a host is never removed, and the whole call fails.
		if(addr != null && addr.getHostId() != null){
			throw new RuntimeException("Can not delete an IP["+addr.getAddress()+"] when its in use, operation aborted.");
		}
		// An address that is not found is ignored without error.
		if ( addr != null ){
			ipAddressDao.makeTransient(addr);
		}
	}
}
