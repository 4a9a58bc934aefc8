package com.melnenix.echos.server.domain.service.appliance;

import org.apache.commons.io.FilenameUtils;
import org.springframework.util.Assert;

/**
 * Composes the appropriate directory name and full paths from a data structure
 * of a ComponentInstallPathSpecification structure and applies common policy
 * such as character restrictions.
 */
public class ComponentInstallPathBuilder {
	/**
	 * Every computed field stays null until build() runs, so the getters return null on a builder
	 * that was never built.
	 */
	private final ComponentInstallPathSpecification spec;
	private String componentDirName;
	private String componentDirBasePath;
	private String componentInstallPath;
	private String componentPidFileName;
	private String componentPidFilePath;
	/**
	 * Creates a new builder to be used to take a path a component to final form.
	 *
	 * @param componentInstallPathSpecification - defines all the relevant parameters to be
	 * 											  used in the path generation.
	 */
	public ComponentInstallPathBuilder(final ComponentInstallPathSpecification componentInstallPathSpecification) {
		this.spec = componentInstallPathSpecification;
	}

	/**
	 * Creates the full pid file path.
	 * This can be considered a convenience method and allows all relevant path
	 * variables to be calculated as a side effect.
	 *
	 * @return String - The full pid file path.
	 */
	public String buildPidFilePath() {
		// Each build* call reruns build() from the current spec, so changes made to the spec
		// between calls are picked up.
		build();

		return this.getComponentPidFilePath();
	}

	/**
	 * Creates the full installation path for the component.
	 * This can be considered a convenience method and allows all relevant path
	 * variables to be calculated as a side effect.
	 *
	 * @return String - The full installation path.
	 */
	public String buildInstallPath() {
		build();

		return this.getComponentInstallPath();
	}

	/**
	 * Does the actual construction of the data from the information provided in the spec.
	 */
	public void build() {
		// All seven values must be set even though only one of packageName and
		// applicationTemplateVersion is used per branch. A missing value makes Assert throw
		// IllegalArgumentException.
		Assert.notNull(spec.getApplianceInstallRootDir());
		Assert.notNull(spec.getShortApplianceName());
		Assert.notNull(spec.getShortApplicationName());
		Assert.notNull(spec.getShortComponentName());
		Assert.notNull(spec.getApplicationTemplateVersion());
		Assert.notNull(spec.getApplicationInstancePathId());
		Assert.notNull(spec.getPackageName());

		// The dir name is computed first because the pid file name is derived from it.
		componentDirName = buildComponentDirName();
		componentDirBasePath = buildComponentDirBasePath();
		
		String installPath = concatPath(componentDirBasePath, componentDirName);
		
		componentInstallPath = normalizePath(installPath);

		// The pid file sits beside the install dir, not inside it. For example, component "web"
		// with path id "42" gives base/web_42 and base/web_42.pid.
		componentPidFileName = componentDirName + ".pid";
		String pidFilePath = concatPath(componentDirBasePath, componentPidFileName);
		
		componentPidFilePath = normalizePath(pidFilePath);
	}

	/**
	 * Gets the component directory name.
	 *
	 * Contains no path information.  Meant to be concatenated with the
	 * componentDirBasePath to create the installPath or pidPath
	 *
	 * @return component dir name.
	 */
	public String getComponentDirName() {
		return componentDirName;
	}

	/**
	 * Gets the base path for all components within the application.
	 *
	 * This represents the directory in which all the individual components will be instanced.
	 *
	 * @return String - the base path for all components within the application
	 */
	public String getComponentDirBasePath() {
		return componentDirBasePath;
	}

	/**
	 * Returns the path used for the component.
	 *
	 * This will also be the default path on which a component's procedures will be executed.
	 *
	 * @return String - the path to execute the component within.
	 */
	public String getComponentInstallPath() {
		return componentInstallPath;
	}

	/**
	 * Returns the pid file name to be used for the component currently built.
	 *
	 * This can be considered the short file name without any path information.
	 *
	 * @return String - pid filename.
	 */
	public String getComponentPidFileName() {
		return componentPidFileName;
	}

	/**
	 * Returns the full pid path to be used to name a component's pid file.
	 *
	 * If pid files are used, the full file path should be used to store the pid files.
	 *
	 * @return String - full pid path file
	 */
	public String getComponentPidFilePath() {
		return componentPidFilePath;
	}

	/////////////////////////////
	// HELPER METHODS
	/////////////////////////////

	/**
	 * This method constructs the base path where all components for an application are placed.
	 *
	 * The base directory is configurable in the spec, as well as the means to construct
	 * the short form for the application name either from the packageName or from a concatenation
	 * of the Application Name and the Application Template version.
	 *
	 * @return String - the base application directory
	 */
	private String buildComponentDirBasePath() {
		final String applianceInstallRootDir = spec.getApplianceInstallRootDir();
		final String shortApplianceName = spec.getShortApplianceName();

		String path = concatPath(applianceInstallRootDir, shortApplianceName);

		// Append the shortened application name if the packagename is used
		if (spec.isUsePackageName()) {
			String packageName = spec.getPackageName();

			// Replace the leading non-digit part of the package name with the short application name
			packageName = packageName.replaceFirst("[^0-9]+", spec.getShortApplicationName() + "_");
			packageName = normalizeName(packageName);
			path = concatPath(path, packageName);
		}
		else {
			// The order matters: underscores become "_b" before dots become "_", so the new
			// underscores are not rewritten. For example, "1.0_3" becomes "app_1_0_b3".
			String subPath = spec.getShortApplicationName() + "_" +
					spec.getApplicationTemplateVersion().replaceAll( "_", "_b").replaceAll( "\\.", "_");
			subPath = normalizeName(subPath);
			path = concatPath(path, subPath);
		}

		path = normalizePath(path);

		return path;
	}

	/**
	 * Creates a component directory name that is based off of a provided short name, and
	 * an application instance pathID, separated by an underscore.
	 *
	 * The form of the directory name will be {component_short_name}_{appInstancePathId},
	 * with spaces replaced by underscores.
	 *
	 * @return String - directory name for the component within the application.
	 */
	private String buildComponentDirName() {
		final StringBuilder sb = new StringBuilder();
		sb.append(spec.getShortComponentName()).append( "_" ).append( spec.getApplicationInstancePathId());

		String componentDirName = sb.toString();
		componentDirName = normalizeName(componentDirName);
		return componentDirName;
	}

	/**
	 * Returns the name of the application's "lib" directory which is used for installing
	 * any shared libraries.
	 *
	 * Any shared libraries copied at the childAppliance level will be placed under this path.
	 *
	 * @return - shared lib path for the application.
	 */
	public String buildSharedLibDirName() {
		build();

		// The LIB dir is a sibling of the component dirs under the same base path.
		return normalizePath(componentDirBasePath + "/" + ComponentInstallPathSpecification.SHORT_NAME_APPLICATION_LIB);
	}

    /**
     * Returns the application's "perm" directory under the appliance directory.
     *
     * @return - permanent shared lib path for the application.
     */
    public String buildPermanentSharedLibDirName() {
	    // build() is called here only for its null checks. The result depends on root, appliance
	    // and application names alone, e.g. root/appliance/perm/app.
	    build();
	    final String applianceInstallRootDir = spec.getApplianceInstallRootDir();
	    final String shortApplianceName = spec.getShortApplianceName();
	    String path = concatPath(applianceInstallRootDir, shortApplianceName);
	    return normalizePath(concatPath(path,
			    "perm" + "/" + spec.getShortApplicationName()));
    }

    /**
	 * Does the actual concatenation of one path to filename.
	 *
	 * @param path - path to be prefixed to the filename or partial path
	 * @param filename - filename or partial path to be suffixed onto the path.
	 * @return String - the combination of the path with the filename or partial path
	 * 					appended to the end.
	 */
	private String concatPath(final String path, final String filename) {
		// If filename is absolute, FilenameUtils.concat returns it on its own; if the result
		// cannot be normalized, it returns null, and the following normalizePath then throws
		// NullPointerException. It joins with the platform separator, which is why callers convert
		// to Unix form.
		return FilenameUtils.concat(path, filename);
	}

	/**
	 * Cleans up the path's name string by replacing spaces for underscore.
	 * The directory can be the name of a file or a directory.
	 *
	 * @param name - filename or directory name to be fit up
	 * @return String - the name without any spaces.
	 */
	private String normalizeName(final String name) {
		// Only plain spaces are replaced; tabs and other whitespace are kept.
		return name.replaceAll(" ", "_");
	}

	/**
	 * Cleans up the full path string by replacing spaces with underscores and
	 * converting separators to the Unix form.
	 *
	 * @param path - path to be fixed up
	 * @return String - the path without any spaces and with Unix separators.
	 */
	private String normalizePath(final String path) {
		// "\\ " matches a literal space, so this is the same replacement as normalizeName plus
		// separator conversion.
		return FilenameUtils.separatorsToUnix(path.replaceAll("\\ ", "_"));
	}

}
