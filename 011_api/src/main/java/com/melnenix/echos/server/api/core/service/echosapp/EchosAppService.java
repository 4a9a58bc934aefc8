/*
 * Declares one operation, a no-argument reset of the application.
 */
package com.melnenix.echos.server.api.core.service.echosapp;

public interface EchosAppService {

    void reset();
}
