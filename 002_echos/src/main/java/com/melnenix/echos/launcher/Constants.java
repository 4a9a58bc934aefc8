package com.melnenix.echos.launcher;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The folders of the installer, relative to the working directory the launcher runs in.
 */
public final class Constants {
    /** The installer's base folder: the war, the container, log4j.properties, the repository. */
    public static final File ECHOS_BASE_DIR = new File("echos-installer");
    /** The EchOS repository (its Packages and ApplianceArchive folders). */
    public static final File ECHOS_REPOSITORY = new File(ECHOS_BASE_DIR, "EchosRepository");
    /** The base folder as a URL (config.home of the server). */
    public static final URL ECHOS_BASE_DIR_URL;

    static {
        try {
            // a folder's URL ends with a slash, whether or not the folder exists yet
            String url = ECHOS_BASE_DIR.getAbsoluteFile().toURI().toString();
            ECHOS_BASE_DIR_URL = new URL(url.endsWith("/") ? url : url + "/");
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Private Constructor to enforce the static nature of this class.
     */
    private Constants() {

    }
}
