/*
 * Declares IPAddress queries: one address by its string form, the addresses without a host, and
 * all addresses ordered by address.
 */
package com.melnenix.echos.server.domain.persistence.dao;

import com.melnenix.echos.server.api.domain.model.host.IPAddress;
import com.melnenix.echos.server.core.framework.dao.GenericDAO;

import java.util.List;

public interface IPAddressDao extends GenericDAO<IPAddress, Integer> {

	IPAddress findByAddress(String address);

	List<IPAddress> findAddressesWithoutHost();

	List<IPAddress> findAddressesOrderByIPAddress();

}
