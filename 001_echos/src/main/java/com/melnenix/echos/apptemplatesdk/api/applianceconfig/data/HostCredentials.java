package com.melnenix.echos.apptemplatesdk.api.applianceconfig.data;

/**
 * The operating system account that EchOS uses on the host of a module. Two are equal when
 * user and password are.
 */
public class HostCredentials {

	private String user;

	private String password;

	public HostCredentials copy() {
		HostCredentials hc = new HostCredentials();
		hc.setUser(user);
		hc.setPassword(password);
		return hc;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public int hashCode() {
		return 31 * (user == null ? 0 : user.hashCode()) + (password == null ? 0 : password.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof HostCredentials)) {
			return false;
		}
		HostCredentials other = (HostCredentials) obj;
		return (user == null ? other.user == null : user.equals(other.user))
				&& (password == null ? other.password == null : password.equals(other.password));
	}
}
