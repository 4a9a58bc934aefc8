package com.melnenix.echos.apptemplatesdk.api.repository;

/**
 * Type of template package.
 * 
 */
public enum TemplatePackageType
{

    /**
     * stringToType matches these constant names, not the metadata file names.
     */
    Appliance("appliance-template.xml"), Application("application-template.xml"), License("license-template.xml"),
    Extension("extension-template.xml");

    private final String metadataFileName;

    private TemplatePackageType(String metadataFileName)
    {
        this.metadataFileName = metadataFileName;
    }

    /**
     * @return the name of the template XML file that a package of this type holds
     */
    public String getMetadataFileName()
    {
        return metadataFileName;
    }

    /**
     * @return the type of that name, in any case, or null for null or an unknown name
     */
    public static TemplatePackageType stringToType(String type)
    {
        for (TemplatePackageType t : values())
        {
            if (t.name().equalsIgnoreCase(type))
            {
                return t;
            }
        }
        return null;
    }

}
