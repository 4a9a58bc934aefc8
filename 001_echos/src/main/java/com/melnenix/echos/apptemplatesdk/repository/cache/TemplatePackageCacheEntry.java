/*
 * Holds the archive and/or directory forms of one template package under its template key. The two
 * getters resolve differently: getTemplatePackage prefers the directory, while
 * getTemplatePackageType prefers the archive. An entry with neither form set returns null from
 * getTemplatePackage and throws from getTemplatePackageType, and so from isAppliance and
 * isApplication.
 */
package com.melnenix.echos.apptemplatesdk.repository.cache;

import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackage;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageArchive;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageDirectory;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageType;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;

//
// An instance is identified by its template key
// and may contain both a directory and archive instance.
// 
public class TemplatePackageCacheEntry {

	private TemplateKey templateKey;
	private TemplatePackageArchive archive;
	private TemplatePackageDirectory directory;

	public TemplatePackageCacheEntry(TemplateKey key) {
		this.templateKey = key;
	}

	public TemplateKey getTemplateKey() {
		return templateKey;
	}

	/**
	 * Returns the directory when present, otherwise the archive, which is null when neither has
	 * been set.
	 */
	public TemplatePackage getTemplatePackage() {
		if (directory != null) {
			return directory;
		}
		return archive;
	}

	/**
	 * The archive is consulted first; both forms of one key are expected to report the same type.
	 */
	public TemplatePackageType getTemplatePackageType() {
		if (archive != null) {
			return archive.getTemplatePackageType();
		} else if (directory != null) {
			return directory.getTemplatePackageType();
		} else {
			// Reached only for an entry created with a key but never given a directory or archive.
			throw new RuntimeException("Unexpected state");
		}
	}

	/**
	 * Delegates to getTemplatePackageType, so it throws rather than returning false on an empty
	 * entry.
	 */
	public boolean isAppliance() {
		if (this.getTemplatePackageType() == TemplatePackageType.Appliance) {
			return true;
		}
		return false;
	}

	public boolean isApplication() {
		if (this.getTemplatePackageType() == TemplatePackageType.Application) {
			return true;
		}
		return false;
	}

	public TemplatePackageArchive getArchive() {
		return archive;
	}

	public void setArchive(TemplatePackageArchive archive) {
		this.archive = archive;
	}

	public TemplatePackageDirectory getDirectory() {
		return directory;
	}

	public void setDirectory(TemplatePackageDirectory directory) {
		this.directory = directory;
	}

	@Override
	public String toString() {
		return "TemplateCacheEntry [templateKey=" + templateKey + ", archive=" + archive + ", directory=" + directory + "]";
	}

}
