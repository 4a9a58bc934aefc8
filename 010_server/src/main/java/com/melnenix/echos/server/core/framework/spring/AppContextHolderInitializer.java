package com.melnenix.echos.server.core.framework.spring;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Stores the application context it receives in {@link AppContextHolder}. The objective is to make it possible to obtain current ApplicationContext 
 * if needed.
 *
 */
public class AppContextHolderInitializer implements ApplicationContextAware {
    private static final Logger logger = LoggerFactory.getLogger(AppContextHolderInitializer.class);
    
    @Override
    public void setApplicationContext(ApplicationContext applicationContext)
            throws BeansException {
        logger.info ("configuring " + AppContextHolder.class.getName() + " with application context.");
        // Spring calls this while initializing the bean. Before then, AppContextHolder.getContext
        // returns null, and a later context overwrites this one.
        AppContextHolder.setContext(applicationContext);
    }

}
