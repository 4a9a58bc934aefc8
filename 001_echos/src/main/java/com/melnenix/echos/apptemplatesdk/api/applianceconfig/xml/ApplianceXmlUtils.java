package com.melnenix.echos.apptemplatesdk.api.applianceconfig.xml;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Application;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ApplianceTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ApplicationConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ApplicationTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * This class expose common methods used to marshall
 * / unmarshall a Cloud Appliance structure to XML.
 *
 */
public class ApplianceXmlUtils {

    /**
     * Field initializers run in declaration order, so the factory must stay above xmlMapping,
     * which uses it; swapping the two lines would dereference a null factory.
     */
    private ApplianceXmlMappingFactory factory = new ApplianceXmlMappingFactory();
    private ApplianceXmlMapping xmlMapping = factory.getApplianceXmlMapping();

    public ApplianceXmlUtils() {
    }

    
    /**
     * Loads an Appliance structure from a given XML file and returns.
     * 
     * When an Appliance is loaded from XML, the associated Appliance / Application
     * Templates are also loaded from the Template Repository.  Appliance XML files do not
     * imbed full Templates, they only have references to them 
     *
     * @param File applianceFile file with XML representation of an Appliance.
     * @param TemplateRepository tR 
	 * @throws RuntimeException for all nested exceptions            
     * @throws RuntimeException When a needed Template could not be found
     * @return Appliance initialized from xml file and associated templates
     */
    public Appliance load(final File applianceFile, final TemplateRepository tR ) {
    	
		String text = null;
		// Any read failure, including a missing file, is rethrown as an unchecked RuntimeException
		// that wraps the cause. The file is decoded as UTF-8.
		try {
			text = FileUtils.readFileToString(applianceFile, "UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		return load(text, tR);
		
    }
    
    
    /**
     * Loads an Appliance structure from a given XML stream and returns.
     * 
     * When an Appliance is loaded from XML, the associated Appliance / Application
     * Templates are also loaded from the Template Repository.  Appliance XML streams do not
     * imbed full Templates, they only have references to them 
     *
     * @param String applianceXml an XML stream representing a Cloud Appliance
     * @param TemplateRepository tR repository the templates are looked up in
     * @throws RuntimeException When a needed Template could not be found
     * @return Appliance loaded from given XML 
     */
    public Appliance load(final String applianceXml, final TemplateRepository tR ) {

    	Appliance loadedAppliance = this.xmlMapping.fromXML(applianceXml);

        // locate the appliance template
        ApplianceTemplate applianceTemplate = tR.getApplianceTemplate(loadedAppliance.getTemplateKey());
        // An exact match on the template key is tried first; if there is none, the newest
        // appliance template for the same key is used instead.
        if (null == applianceTemplate) {
            applianceTemplate = tR.getNewestApplianceTemplate(loadedAppliance.getTemplateKey());
        }
        // When neither lookup finds a template, loading stops with a RuntimeException before any
        // application is resolved.
        if (null == applianceTemplate) {
            throwMissingTemplateException(loadedAppliance.getTemplateKey(), loadedAppliance.getName(), "appliance");
        }

        // locate the application templates
        Map<String, ApplicationTemplate> applicationTemplates = new HashMap<String, ApplicationTemplate>();
        ApplicationTemplate applicationTemplate;
        for (Application application : loadedAppliance.getApplications()) {
            applicationTemplate = tR.getApplicationTemplate(application.getTemplateKey());
            // On an exact-key miss, the fallback is the newest template with the same name among
            // the versions the appliance template allows for this application name. If the
            // appliance template has no configuration for that name, no fallback is tried.
            if (null == applicationTemplate) {
                // get the application configuration from the appliance template 
                ApplicationConfiguration ac = applianceTemplate.findApplicationConfiguration(application.getName());
                if (null != ac) {
                    applicationTemplate = tR.getNewestApplicationTemplate(application.getTemplateKey().getName(), ac.getAllowedApplicationTemplateVersions());
                }
            }
            if (null == applicationTemplate) {
                throwMissingTemplateException(application.getTemplateKey(), application.getName(), "application");
            }
            // The map is keyed by application name, so two applications with the same name keep
            // only the template resolved last.
            applicationTemplates.put(application.getName(), applicationTemplate);
        }
        // assign the templates to the application config tree
        loadedAppliance.assignTemplatesAfterLoad(applianceTemplate, applicationTemplates);
       
        return loadedAppliance;
    }

    
    
    
    
    /**
     * Always throws. A null key drops the name and version part from the message but still reports
     * the type and the node name.
     */
    private void throwMissingTemplateException(final TemplateKey key, final String name, final String templateType) {
        String keyInfo = null;
        if (null != key) {
            keyInfo = "Name: [" + key.getName() + "] Version: [" + key.getVersion() + "]";
        }
        String msg = "Could not find template for " + templateType + " \"" + name + "\"" + (null != keyInfo ? " " + keyInfo : "") + "\n" +
                     "Please make sure this exists in your local package repository and then try again."; 
        throw new RuntimeException(msg);
    }

   
    /**
     * Maps the given cloud appliance to an XML string.
     *
     * @param Appliance appliance
     * @return String formated XML string
     */
    public String toXML(final Appliance appliance) {
        return this.xmlMapping.toXML(appliance);
    }
    
    
    /**
     * Stores the cloud appliance in the given XML file.  No clean up of the 
     * file ahead of time is done, and the XML data wiil overwrite any previous content 
     * of the file.
     *
     * @param File file             
     * @param Appliance appliance 
     * @throws RuntimeException wrapper for all exceptions
     */
    public void save(final File file, final Appliance appliance) {

        String data = toXML(appliance);

        try {
            // Replaces any existing file content and writes it as UTF-8; an IOException is wrapped
            // in a RuntimeException.
            FileUtils.writeStringToFile(file, data, "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }    
}
