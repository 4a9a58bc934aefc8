package com.melnenix.echos.apptemplatesdk.api.repository;

import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ApplianceTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ApplicationTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ExtensionTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.LicenseTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.DomainTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;
import com.melnenix.echos.apptemplatesdk.api.template.xml.ApplianceTemplateXmlMapping;
import com.melnenix.echos.apptemplatesdk.api.template.xml.ApplianceTemplateXmlMappingFactory;
import com.melnenix.echos.apptemplatesdk.api.template.xml.ApplicationTemplateXmlMapping;
import com.melnenix.echos.apptemplatesdk.api.template.xml.ApplicationTemplateXmlMappingFactory;
import com.melnenix.echos.apptemplatesdk.api.template.xml.ExtensionTemplateXmlMappingFactory;
import com.melnenix.echos.apptemplatesdk.api.template.xml.LicenseTemplateXmlMappingFactory;

import java.io.File;
import java.util.List;

/**
 * A template package of a repository (an archive or a directory): the template XML it holds,
 * of one {@link TemplatePackageType}, and the templates read from it. Only application
 * packages have a bootstrap script, plug-ins and install resources.
 */
public abstract class TemplatePackage
{
    public static final String APPLIANCE_TEMPLATE_METADATA_FILENAME = "appliance-template.xml";
    public static final String APPLICATION_TEMPLATE_METADATA_FILENAME = "application-template.xml";
    public static final String LICENSE_TEMPLATE_METADATA_FILENAME = "license-template.xml";
    public static final String EXTENSION_TEMPLATE_METADATA_FILENAME = "extension-template.xml";
    public static final String METADATA_ENCODING = "UTF-8";

    protected ApplianceTemplateXmlMapping applianceXmlMapping = new ApplianceTemplateXmlMappingFactory().getApplianceTemplateXmlMapping();
    protected ApplicationTemplateXmlMapping applicationXmlMapping = new ApplicationTemplateXmlMappingFactory().getApplicationTemplateXmlMapping();

    private String id;
    private String templatePackageName;
    private TemplatePackageType templatePackageType;
    private String templateXml;
    private TemplateKey templateKey;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getTemplatePackageName()
    {
        return templatePackageName;
    }

    public void setTemplatePackageName(String templatePackageName)
    {
        this.templatePackageName = templatePackageName;
    }

    public TemplatePackageType getTemplatePackageType()
    {
        return templatePackageType;
    }

    public void setTemplatePackageType(TemplatePackageType templatePackageType)
    {
        this.templatePackageType = templatePackageType;
    }

    public String getTemplateXml()
    {
        return templateXml;
    }

    public void setTemplateXml(String templateXml)
    {
        this.templateXml = templateXml;
        this.templateKey = null;
    }

    /**
     * @return the key of the template this package holds
     */
    public TemplateKey getTemplateKey()
    {
        if (templateKey == null)
        {
            templateKey = loadTemplateHeader().getTemplateKey();
        }
        return templateKey;
    }

    public String getTemplateMetadataFilename()
    {
        return templatePackageType.getMetadataFileName();
    }

    public boolean isAppliance()
    {
        return templatePackageType == TemplatePackageType.Appliance;
    }

    public boolean isApplication()
    {
        return templatePackageType == TemplatePackageType.Application;
    }

    public boolean isLicense()
    {
        return templatePackageType == TemplatePackageType.License;
    }

    public ApplianceTemplate loadApplianceTemplate()
    {
        return applianceXmlMapping.fromXML(templateXml);
    }

    public ApplicationTemplate loadApplicationTemplate()
    {
        return applicationXmlMapping.fromXML(templateXml);
    }

    /**
     * @return the application template without its screens, modules and validators
     */
    public ApplicationTemplate loadApplicationTemplateHeader()
    {
        return applicationXmlMapping.fromXMLHeaderOnly(templateXml);
    }

    public ExtensionTemplate loadExtensionTemplate()
    {
        return new ExtensionTemplateXmlMappingFactory().getExtensionTemplateXmlMapping().fromXML(templateXml);
    }

    public LicenseTemplate loadLicenseTemplate()
    {
        return new LicenseTemplateXmlMappingFactory().getLicenseTemplateXmlMapping().fromXML(templateXml);
    }

    /**
     * @return the template of this package, of the class its type gives
     */
    public DomainTemplate loadTemplate()
    {
        switch (templatePackageType)
        {
            case Appliance:
                return loadApplianceTemplate();
            case Application:
                return loadApplicationTemplate();
            case License:
                return loadLicenseTemplate();
            default:
                return loadExtensionTemplate();
        }
    }

    /**
     * As {@link #loadTemplate()}; an application template comes without its screens and modules.
     */
    public DomainTemplate loadTemplateHeader()
    {
        return isApplication() ? loadApplicationTemplateHeader() : loadTemplate();
    }

    public abstract File getTemplatePackageFile();

    public File getInstallResourcesDirFile()
    {
        throw new UnsupportedOperationException("Only an unpacked application package has install resources");
    }

    public File getBootstrapScript()
    {
        throw new UnsupportedOperationException("Only an unpacked application package has a bootstrap script");
    }

    public File getPluginsDir()
    {
        throw new UnsupportedOperationException("Only an unpacked application package has plug-ins");
    }

    public List<File> getAvailablePluginFiles()
    {
        throw new UnsupportedOperationException("Only an unpacked application package has plug-ins");
    }

    public String getClasspathForPlugins()
    {
        throw new UnsupportedOperationException("Only an unpacked application package has plug-ins");
    }

    public void saveApplicationTemplate(ApplicationTemplate c)
    {
        throw new UnsupportedOperationException("Only an unpacked package can be saved");
    }

    public void saveApplianceTemplate(ApplianceTemplate c)
    {
        throw new UnsupportedOperationException("Only an unpacked package can be saved");
    }

    public void saveTemplateXml(String text)
    {
        throw new UnsupportedOperationException("Only an unpacked package can be saved");
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + " [name=" + templatePackageName + ", type=" + templatePackageType + ", id=" + id + "]";
    }
}
