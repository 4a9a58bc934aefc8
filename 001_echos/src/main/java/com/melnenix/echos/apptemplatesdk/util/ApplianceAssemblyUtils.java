package com.melnenix.echos.apptemplatesdk.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helpers for assembling appliance configurations.
 */
public class ApplianceAssemblyUtils {

	private ApplianceAssemblyUtils() {
	}

	/**
	 * @return a name for a new appliance, made unique by the time it is created at
	 */
	public static String generateDefaultApplianceName() {
		return "Appliance_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	}
}
