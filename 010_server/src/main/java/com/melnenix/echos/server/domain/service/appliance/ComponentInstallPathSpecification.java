package com.melnenix.echos.server.domain.service.appliance;

/**
 * Input data used by the ComponentInstallPathBuilder to generate appropriate install paths
 * for application components.
 *
 * This input spec contains all the variables needed to determine the installation path.
 * This object is relevant for use at execution time and not data that is needed to be persisted
 * as part of the entity object data structure.  It is intended to be used in the composition of the
 * paths and build the data specified in the ComponentInstallPathBuilder object.
 */
public class ComponentInstallPathSpecification {
	/**
	 * The builder appends this under the component base path to form the shared lib dir.
	 */
	public static final String SHORT_NAME_APPLICATION_LIB = "LIB";
	/**
	 * Nothing is checked here: all string fields start null, and the builder asserts all seven are
	 * non-null before building.
	 */
	private String applianceInstallRootDir;
	private String shortApplianceName;
	private String shortApplicationName;
	private String shortComponentName;
	private String applicationTemplateVersion;
	private String applicationInstancePathId;
	private String packageName;
    /**
     * By default the package name drives the application dir, and the template version is ignored,
     * though it must still be set.
     */
    private boolean usePackageName = true;

    /**
     * The empty constructor leaves every string null, so all setters must be called before the
     * builder runs.
     */
    public ComponentInstallPathSpecification() {

    }

	/**
	 * Determines if the package name should be used with the short application name to
	 * construct the application paths.
	 *
	 * Otherwise, the applicationTemplateVersion will be used with the short application name
	 * to construct the application paths.
	 *
	 * Default is set to true. (package name is used)
	 *
	 * @return boolean - true indicates the packageName is used otherwise
	 * 					 the application template version is used
	 */
	public boolean isUsePackageName() {
		return usePackageName;
	}

	/**
	 * Determines if the package name should be used with the short application name to
	 * construct the application paths.
	 *
	 * Otherwise, the applicationTemplateVersion will be used with the short application name
	 * to construct the application paths.
	 *
	 * Default is set to true. (package name is used)
	 *
	 * @param usePackageName - true indicates to use packageName
	 * 						   otherwise, the application template version is used
	 */
	public void setUsePackageName(final boolean usePackageName) {
		this.usePackageName = usePackageName;
	}

	/**
	 * The root path used by all appliances.
	 *
	 * Can be a relative or absolute path.
	 *
	 * @return String - root path for all appliance inst installations
	 */
	public String getApplianceInstallRootDir() {
		// A relative root yields relative paths from the builder, since nothing here resolves it.
		return applianceInstallRootDir;
	}

	/**
	 * The name which should be used to represent the
	 * Appliance Template as a directory name.
	 *
	 * @return String - shortened applianceTemplate name
	 */
	public String getShortApplianceName() {
		return shortApplianceName;
	}

	/**
	 * The name which should be used to represent the
	 * Application Template as a directory name.
	 *
	 * @return String - shortened applicationTemplate name
	 */
	public String getShortApplicationName() {
		return shortApplicationName;
	}

	/**
	 * The name which should be used to represent the
	 * component (moduleTemplate) as a directory name.
	 *
	 * @return String - shortened component name
	 */
	public String getShortComponentName() {
		return shortComponentName;
	}

	/**
	 * Gets the version of the Application Template currently being
	 * processed.
	 *
	 * @return String - version of the applicationTemplate
	 */
	public String getApplicationTemplateVersion() {
		// When usePackageName is false, the builder turns "_" into "_b" and "." into "_". With
		// true, the value is only checked for null.
		return applicationTemplateVersion;
	}

	/**
	 * Returns the path id used by the ApplicationInstance when it was created.
	 *
	 * Note this path id is not the same as the full path as specified in the
	 * ApplicationInstance Object.  It is but a part of the path but rather a
	 * unique id used by the application instance object to be used as the applications
	 * unique directory within.
	 *
	 * Part of the applications path includes the application instance paths
	 *
	 * @return String - pathId used by the applicationInstance
	 */
	public String getApplicationInstancePathId() {
		// Used unchanged apart from spaces becoming underscores in the component dir name
		// {component}_{pathId}.
		return applicationInstancePathId;
	}

	/**
	 * Sets the root path used by all appliances.
	 *
	 * Can be a relative or absolute path.
	 *
	 * @param applianceInstallRootDir - root path for all appliance inst installations
	 */
	public void setApplianceInstallRootDir(final String applianceInstallRootDir) {
		this.applianceInstallRootDir = applianceInstallRootDir;
	}

	/**
	 * Sets the name which should be used to represent the
	 * Appliance Template as a directory name.
	 *
	 * @param shortApplianceName - shortened applianceTemplate name
	 */
	public void setShortApplianceName(final String shortApplianceName) {
		this.shortApplianceName = shortApplianceName;
	}

	/**
	 * Sets the name which should be used to represent the
	 * Application Template as a directory name.
	 *
	 * @param shortApplicationName - shortened applicationTemplate name
	 */
	public void setShortApplicationName(final String shortApplicationName) {
		this.shortApplicationName = shortApplicationName;
	}

	/**
	 * Sets the name which should be used to represent the
	 * component (moduleTemplate) as a directory name.
	 *
	 * @param shortComponentName - shortened component name
	 */
	public void setShortComponentName(final String shortComponentName) {
		this.shortComponentName = shortComponentName;
	}

	/**
	 * Sets the version of the Application Template currently being
	 * processed.
	 *
	 * @param applicationTemplateVersion - version of the applicationTemplate
	 */
	public void setApplicationTemplateVersion(final String applicationTemplateVersion) {
		this.applicationTemplateVersion = applicationTemplateVersion;
	}

	/**
	 * Returns the path id used by the ApplicationInstance when it was created.
	 *
	 * Note this path id is not the same as the full path as specified in the
	 * ApplicationInstance Object.  It is but a part of the path but rather a
	 * unique id used by the application instance object to be used as the applications
	 * unique directory within.
	 *
	 * Part of the applications path includes the application instance paths
	 *
	 * @param applicationInstancePathId - pathId used by the applicationInstance
	 */
	public void setApplicationInstancePathId(final String applicationInstancePathId) {
		this.applicationInstancePathId = applicationInstancePathId;
	}

	/**
	 * Sets the package name for the application template
	 *
	 * @param packageName - the package name for the application.
	 */
	public void setPackageName(final String packageName) {
		this.packageName = packageName;
	}

	/**
	 * Gets the package name for the application template
	 *
	 * @return - the package name for the application.
	 */
	public String getPackageName() {
		// When usePackageName is true, the builder replaces the first run of non-digit characters
		// with the short application name plus "_".
		return packageName;
	}

}
