/*
 * Registers the enforcer instance in a JNDI naming context under the name EchOSLicenseEnforcer
 * when init() is called, so other code can look it up; subclasses supply the license checks.
 */
package com.melnenix.echos.server.core.service.license;

import com.melnenix.echos.apptemplatesdk.api.template.data.common.LicenseEnforcer;

import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public abstract class BaseLicenseEnforcer implements LicenseEnforcer
{
    public void init()
    {
        try
        {
            // bind ourselves in the naming context for fetching
            InitialContext context = new InitialContext(new Hashtable());
            context.bind("EchOSLicenseEnforcer",this);
        }
        catch (NamingException e)
        {
            // A naming failure only prints the stack trace, so init() returns normally and the
            // enforcer is simply not bound.
            e.printStackTrace();
        }
    }
}
