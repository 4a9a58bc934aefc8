/*
 * Base for per-host checks. Subclasses implement run, which returns an error message or null, and
 * getName, whose value is stamped on each message built by createValidationMessage.
 */
package com.melnenix.echos.server.domain.service.validator;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessage;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessageType;

public abstract class HostValidator
{
    public abstract ValidationMessage run();
    public abstract String getName();

    protected ValidationMessage createValidationMessage(String msg)
    {
        ValidationMessage v = new ValidationMessage();
        v.setMessage(msg);
        v.setSeverity(ValidationMessageType.error);
        v.setTargetId(null);  
        v.setValidatorName(getName());
        return v;
    }
    
    protected String getHostSummaryForMessage(String hostname, String ipAddress, String port)
    {
        String msg = null; 
        if (hostname != null)
        {
            msg = "Host " + hostname + "(" + ipAddress + ") ";
        }
        else
        {
            msg = "Host " + ipAddress + " ";
        }
        
        if (port != null)
        {
            msg += "Port " + port + " ";
        }
    
        return msg;
    }

}
