package com.melnenix.echos.apptemplatesdk.api.applianceconfig.data;

import com.melnenix.echos.apptemplatesdk.api.template.data.common.LicenseEnforcer;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.Licenseable;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.Template;

import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * A {@link Node} that is only enabled if its template, when {@link Licenseable}, is licensed
 * according to the license enforcer looked up through JNDI.
 */
public abstract class LicensedNode extends BaseNode {

	/**
	 * Looked up once when the class loads. If the JNDI lookup fails, the stack trace is printed
	 * and the enforcer stays null until setLicenseEnforcer is called.
	 */
	public static LicenseEnforcer enforcer = getLicenseEnforcer();

	/**
	 * A node must be both enabled in its own right and licensed.
	 */
	@Override
	public boolean isEnabled() {
		if (super.isEnabled() && isLicensed()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Templates that are not Licenseable always count as licensed. Licenseable ones count as
	 * unlicensed while no enforcer is set.
	 */
	public boolean isLicensed() {
		Template t = this.getTemplate();
		if (t instanceof Licenseable) {
			if (enforcer != null && enforcer.isLicensed((Licenseable) t)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Sets the enforcer where no JNDI context holds one (a program that runs without the server).
	 */
	public static void setLicenseEnforcer(LicenseEnforcer licenseEnforcer) {
		enforcer = licenseEnforcer;
	}

	private static LicenseEnforcer getLicenseEnforcer() {
		LicenseEnforcer enforcer = null;
		try {
			Hashtable<String, String> props = new Hashtable<String, String>();
			InitialContext ctx = new InitialContext(props);
			enforcer = (LicenseEnforcer) ctx.lookup("EchOSLicenseEnforcer");
		} catch (NamingException e) {
			e.printStackTrace();
		}
		return enforcer;
	}

}
