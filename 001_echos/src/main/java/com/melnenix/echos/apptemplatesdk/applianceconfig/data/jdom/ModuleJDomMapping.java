/*
 * Maps a Module to a JDOM element and back. It covers the shared component content plus short
 * name, template name, optional host binding and credentials, and the install, shared library, pid
 * file and permanent library paths. The password goes through EchosSecureFieldEncryptor on the way
 * out and on the way back in. It is written only when the module's appliance permits secure field
 * persistence.
 */
package com.melnenix.echos.apptemplatesdk.applianceconfig.data.jdom;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.HostBinding;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.HostCredentials;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.common.EchosSecureFieldEncryptor;

import org.jdom.Element;

public class ModuleJDomMapping extends CommonJDomMapping {
    
    public ModuleJDomMapping() {
    }

    public Object fromElement(Element e) {
        return loadModule(e);
    }

	@Override
	public Element toElement(String elementName, Object o) {
		return toElement(null, elementName, o);
	}

    public Element toElement(Element parent, String elementName, Object o) {
    	return addModuleContent(parent, elementName, (Module)o);
    }

    /**
     * Writing order is component content, shortName, templateName, hostBinding, hostCredentials,
     * then the four paths. Reading goes by name, so this order is not relied on.
     */
    private Element addModuleContent(Element parent, String name, Module o) {
    	if (o == null) { return null; }
        Element e = new Element(name);
        loadElementContentFromComponent(e, o);
        addContent(e, "shortName", o.getShortName());
        // Only the template's name is written, and on load it comes back as a plain string through
        // setTemplateName.
        addContent(e, "templateName", o.getModuleTemplate().getName());
        // Add any required complex elements
        HostBinding hostBinding = o.getHostBinding();
        if (hostBinding != null) {
            Element hostBindingE = new Element("hostBinding");
            addContent(hostBindingE, "ipAddress", hostBinding.getIpAddress());
            addContent(hostBindingE, "hostname", hostBinding.getHostname());
            addContent(hostBindingE, "port", hostBinding.getPort());
            e.addContent(hostBindingE);
        }
        // A module with no appliance counts as not permitting persistence, so its password is left
        // out.
        boolean persistPassword = false;
        if (o.getAppliance() != null) {
        	persistPassword = o.getAppliance().isAllowSecureFieldPersistence();
        }
        HostCredentials hostCredentials = o.getHostCredentials();
        if (hostCredentials != null) {
            Element hostBindingE = new Element("hostCredentials");
            addContent(hostBindingE, "user", hostCredentials.getUser());
            // When persistence is off or the password is null, the credentials element carries
            // only the user, and reloading it gives credentials without a password.
            if (persistPassword) {
            	// encrypt the password before storing
            	EchosSecureFieldEncryptor encryptor = new EchosSecureFieldEncryptor();
            	String pwd = hostCredentials.getPassword();
            	if (pwd != null) {
            		pwd = encryptor.encrypt(pwd);
            		addContent(hostBindingE, "password", pwd);
            	}
            }
            e.addContent(hostBindingE);
        }
        // Add any other required top level data not yet stored as attributes/properties
        String modInstallPath = o.getInstallDir();
        if (modInstallPath != null) {
            addContent(e, "moduleInstallPath", modInstallPath);
        }
        String sharedLibPath = o.getSharedLibPath();
        if (sharedLibPath != null) {
            addContent(e, "sharedLibPath", sharedLibPath);
        }
        String modulePidFilePath = o.getPidPath();
        if (modulePidFilePath != null) {
            addContent(e, "modulePidFilePath", modulePidFilePath);
        }
        String permanentLibPath = o.getPermanentLibPath();
        if (permanentLibPath != null) {
            addContent(e, "permanentLibPath", permanentLibPath);
        }
        if (parent != null) {
            parent.addContent(e);
        }
        return e;
    }

    /**
     * Elements absent from the input leave the matching fields null. A host binding or credentials
     * object is created only when its element exists.
     */
    private Module loadModule(Element e) {
    	if (e == null) { return null; }
    	Module m = new Module();
    	loadComponentFromElement(m, e);
    	m.setShortName(getString(e, "shortName"));
        m.setTemplateName(getString(e, "templateName"));
        // Set any other required top level data not yet loaded.
        Element hostBindingE = e.getChild("hostBinding");
        if (hostBindingE != null) {
            HostBinding hb = new HostBinding();
            hb.setIpAddress(getString(hostBindingE, "ipAddress"));
            hb.setHostname(getString(hostBindingE, "hostname"));
            // The port is read back as text through getString.
            hb.setPort(getString(hostBindingE, "port"));
            m.setHostBinding(hb);
        }
        Element hostCredentialsE = e.getChild("hostCredentials");
        if (hostCredentialsE != null) {
            HostCredentials hc = new HostCredentials();
            hc.setUser(getString(hostCredentialsE, "user"));
            String encryptedPwd = getString(hostCredentialsE, "password");
        	// Any stored password is decrypted, so the text under password must be in the form the
        	// encryptor produced.
        	if (encryptedPwd != null) {
        		EchosSecureFieldEncryptor encryptor = new EchosSecureFieldEncryptor();
        		hc.setPassword(encryptor.decrypt(encryptedPwd));
        	}
            m.setHostCredentials(hc);
        }
        // Paths are set straight from getString, so each missing element leaves its path null.
        m.setInstallDir(getString(e, "moduleInstallPath"));
        m.setSharedLibPath(getString(e, "sharedLibPath"));
        m.setPidPath(getString(e, "modulePidFilePath"));
        m.setPermanentLibPath(getString(e, "permanentLibPath"));
    	return m;
    }
    
}
