package com.melnenix.echos.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Some static utility methods.
 */
public final class StaticUtil {
    /**
     * Prints the contents of the resource onto the screen.
     * 
     * @param resouce the resource to print
     */
    public static void printResource(String resouce) {
        // The resource is looked up by the context class loader, so the name is a path without a
        // leading slash.
        BufferedReader input = new BufferedReader(new InputStreamReader(Thread.currentThread()
            .getContextClassLoader().getResourceAsStream(resouce)));

        String line = null;
        try {
            System.out.println();
            while ((line = input.readLine()) != null) {
                // Each tab is shown as five spaces.
                line = line.replaceAll("\t", "     ");
                System.out.println(line);
            }
            System.out.println();
        } catch (IOException e) {
            System.err.println();
            System.err.println("Error reading resource");
            e.printStackTrace();
            // A read error ends the whole JVM with status -1.
            System.exit(-1);
        }
    }
    
    /**
     * Gets the directory where (bundle) packages are stored in an EchOS repository.
     * 
     * @return the package directory
     * @throws IOException if there is a problem creating the package directory
     */
    public static File getEchOSRepositoryPackagesDirectory() throws IOException {
        // Created on demand under ECHOS_REPOSITORY. An existing path is returned without checking
        // that it is a directory.
        File packageDir = new File(Constants.ECHOS_REPOSITORY, "Packages");
        if (!packageDir.exists()) {
            if (!packageDir.mkdirs()) {
                throw new IOException("Unable to create package directory [" + packageDir.getAbsolutePath()
                                      + "]");
            }
        }
        
        return packageDir;
    }
    
    /**
     * Gets the working directory.
     * 
     * @return the working directory
     */
    public static File getWorkingDir() {
        // Falls back to "." if user.dir is unset.
        return new File(System.getProperty("user.dir", "."));
    }
    
    /**
     * Private Constructor to enforce the static nature of this class.
     */
    private StaticUtil() {
        
    }
}
