/*
 * Stand-in for the texts of IBM's licence acceptance tool, com.ibm.lex.lapapp.resource.LAPResources,
 * which is not available: the resource bundle LAPResources.properties beside it.
 */
package com.ibm.lex.lapapp.resource;

import java.util.Locale;
import java.util.ResourceBundle;

public class LAPResources {

    private final ResourceBundle resBundle;

    public LAPResources(Locale locale) {
        resBundle = ResourceBundle.getBundle(LAPResources.class.getName(), locale);
    }

    public String getText(String key) {
        return resBundle.getString(key);
    }
}
