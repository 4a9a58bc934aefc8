/*
 * Finds packages in the working directory that carry a license, runs the license program for each
 * in a child JVM, and records acceptances. A file qualifies when it is a .zip or
 * echos-launcher.jar holding a "license" entry but no license template metadata. The launcher jar
 * is also dropped when the repository already holds a launcher license of the current version.
 * Each package's license/ entries are extracted to licenses/<name>, and on acceptance a
 * <name>_license.zip is built from the status output. The licenses directory is cleared before and
 * after. The result reflects only the last package, or true when none qualify.
 */
package com.melnenix.echos.lap;

import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackage;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageArchive;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.LicenseTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;
import com.melnenix.echos.apptemplatesdk.repository.TemplatePackageArchiveBuilder;
import com.melnenix.echos.apptemplatesdk.repository.TemplatePackageLicenseBuilder;
import com.melnenix.echos.common.IOUtil;
import com.melnenix.echos.common.LapInputProcessStreamConsumer;
import com.melnenix.echos.common.ProcessStreamConsumer;
import com.melnenix.echos.launcher.Constants;
import com.melnenix.echos.launcher.EchosLauncherAppBuildId;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

/**
 * Runs the license acceptance process for packages in the working directory.
 * 
 */
public class LauncherLapRunner {

    private static Logger LOG = Logger.getLogger(LauncherLapRunner.class);


    private static boolean needsLicense(File f) {

        boolean accept = false;
        // Lowercasing lets "App.ZIP" match the .zip test.
        String fileName = f.getName().toLowerCase();

        if (fileName.endsWith(".zip") ||
                "echos-launcher.jar".equals(fileName)) {

            ZipFile zf = null;
            try {

                //AppName.zip -> does it have a license directory?
                zf = new ZipFile(f);

                // does the package contain a license but not an embedded template?
                accept = (zf.getEntry("license") != null &&
                        zf.getEntry(TemplatePackage.LICENSE_TEMPLATE_METADATA_FILENAME) == null);

            } catch (ZipException e) {
                // Unreadable or non-zip files are printed and treated as not needing a license.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (zf != null)
                        zf.close();
                } catch (IOException e) {
                }
            }
        }

        return accept;
    }


    /**
     * @param isSilent
     * @return flag indicating whether the last license was accepted, or true if no package
     *         required a license
     */
    public static boolean runLap(final boolean isSilent) {

        if (!isSilent)
            System.out.println();//spacing

        // Falls back to "." when user.dir is unset.
        File workingDir = new File(System.getProperty("user.dir", "."));

        //get all the files in this directory that need a license
        File[] packages = workingDir.listFiles(new FileFilter() {

            @Override
            public boolean accept(File f) {
                boolean accept = needsLicense(f);

                // For the launcher jar, looks for echos-launcher_license.zip in the repository's
                // Packages dir. If that is a license archive whose template key names
                // echos-launcher at the current license version, the jar is left out.
                if (accept && "echos-launcher.jar".equals(f.getName())) {

                    //do we already have a license for the current version?
                    File packageDir = new File(Constants.ECHOS_REPOSITORY, "Packages");
                    File echosLauncherLicenseFile = new File(packageDir,
                            "echos-launcher_license.zip");

                    if (echosLauncherLicenseFile.exists()) {

                        TemplatePackageArchiveBuilder archiveBuilder = new TemplatePackageArchiveBuilder();
                        TemplatePackageArchive licenseArchive = archiveBuilder
                                .loadFromZipFile(echosLauncherLicenseFile);

                        if (licenseArchive.isLicense()) {
                            TemplateKey licenseKey = licenseArchive.loadLicenseTemplate().getTemplateKey();
                            if ("echos-launcher".equals(licenseKey.getName()) &&
                                    EchosLauncherAppBuildId.getLicenseVersion().equals(licenseKey.getVersion()))
                                accept = false;//we have an acceptable existing copy
                        }

                    }

                }

                return accept;
            }

        });

        //extract all the licenses into the licenses dir
        File licenseBaseDir = new File(workingDir, "licenses");
        // Up to three delete attempts, stopping as soon as the directory is gone. A directory that
        // survives all three is not treated as an error.
        for (int tryCount = 0; tryCount < 3 && licenseBaseDir.exists(); tryCount++) {
            //try a few times to delete the licenses dir
            IOUtil.delete(licenseBaseDir);
        }

        for (File pack : packages) {

            String name = pack.getName();
            // Drops the last extension: "App.zip" becomes "App" and "echos-launcher.jar" becomes
            // "echos-launcher". Every qualifying name contains a dot, so lastIndexOf finds one.
            name = name.substring(0, name.lastIndexOf('.'));

            File licenseDir = new File(licenseBaseDir, name);
            licenseDir.mkdirs();

            ZipFile zf = null;
            try {

                zf = new ZipFile(pack);

                Enumeration<? extends ZipEntry> zes = zf.entries();

                while (zes.hasMoreElements()) {
                    ZipEntry ze = zes.nextElement();

                    // Only entries below license/ are extracted, flattened to their last path
                    // segment: "license/en/LA_en" is written as LA_en directly in the package's
                    // license directory. The bare "license/" entry is skipped.
                    if (ze.getName().startsWith("license/") &&
                            !"license/".equals(ze.getName())) {

                        IOUtil.unzip(licenseDir, zf, ze, ze.getName().substring(
                                ze.getName().lastIndexOf('/') + 1));
                    }

                } //end loop on zip entries
            } catch (Exception e) {//really catch all
                // Any extraction failure is printed and the loop moves to the next package. The
                // license program then runs on whatever was extracted.
                e.printStackTrace();

            } finally {
                try {
                    if (zf != null)
                        zf.close();
                } catch (IOException e) {
                }
            }
        }

        // Overwritten on every iteration, so only the last package's outcome is returned.
        boolean result = false;
        for (File pack : packages) {

            //remove any extension
            String name = pack.getName();
            name = name.substring(0, name.lastIndexOf('.'));

            //lap it
            File licenseDir = new File(licenseBaseDir, name);
            File statusDir = new File(licenseDir, "status");
            // statusDir lies inside licenseDir, and the child writes its status there through the
            // -s argument.
            result = EchOSLapAdapter.runLap(licenseDir, statusDir, workingDir, isSilent);

            if (result) {

                LOG.debug("License Accepted!");

                // Written to the working directory as <name>_license.zip, e.g. App_license.zip.
                File licenseTemplateFile = new File(workingDir, name + "_license.zip");
                TemplatePackageArchiveBuilder archiveBuilder =
                        new TemplatePackageArchiveBuilder();

                TemplatePackageArchive appArchive = null;
                LicenseTemplate licenseTemplate = null;

                // The launcher jar is not a template package, so its license template is built in
                // memory with the current license version and ACCEPTED status. Other packages are
                // loaded as archives.
                if (name.equals("echos-launcher")) {

                    //build the launcher license template
                    licenseTemplate = new LicenseTemplate();
                    licenseTemplate.setTemplateVersion(EchosLauncherAppBuildId.getLicenseVersion());
                    licenseTemplate.setStatus("ACCEPTED");
                    licenseTemplate.setName("echos-launcher");
                    licenseTemplate.setLabel("echos-launcher");
                    licenseTemplate.setDescription("IBM Melnenix Suite Installer License");
                    licenseTemplate.setTemplateFormatVersion("0.1");

                } else {

                    //load the package archive
                    appArchive = archiveBuilder.loadFromZipFile(pack);
                }

                try {

                    if (appArchive != null) {
                        TemplatePackageLicenseBuilder.buildLicenseArchive(
                                appArchive,
                                licenseTemplateFile,
                                new File(statusDir, "license"),
                                "ACCEPTED");
                    } else {
                        TemplatePackageLicenseBuilder.buildLicenseArchive(
                                licenseTemplate,
                                licenseTemplateFile,
                                new File(statusDir, "license"));
                    }

                } catch (IOException e) {
                    // A build failure ends runLap here, before any remaining packages are run and
                    // before the licenses directory is removed.
                    throw new RuntimeException("Unable to build license archive.", e);
                }

            } else {
                LOG.info("License Declined.");
            }
        }

        //clean up the licenses dir
        IOUtil.delete(licenseBaseDir);

        // With no qualifying package the loop never runs, and the result is forced to true.
        if (packages == null || packages.length == 0)
            result = true;//no licenses to accept will always succeed

        return result;
    }


    /**
     * Launches the license program in a child JVM and turns its exit status into accepted or not
     * accepted.
     */
    private static class EchOSLapAdapter {

        /**
         * Only a child exit status of 9 (LAP_CODE_LICENSE_ACCEPTED) counts as acceptance.
         */
        private static final int LAP_CODE_UNDEFINED = 0;
        private static final int LAP_CODE_LICENSE_DECLINED = 3;
        private static final int LAP_CODE_UNAVAILABLE = 1;
        private static final int LAP_CODE_LICENSE_BYPASSED = 5;
        private static final int LAP_CODE_LICENSE_ACCEPTED = 9;


        /**
         * Runs the LAP in a separate JVM.
         * 
         * @return true if the license was accepted
         */
        private static boolean runLap(File license, File status, File workingDir, boolean silent) {

            boolean accepted = false;

            List<String> lapArgs = new ArrayList<String>();
            // The child uses the same Java installation. The classpath and the -l/-s paths are
            // relative, and they resolve against the child's directory, which the builder leaves
            // as the parent's.
            lapArgs.add(System.getProperty("java.home") + "/bin/java");
            lapArgs.add("-classpath");
            lapArgs.add("echos-launcher.jar");
            lapArgs.add("com.ibm.lex.lapapp.LAP");
            lapArgs.add("-win_style");
            lapArgs.add("0");
            lapArgs.add("-l");
            lapArgs.add(getRelativePath(license, workingDir));
            lapArgs.add("-s");
            lapArgs.add(getRelativePath(status, workingDir));
            lapArgs.add("-text_only");

            // Silent runs add "-t 5" and, below, attach no stream relays.
            if (silent) {
                lapArgs.add("-t");
                lapArgs.add("5");
            }

            ProcessBuilder pb = new ProcessBuilder();
            pb.redirectErrorStream(true); // merge the error stream into the output stream
            pb.command(lapArgs);

            try {

                // start the process and io management threads
                Process p = pb.start();

                // Interactive runs relay the child's output to the console and console input to
                // the child's stdin, each on its own thread.
                if (!silent) {
                    ProcessStreamConsumer stdoutReader = new LapInputProcessStreamConsumer("STDOUT",
                            p.getInputStream(), System.out);
                    ProcessStreamConsumer stderrReader =
                            new LapInputProcessStreamConsumer("STDERR", p.getErrorStream(),
                                    System.err);
                    ProcessStreamConsumer stdinReader = new LapInputProcessStreamConsumer("STDIN",
                            System.in, p.getOutputStream());

                    new Thread(stdoutReader).start();
                    new Thread(stderrReader).start();
                    new Thread(stdinReader).start();
                }

                // check exit code for license acceptance
                accepted = p.waitFor() == LAP_CODE_LICENSE_ACCEPTED;

            } catch (IOException e) {
                // I/O or interrupt failures are printed and leave the license counted as not
                // accepted.
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return accepted;
        }


        private static String getRelativePath(File file, File workingDir) {

            String filePath = file.getAbsolutePath();
            String workingDirPath = workingDir.getAbsolutePath();

            // Expects file to lie under workingDir: with workingDir /w and file
            // /w/licenses/App/status, this yields "./licenses/App/status".
            String relativePath = "." + filePath.substring(workingDirPath.length());

            return relativePath;
        }
    }

}
