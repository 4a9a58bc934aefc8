package com.melnenix.echos.server.api.domain.service.host;

import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.model.host.IPAddress;

import java.util.List;
import java.util.Set;

/**
 * Provides access to the {@code IPAddress} entities hosts are reached by.
 */
public interface IPAddressService {

	List<IPAddress> findAllIPAddress(boolean orderByIPAddress);

	void addAddress(List<String> addressList, UserContext uc);

	void addAddress(String address, UserContext uc);

	void deleteAddress(List<String> addressList, UserContext uc);

	void deleteAddress(String ipAddress, UserContext uc);

	Set<IPAddress> findAvailableIPAddresses(int count);

	IPAddress findAddress(String ipAddress);
}
