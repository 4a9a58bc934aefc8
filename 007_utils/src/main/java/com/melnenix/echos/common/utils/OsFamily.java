package com.melnenix.echos.common.utils;

/**
 * Enum to support different OS families
 *
 */
public enum OsFamily {
    WINDOWS,
    UNIX;
    
    /**
     * Method converts string provided to OsFamily enum value.
     *
     * @param text
     * @return OsFamily enum value based on text
     */
    public static OsFamily toOsFamily(String text) {
    	//Special case
    	if (text == null || text.trim().length() == 0) {
    		// Null or blank input gives null instead of throwing.
    		return null;
    	}
    	
    	// Case is ignored but surrounding whitespace is not, so " linux" throws.
    	String normalizedText = text.toLowerCase();
    	
        if ("linux".equals(normalizedText)) {
            return UNIX;
        } else if ("windows".equals(normalizedText)) {
            return WINDOWS;
        } else {
        	throw new RuntimeException("Cannot convert text into OsFamily enum - unsupported OS family: " + text + " - ");
        }
    }    
}
