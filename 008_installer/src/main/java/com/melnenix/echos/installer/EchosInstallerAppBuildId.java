package com.melnenix.echos.installer;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Java class containing constants indicating the current application version and build number.
 *
 */
public final class EchosInstallerAppBuildId {

    /** Logger */
    private static final Logger logger = LoggerFactory.getLogger(EchosInstallerAppBuildId.class);

    /** EchOS core installer application version */
    private static String version = null;

    /** EchOS core installer application build number */
    private static String buildNum = null;

    /** The name of the property under which the version is stored in the property file **/
    private static final String PROP_VERSION = "version";
    
    /** The name of the property under which the build number is stored in the property file **/
    private static final String PROP_BUILD_NUM= "build_number";
    
    /** Resource containing version info */
    private static final String resourceName = "/echos-installer-versioninfo.dat";
    
    static { init(); }

    /**
     * Returns the current application version.
     * @return application version number
     */
    public static String getVersion() {
        // Null if loading the version resource failed.
        return version;
    }

    /**
     * Returns the current application build number.
     * @return application build number
     */
    public static String getBuildNum() {
        return buildNum;
    }
    
    /**
     * Runs once, from the static initializer. If the resource is absent or unreadable, the error
     * is logged and both values stay null. Nothing is thrown out of class loading.
     */
    private static void init() {
        
        InputStream in = null;

        try {
            URL url = EchosInstallerAppBuildId.class.getResource(resourceName);

            Properties p = new Properties();
            
            in = url.openStream();
                                    
            p.load(in);
            
            // getProperty returns null for a key missing from the file, so either value can be
            // null on its own.
            version  = p.getProperty(PROP_VERSION);
            buildNum = p.getProperty(PROP_BUILD_NUM);
            
        } catch (Throwable t) {
            // Don't let initializer exception propagate
            logger.error("Failed to load build info from " + resourceName, t);               
        } finally {
            // in is still null if the failure came before openStream; closeQuietly accepts that.
            closeQuietly(in);
        }
    }
    
    private static void closeQuietly(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (Throwable t) {
                // ignored
            }
        }
    } 
    
    private EchosInstallerAppBuildId() {
        // Cannot instantiate
    }

}
