/*
 * Reads a properties file that maps host configuration names to IP addresses, and answers lookups
 * from it. Set the path, then call init to load the file once into the props field. An empty path
 * or a missing file leaves props empty, so every lookup returns null.
 */
package com.melnenix.echos.server.domain.service.host;

import com.melnenix.echos.server.api.domain.service.host.DefaultHostIpAddressProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class PropertyFileDefaultHostIpAddressProviderImpl implements DefaultHostIpAddressProvider {
	    
    private String path;
    private Properties props = new Properties();

    public PropertyFileDefaultHostIpAddressProviderImpl() {
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void init() {
        loadPropertiesFromFile();
    }

    public String getIpAddressForHostConfiguration(String hostConfigurationName) {
        return props.getProperty(hostConfigurationName, null);
    }

    private void loadPropertiesFromFile() {
        // With no path configured, loading is skipped and no error is raised.
        if (StringUtils.isEmpty(path)) {
            return;
        }
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        if (!file.canRead()) {
            // A file that exists but cannot be read is a hard failure, unlike a missing file,
            // which is tolerated.
            throw new RuntimeException("Property file exists but it is not accessible for read. path="+path);
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            props.load(in);
        } catch (IOException e) {
            throw new RuntimeException("Failed to load properties from file: "+file.getAbsolutePath(), e);
        } finally {
            // The stream is closed whether loading succeeded or threw; a null stream is also
            // handled.
            IOUtils.closeQuietly(in);
        }
    }
}
