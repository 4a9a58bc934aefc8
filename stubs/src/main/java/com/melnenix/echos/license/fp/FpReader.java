/*
 * Stand-in for the maker's feature-pack licence reader com.melnenix.echos.license.fp.FpReader,
 * which is not available. It accepts no feature-pack file: every file reads as granting no
 * feature, so a template that needs a feature-pack licence stays disabled.
 */
package com.melnenix.echos.license.fp;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class FpReader {

    private static final Logger logger = Logger.getLogger(FpReader.class);

    /**
     * @return the licence flags of the file: none, as no file is accepted
     */
    public Properties readFpFile(File file) throws IOException {
        logger.warn("Feature pack file not accepted, it grants no feature: " + file.getAbsolutePath());
        return new Properties();
    }
}
