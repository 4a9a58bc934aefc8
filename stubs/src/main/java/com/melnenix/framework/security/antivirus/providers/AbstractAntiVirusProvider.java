/*
 * Stand-in for the maker's library class
 * com.melnenix.framework.security.antivirus.providers.AbstractAntiVirusProvider, which is not
 * available: the base of the antivirus server providers that templates name, with the one member
 * EchOS calls.
 */
package com.melnenix.framework.security.antivirus.providers;

public abstract class AbstractAntiVirusProvider {

    /**
     * @return the name of the antivirus product, as messages show it
     */
    public abstract String getProviderCommonName();
}
