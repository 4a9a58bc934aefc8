/*
 * Holds one shared service identifier that is built eagerly when the class initializes. The
 * identifier is a fixed prefix followed by a key from ServiceKeyGenerator, and it is logged once
 * when it is created.
 */
package com.melnenix.echos.agent.service;

import com.melnenix.echos.common.utils.ServiceKeyGenerator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentServiceIdHolder {
    private static final Logger logger = LoggerFactory.getLogger(AgentServiceIdHolder.class);

    protected String serviceId = null;

    /**
     * Created during class initialization, so the key is generated once per class loader, before
     * any getInstance call can return.
     */
    private static AgentServiceIdHolder instance = new AgentServiceIdHolder("ECHOS-AGENT@");

    private AgentServiceIdHolder(String prefix) {
        ServiceKeyGenerator gen = new ServiceKeyGenerator();
        serviceId = prefix + gen.generateKey();
        logger.info("generated serviceId: {}", serviceId);
    }

    public static AgentServiceIdHolder getInstance() {
        return instance;
    }

    public String getServiceId() {
        return serviceId;
    }
}
