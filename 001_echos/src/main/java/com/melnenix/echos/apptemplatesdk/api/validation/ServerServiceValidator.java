package com.melnenix.echos.apptemplatesdk.api.validation;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.PropertyGroup;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessage;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessageType;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessages;

/**
 * Base class for validators that validate connectivity to a server.
 * 
 * The default property names are setup as follows:
 *    <PRE>
 *    protected String hostPropertyName = "host";
 *    protected String portPropertyName = "port";
 *    protected String timeoutPropertyName = "timeout";
 *    </PRE>
 * 
 *    Different property names can be set through setHostPropertyName,
 *    setPortPropertyName and setTimeoutPropertyName.
 * 
 * By default the timeout property is 30000 ms.
 */
public abstract class ServerServiceValidator implements Validator, HostOnlyValidator, BeanValidator {

    protected String hostPropertyName = "host";
    protected String portPropertyName = "port";
    protected String timeoutPropertyName = "timeout";

    protected String hostStr = null;
    protected String portStr = null;
    protected String timeoutStr = null;
	
    protected static final int DEFAULT_READ_TIMEOUT = 30000;    // millis

    /**
     * Host value that makes validate() skip doValidate(); matched after trimming and ignoring
     * case.
     */
    protected static final String MAGIC_SKIP_VALIDATION_HOSTNAME = "NONE";


    public ServerServiceValidator() {
        // The default is stored as a string so it goes through the same parsing as a configured
        // timeout.
        setTimeout(Integer.toString(DEFAULT_READ_TIMEOUT));
    }

    /**
     * Called only after host, timeout and port pass the checks in validate(); throw to fail, and
     * the exception message becomes the error text.
     */
    abstract protected void doValidate() throws Exception;

    public void setHost(String host) {
        this.hostStr = host;
    }

    public void setPort(String port) {
        this.portStr = port;
    }

    public void setTimeout(String timeout) {
        this.timeoutStr = timeout;
    }

	/**
	 * @return the host
	 */
	public String getHost() {
		return hostStr;
	}

	/**
	 * @return the port
	 */
	public int getPort() {
		// Throws NumberFormatException when no port was set or it is not a number.
		return Integer.valueOf(portStr);
	}

	/**
	 * @return the timeout (milliseconds)
	 */
	public int getTimeout() {
		// Only a missing value falls back to 30000 ms; a non-numeric one throws
		// NumberFormatException.
		return timeoutStr != null ? Integer.valueOf(timeoutStr) : DEFAULT_READ_TIMEOUT;
	}

	/**
	 * @return the timeoutPropertyName
	 */
	public String getTimeoutPropertyName() {
		return timeoutPropertyName;
	}

	/**
	 * @param timeoutPropertyName the timeoutPropertyName to set
	 */
	public void setTimeoutPropertyName(String timeoutPropertyName) {
		this.timeoutPropertyName = timeoutPropertyName;
	}

	/**
	 * @return the portPropertyName
	 */
	public String getPortPropertyName() {
		return portPropertyName;
	}

	/**
	 * @param portPropertyName the portPropertyName to set
	 */
	public void setPortPropertyName(String portPropertyName) {
		this.portPropertyName = portPropertyName;
	}

	/**
	 * @return the hostPropertyName
	 */
	public String getHostPropertyName() {
		return hostPropertyName;
	}

	/**
	 * @param hostPropertyName the hostPropertyName to set
	 */
	public void setHostPropertyName(String hostPropertyName) {
		this.hostPropertyName = hostPropertyName;
	}

	@Override
	public void validate(Object target, ValidationMessages errors) {
        // target is null when called through validate(); the host, port and
        // timeout then come from the values set through the setters.
    	PropertyGroup pg = null;
		// With a target, all three values are replaced, by null where the property is absent. A
		// missing timeout then means 30000 ms, but a missing port fails even if setPort was
		// called. The cast is outside the try, so a non-PropertyGroup target throws instead of
		// producing a message.
		if (target != null) {
	        pg = (PropertyGroup) target;
	        hostStr = getPropertyValue(pg, hostPropertyName);
	        portStr = getPropertyValue(pg, portPropertyName);
	        timeoutStr = getPropertyValue(pg, timeoutPropertyName);
		}
        
        // Checks run host, timeout, port, and only the first failure is reported. A non-numeric
        // timeout or port throws NumberFormatException, and its message becomes the error text.
        try {
            if (hostStr == null || "".equals(hostStr)) {
                throw new Exception("Host cannot be null");
            }
            int timeout = timeoutStr != null ? Integer.valueOf(timeoutStr) : DEFAULT_READ_TIMEOUT;
            if (timeout <= 0) {
                throw new Exception("Timeout cannot be ["
                        + timeout + "].  Please specify a positive, non-zero timeout in milliseconds.");
            }
            if (portStr == null) {
                throw new Exception("Port cannot be null");
            }
            int port = Integer.valueOf(portStr);
            if (port <= 0) {
                throw new Exception("Port cannot be ["
                        + port + "].  Please specify a valid port.");
            }

            // skip validation for hosts marked with the magic value
            if ("NONE".equalsIgnoreCase(hostStr.trim())) {
                // Reached only after the checks, so "NONE" still needs a positive timeout and
                // port. " none " also skips.
                System.out.println("Hostname was ["
                                + hostStr + "] so skipping validation.");
                return;
            }

            this.doValidate();

        } catch (Exception e) {

            // Every failure, including one from doValidate(), yields exactly one error-severity
            // message.
            ValidationMessage validationMsg = new ValidationMessage();
            validationMsg.setMessage(e.getMessage());
            validationMsg.setInternalMessage(e.getMessage());
            validationMsg.setSeverity(ValidationMessageType.error);

            // Only set for a PropertyGroup target; the setter path leaves the target id unset.
            if (pg != null) {
            	validationMsg.setTargetId(pg.getId());
            }
            
            errors.addError(validationMsg);
        }
	}

    protected String getPropertyValue( PropertyGroup target, String propertyName ) {
        String valueStr = null;
        // Null when the property is absent or has no value.
        Property prop = target.findPropertyByName(propertyName);
        if (null != prop) {
            valueStr = prop.getValue();
        }
        return valueStr;
    }
    
	@Override
    public boolean supports(Class<?> beanClass) {
		return PropertyGroup.class.isAssignableFrom(beanClass);
    }

	@Override
	public String getName() {
		return this.getClass().getName();
	}

	/**
	 * Validates using the host, port and timeout set through the setters.
	 */
	@Override
	public ValidationMessages validate() {
		// A fresh collection per call; empty means validation passed.
		ValidationMessages errs = new ValidationMessages();
		this.validate(null, errs);
		return errs;
	}
	
	@Override
	public boolean isUiValidator() {
	    return false;
	}

    @Override
    public void setAttachmentProvider(AttachmentProvider attProvider) {
    }

}
