/*
 * Keeps an in-memory map from TemplateKey to a cache entry that can hold the directory form, the
 * archive form, or both of the same package. The directory and archive put overloads merge into
 * the existing entry for the key, creating it when absent, while put(entry) replaces the whole
 * entry. Every public method synchronizes on the cache instance. List results are new lists, but
 * the entries in them are the shared, mutable cache objects.
 */
package com.melnenix.echos.apptemplatesdk.repository.cache;

import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageArchive;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageDirectory;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageType;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//
// This class maintains the mapping of templateKey->TemplatePackage.
// An entry may contain both a directory and archive instance
// 
public class TemplatePackageCache {

	private Map<TemplateKey, TemplatePackageCacheEntry> map;

	public TemplatePackageCache() {
		this.map = new HashMap<TemplateKey, TemplatePackageCacheEntry>();
	}

	public synchronized void clear() {
		this.map.clear();
	}

	public synchronized void put(TemplatePackageDirectory tpd) {
		TemplateKey key = tpd.getTemplateKey();
		// Merging lets a directory and an archive with the same key end up in one entry instead of
		// overwriting each other.
		TemplatePackageCacheEntry e = get(key, true);
		e.setDirectory(tpd);
	}

	public synchronized void put(TemplatePackageArchive tpa) {
		TemplateKey key = tpa.getTemplateKey();
		TemplatePackageCacheEntry e = get(key, true);
		e.setArchive(tpa);
	}

	/**
	 * Not synchronized itself; it is called only from the synchronized put methods, which already
	 * hold the lock.
	 */
	private TemplatePackageCacheEntry get(TemplateKey key, boolean createIfNotFound) {
		TemplatePackageCacheEntry e = this.map.get(key);
		if (e == null && createIfNotFound) {
			e = new TemplatePackageCacheEntry(key);
			this.map.put(key, e);
		}
		return e;
	}

	/**
	 * Replaces any existing entry for the key, discarding a directory or archive stored there
	 * before.
	 */
	public synchronized void put(TemplatePackageCacheEntry e) {
		this.map.put(e.getTemplateKey(), e);
	}

	public synchronized void remove(TemplateKey key) {
		this.map.remove(key);
	}

	public synchronized TemplatePackageCacheEntry get(TemplateKey key) {
		return this.map.get(key);
	}

	/**
	 * Linear scan comparing against getTemplatePackage's name, which prefers the directory;
	 * returns null for a null key or no match, and if several entries share a name the HashMap
	 * iteration order decides which is returned.
	 */
	public synchronized TemplatePackageCacheEntry findByTemplatePackageName(String key) {
		TemplatePackageCacheEntry result = null;

		if (key != null) {
			for (TemplatePackageCacheEntry e : this.map.values()) {
				if (key.equals(e.getTemplatePackage().getTemplatePackageName())) {
					result = e;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * The name must equal the key's name exactly and the type must match; an entry with neither
	 * archive nor directory would throw from getTemplatePackageType.
	 */
	public synchronized List<TemplatePackageCacheEntry> findByName(String partialName, TemplatePackageType templatePackageType) {
		List<TemplatePackageCacheEntry> selected = new ArrayList<TemplatePackageCacheEntry>();

		if (partialName != null) {
			for (TemplatePackageCacheEntry e : this.map.values()) {
				if (partialName.equals(e.getTemplateKey().getName()) && (templatePackageType == e.getTemplatePackageType())) {
					selected.add(e);
				}
			}
		}

		return selected;
	}

	/**
	 * Returns a snapshot list; later cache changes do not alter it.
	 */
	public synchronized List<TemplatePackageCacheEntry> getAll() {
		List<TemplatePackageCacheEntry> selected = new ArrayList<TemplatePackageCacheEntry>();

		for (TemplatePackageCacheEntry e : this.map.values()) {
			selected.add(e);
		}

		return selected;
	}

	/**
	 * Type comparison uses ==, which works because TemplatePackageType is compared as an enum
	 * constant.
	 */
	public synchronized List<TemplatePackageCacheEntry> getAll(TemplatePackageType templatePackageType) {
		List<TemplatePackageCacheEntry> selected = new ArrayList<TemplatePackageCacheEntry>();

		for (TemplatePackageCacheEntry e : this.map.values()) {
			if (templatePackageType == e.getTemplatePackageType()) {
				selected.add(e);
			}
		}

		return selected;
	}

}
