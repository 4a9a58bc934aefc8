/*
 * Checks an OS user name and password on a remote host by having the host proxy run the OS
 * credentials validator with them, and turns the result into at most one message.
 */
package com.melnenix.echos.server.domain.service.validator;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessage;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessages;
import com.melnenix.echos.apptemplatesdk.api.validation.OsCredentialsValidator;
import com.melnenix.echos.server.domain.service.host.RemoteHostProxy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostAdministrativeUserValidator extends HostValidator {
	
	private static final Logger logger = LoggerFactory.getLogger(HostAdministrativeUserValidator.class); 
	private RemoteHostProxy hostProxy;
	private String usr = null;
	private String pwd = null;

	public HostAdministrativeUserValidator(RemoteHostProxy remoteHostProxy,String usr, String pwd){
		this.hostProxy = remoteHostProxy;
		this.usr = usr;
		this.pwd = pwd;
	}
	
	@Override
	public ValidationMessage run() {
		Map<String,String> args = new HashMap<String,String>();
		args.put("userName", this.usr);
		args.put("password", this.pwd);
		ValidationMessages msgs = this.hostProxy.runValidator(OsCredentialsValidator.class, args);
		// A null result and a null or empty error list both count as success, so run returns null.
		if (msgs != null) {
			List<ValidationMessage> errors = msgs.getErrors();
			if (errors != null && errors.size() > 0) {
				// Only the first error is reported; any later errors are dropped.
				return errors.get(0);
			}
		}
		return null;
	}

	@Override
	public String getName() {
		// The simple class name serves as the validator's name, so renaming the class changes it.
		return HostAdministrativeUserValidator.class.getSimpleName();
	}
}
