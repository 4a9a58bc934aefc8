/*
 * Handles a database reset request by writing an info log line and changing nothing else.
 */
package com.melnenix.echos.server.stub.misc;

import com.melnenix.echos.server.api.core.service.echosapp.EchosAppService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EchosAppServiceStubImpl implements EchosAppService {
    private static final Logger logger = LoggerFactory.getLogger(EchosAppServiceStubImpl.class);

    public void reset() {
        logger.info("echos database reset");
    }
}
