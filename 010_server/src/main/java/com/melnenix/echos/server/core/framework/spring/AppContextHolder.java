/*
 * Keeps one Spring ApplicationContext in a static field; getContext returns null until setContext
 * has run.
 */
package com.melnenix.echos.server.core.framework.spring;

import org.springframework.context.ApplicationContext;

public class AppContextHolder {

    private static ApplicationContext ctx;

    public static ApplicationContext getContext () {
        return ctx;
    }
    
    public static void setContext (ApplicationContext context) {
        ctx = context;
    }
}
