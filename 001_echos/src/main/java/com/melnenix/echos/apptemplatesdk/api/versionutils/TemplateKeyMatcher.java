/*
 * Checks whether a template key fits a given name and list of versions: the names must be equal
 * and at least one listed version must accept the key's version.
 */
package com.melnenix.echos.apptemplatesdk.api.versionutils;

import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;

import java.util.List;

/**
 * A utility class for matching a templateKey.
 *
 */
public class TemplateKeyMatcher {

	private static final String RE_PREFIX="${"; //NON-NLS-1$
	
	public boolean isCompatible(TemplateKey templateKey, String testName, List<String> testVersions){
		
		if (isNameCompatible(templateKey.getName(),testName)){
			if(isVersionCompatible(templateKey.getVersion(),testVersions)){
				return true;
			}
		}
		return false;
	}
	
	private boolean isNameCompatible(String templateName, String testTemplateName){
		return templateName.equals(testTemplateName);
	}

	private static final int RE_P_LEN = RE_PREFIX.length();
	private static final String RE_SUFFIX = "}"; //NON-NLS-1$
	private static final int RE_S_LEN = RE_SUFFIX.length();
	
	/**
	 * Entries like ${1.*} act as regular expressions over the whole version, so ${1.*} accepts 1.4
	 * and 10; other entries must equal it exactly. An empty list gives false.
	 */
	private boolean isVersionCompatible(String version, List<String> testVersions){
		
		boolean compatible = false;
		for (String v: testVersions){
			
			if (isVersionRegEx(v)){
				compatible = version.matches(v.substring(RE_P_LEN,v.length()-RE_S_LEN));
				if (compatible){
					return compatible;
				}
			}else{
				compatible = version.equals(v);
			}
			
			if (compatible){
				break;
			}
		}
		return compatible;
	}
    
	private boolean isVersionRegEx(String value){
		
		// Both markers are needed, so ${1.* without the closing brace is compared literally.
		if (value.startsWith(RE_PREFIX) && value.endsWith(RE_SUFFIX)){
			return true;
		}
		return false;
	}
	
}
