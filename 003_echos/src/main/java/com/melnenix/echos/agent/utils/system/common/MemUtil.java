package com.melnenix.echos.agent.utils.system.common;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads memory sizes by reflection from the platform OperatingSystemMXBean; -1 means no value
 * could be read.
 */
public class MemUtil {
	
	private static final Logger logger = LoggerFactory.getLogger(MemUtil.class);
	
	
	/**
     * Get the amount of physical memory in Megabytes on the system
     * 
     * @return memory total physical memory in Megabytes
     */
    public static long getMemTotal() {
        // Two method names are tried in turn; the first that yields a value wins.
        long result = invokeForLong("getTotalPhysicalMemory");
        if (result == -1) {
            result = invokeForLong("getTotalPhysicalMemorySize");
        }
        // Bytes to megabytes, truncated: 17179869184 / 1048576 = 16384. The -1 sentinel passes
        // through unscaled.
        return result == -1 ? result : result / (1024L * 1024);
    }

    /**
     * Get the amount of physical memory in the system that is available
     * 
     * @return total available physical memory in Megabytes
     */
    public static long getMemFree() {
        long result = invokeForLong("getFreePhysicalMemorySize");
        if (result == -1) {
            result = invokeForLong("getFreePhysicalMemory");
        }
        return result == -1 ? result : result / (1024L * 1024);
    }

    /**
     * Invokes the method <code>method</code> on the implementing object
     * 
     * @param method
     *            the method <i>name</i> to invoke
     * @return the <code>long</code> return value from the invoked method, or
     *         -1 if not found
     */
    private static long invokeForLong(String method) {
        Long result = -1l;
        try {
            result = (Long) invokeMethod(method);
        } catch (Exception e) {
            // Any failure, including a missing method or a non-Long result, yields -1; the stack
            // trace is logged only at debug level.
            logger.info("Error invoking method: [" + method + "]", logger.isDebugEnabled() ? e : null);
        }
        return result;
    }

    private static Object invokeMethod(String method) throws SecurityException, NoSuchMethodException,
            IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
        // com.sun.management.OperatingSystemMXBean
        Method m = operatingSystemMXBean.getClass().getMethod(method);
        Object x = m.invoke(operatingSystemMXBean);
        return x;
    }
	

}
