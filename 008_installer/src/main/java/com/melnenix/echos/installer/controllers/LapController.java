/*
 * Drives an installer wizard step that shows license agreements: one for each template package
 * that still needs a license, plus one for the installer itself when its stored signature no
 * longer matches. activate builds a LapBean around a LAP adapter for each agreement, sorts the
 * beans by name and hands them to the view; if there are none, it enables Next at once. Accepting
 * a bean waits for the adapter's answer. A package bean then builds and installs a license archive
 * into the template repository, while the installer's own bean saves a salted digest of the
 * accepted files to license.properties so a matching later run skips it. The shared bean list is
 * terminated and cleared by cleanup on activate, deactivate and Previous.
 */
package com.melnenix.echos.installer.controllers;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.repository.InstallableTemplatePackageArchiveResource;
import com.melnenix.echos.apptemplatesdk.api.repository.InstallableTemplatePackageResource;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageArchive;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;
import com.melnenix.echos.apptemplatesdk.repository.PackageInstallationException;
import com.melnenix.echos.apptemplatesdk.repository.TemplatePackageLicenseBuilder;
import com.melnenix.echos.common.IOUtil;
import com.melnenix.echos.installer.EchosInstallerAppBuildId;
import com.melnenix.echos.installer.InstallerApplication;
import com.melnenix.echos.installer.framework.AbstractController;
import com.melnenix.echos.installer.framework.lap.EchOSLapAdapter;
import com.melnenix.echos.server.api.core.framework.configuration.EchosServerConfiguration;
import com.melnenix.echos.server.api.core.service.session.SessionService;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceAssemblyService;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceStateRecoveryService;
import com.melnenix.echos.server.api.domain.service.command.CommandService;
import com.melnenix.echos.server.api.domain.service.host.HostService;
import com.vaadin.ui.Component;

import edu.emory.mathcs.backport.java.util.Collections;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

/**
 * preConstruction = true makes Spring inject the autowired fields before the constructor body
 * runs, so they are already set when the view is created.
 */
@Configurable(preConstruction = true)
public class LapController extends AbstractController {
  private static final Logger LOGGER = LoggerFactory
      .getLogger(LapController.class);
  private final LapView view;
  @Autowired
  private CommandService commandService;
  @Autowired
  private ApplianceAssemblyService aaService;
  @Autowired
  private ApplianceStateRecoveryService recoveryService;
  @Autowired
  private HostService hostService;
  @Autowired(required = true)
  protected SessionService sessionService;
  @Autowired(required = true)
  private TemplateRepository tR;
  @Autowired(required = true)
  private EchosServerConfiguration serverConfig;
  boolean nextPressed = false;
  /**
   * Filled by activate and emptied by cleanup; getLapBeans hands out this live list, not a copy.
   */
  private final List<LapBean> lapInstances = new ArrayList<LapBean>();

  /**
   * Returns the LAP instances shown by this controller.
   */
  public List<LapBean> getLapBeans() {
    return this.lapInstances;
  }

  public LapController() {
    this.view = new LapView(this);
  }

  @Override
  public Component getView() {
    return view;
  }

  @Override
  public Logger getLogger() {
    return LOGGER;
  }

  @Override
  public void activate() {
    super.activate();
    // Terminates any beans left from an earlier visit before new ones are built, so old adapters
    // are not kept running.
    cleanup();
    Appliance appliance = InstallerApplication
        .getMainApplicationController().getAppliance();
    List<TemplateKey> needingLicense = this.aaService
        .findComponentsNeedingLicenses(appliance);
    for (TemplateKey key : needingLicense) {
      TemplatePackageArchive tpa = tR.getTemplatePackageArchive(key);
      // deleteOnTerminate is true because these beans work on per-package copies under the temp
      // directory.
      lapInstances.add(new LapBean(tpa, true));
    }
    LapBean lapForEchOS = this.getEchOSLapBean();
    if (lapForEchOS != null) {
      lapInstances.add(lapForEchOS);
    }
    // Orders the entries by display label, so "Alpha" shows before "Beta" whatever order the
    // repository returned them in.
    Collections.sort(lapInstances, new Comparator<LapBean>() {
      @Override
      public int compare(final LapBean o1, final LapBean o2) {
        return o1.packageName.compareTo(o2.packageName);
      }
    });
    view.buildView(lapInstances);
    // With nothing to accept, no acceptance would ever call allLicensesAccepted, so Next must be
    // enabled here.
    if (lapInstances.size() == 0) {
      this.getNavigationController().setNextEnabled(true);
    }
  }

  private LapBean getEchOSLapBean() {
    File licenseBaseLocation = serverConfig
        .getEchosServerLicenseDirectory();
    // Agreement texts are read from the lap subfolder, while accepted copies land in a license
    // folder beside the server license directory.
    File lapInputDir = new File(licenseBaseLocation, "lap");
    // LAP needs a "status" directory. Since we are not install a template
    // license to the server, we can use the echos-server-home directory.
    File lapOutputDir = licenseBaseLocation.getParentFile();
    final File lapLicenseDir = new File(lapOutputDir, "license");
    LapBean toRun = null;
    final File licensePropFile = new File(licenseBaseLocation,
        "license.properties");
    final Properties storedProperties = load(licensePropFile);
    // check to see if the license has been accepted for the current version
    // and build
    final String echosVersion = EchosInstallerAppBuildId.getVersion();
    final String echosBuildNumber = EchosInstallerAppBuildId
        .getBuildNum();
    final String echosVersionString = echosVersion + " build "
        + echosBuildNumber;
    // The salt is the version string, for example "2.1 build 45", so a new version or build
    // changes the digest and shows the agreement again.
    final byte[] salt = echosVersionString.getBytes();
    // check the signature of the license set using the version and
    // buildNumber as salt
    final String digest = computeDigest(lapLicenseDir, salt);
    String storedDigest = storedProperties
        .getProperty("echos.license.signature", "").trim();
    // A null digest means no .txt or .dat files were found, and it always counts as a mismatch.
    if (digest == null || !storedDigest.equals(digest)) {
      // delete any license text files around
      File[] toDelete = lapLicenseDir.listFiles(new FileFilter() {
        @Override
        public boolean accept(final File pathname) {
          String name = pathname.getName();
          if (!name.endsWith(".txt") && !name.endsWith(".dat")) {
            return false;
          }
          return true;
        }
      });
      // listFiles returns null when the directory is missing or cannot be read.
      if (toDelete != null) {
        for (File f : toDelete) {
          IOUtil.delete(f);
        }
      }
      // deleteOnTerminate is false because these directories sit under the server's license
      // location, not the temp directory.
      toRun = new LapBean(lapInputDir, lapOutputDir,
          "Melnenix Suite Installer", echosVersionString, false) {
        @Override
        public void doPostAccept() {
          String digest = computeDigest(lapLicenseDir, salt);
          storedProperties.put("version", echosVersion);
          storedProperties.put("build_number",
              echosBuildNumber);
          storedProperties.put("echos.license.signature",
              digest);
          OutputStream out = null;
          try {
            out = new BufferedOutputStream(
                new FileOutputStream(licensePropFile));
            storedProperties.store(out,
                "Melnenix Suite Installer Licesne Properties");
          } catch (IOException ioe) {
            throw new RuntimeException(
                "Error saving license properties", ioe);
          } finally {
            // Flush and close failures are also turned into RuntimeExceptions, so a partly written
            // properties file is not silently accepted.
            if (out != null) {
              try {
                out.flush();
                out.close();
              } catch (IOException e) {
                throw new RuntimeException(
                    "Error saving license properties", e);
              }
            }
          }
        }
      };
    }
    return toRun;
  }

  /**
   * A missing file yields empty Properties, so on a first run no signature is stored and the
   * installer agreement is shown.
   */
  private Properties load(final File stored) {
    Properties storedProperties = new Properties();
    InputStream in = null;
    try {
      if (stored.exists()) {
        in = new BufferedInputStream(new FileInputStream(stored));
        storedProperties.load(in);
      }
      return storedProperties;
    } catch (IOException e) {
      throw new RuntimeException("Error loading license properties");
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          // nothing to do here
        }
      }
    }
  }

  /**
   * Uses the same .txt/.dat filter as the deletion step and returns null when the directory cannot
   * be listed or holds no matching files.
   */
  private String computeDigest(File basedir, byte[] salt) {
    File[] licenseFiles = basedir.listFiles(new FileFilter() {
      @Override
      public boolean accept(final File pathname) {
        String name = pathname.getName();
        if (!name.endsWith(".txt") && !name.endsWith(".dat")) {
          return false;
        }
        return true;
      }
    });
    if (licenseFiles != null && licenseFiles.length > 0) {
      return computeDigest(licenseFiles, salt);
    } else {
      return null;
    }
  }

  /**
   * Uses the first available algorithm of SHA-256, SHA-1 and MD5, so a stored signature only
   * matches when the same algorithm is available again.
   */
  private String computeDigest(final File[] licenseFiles, byte[] salt) {
    MessageDigest md = null;
    try {
      md = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e1) {
      try {
        md = MessageDigest.getInstance("SHA-1");
      } catch (NoSuchAlgorithmException e2) {
        try {
          md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e3) {
          throw new RuntimeException(
              "No suitable message digest function fould.");
        }
      }
    }
    // listFiles order is unspecified, so the caller's array is sorted in place by name; b.dat and
    // a.txt are always hashed as a.txt then b.dat.
    Arrays.sort(licenseFiles, new Comparator<File>() {
      @Override
      public int compare(final File o1, final File o2) {
        return o1.getName().compareTo(o2.getName());
      }
    });
    // The salt goes in before any file bytes, so the same files under a different version string
    // give a different digest.
    md.update(salt);
    for (File f : licenseFiles) {
      InputStream in = null;
      try {
        in = new BufferedInputStream(new FileInputStream(f));
        byte[] buffer = new byte[1024 * 100];
        int read = -1;
        while ((read = in.read(buffer)) != -1) {
          md.update(buffer, 0, read);
        }
      } catch (IOException e1) {
        throw new RuntimeException("Error reading file ["
            + f.getAbsolutePath() + "]");
      } finally {
        if (in != null) {
          try {
            in.close();
          } catch (IOException e) {
            // nothing to do here
          }
        }
      }
    }
    byte[] result = md.digest();
    // Trimmed so it compares equal to the trimmed value read back from license.properties.
    return Base64.encodeBase64String(result).trim();
  }

  /**
   * Gets the directory for a lap instance where status files will be
   * written.
   */
  private File getLicenseStatusDir(final TemplatePackageArchive tpa) {
    return getLicenseStatusDir(tpa.getTemplatePackageFile());
  }

  /**
   * Gives tmp/<package file name>_lic_status; an existing folder is only deleted here, not
   * recreated.
   */
  private File getLicenseStatusDir(final File packageFile) {
    File statusDir = new File(getTmpDir(), packageFile.getName()
        + "_lic_status");
    // always delete the output dir if it exists from last time
    IOUtil.delete(statusDir);
    return statusDir;
  }

  private File getLicenseDir(final TemplatePackageArchive tpa) {
    File packageFile = tpa.getTemplatePackageFile();
    return getLicenseDir(packageFile);
  }

  /**
   * Extracts every entry under license/ into tmp/<package file name>_lic, flattened to its last
   * path part, so license/en/terms.txt becomes terms.txt; the bare license/ folder entry is
   * skipped.
   */
  private File getLicenseDir(final File packageFile) {
    File licenseDir = new File(getTmpDir(), packageFile.getName()
        + "_lic");
    // always delete the unzipped dir if it exists from last time
    IOUtil.delete(licenseDir);
    // mkdirs also returns false when the folder already exists, so the exists check prevents a
    // false error.
    if (!licenseDir.mkdirs() && !licenseDir.exists()) {
      throw new RuntimeException("Error creating directory ["
          + licenseDir.getAbsolutePath() + "]");
    }
    // unzip the license file from the archive
    ZipFile zf = null;
    try {
      zf = new ZipFile(packageFile);
      Enumeration zes = zf.entries();
      while (zes.hasMoreElements()) {
        ZipEntry ze = (ZipEntry) zes.nextElement();
        if (ze.getName().startsWith("license/")
            && !"license/".equals(ze.getName())) {
          IOUtil.unzip(licenseDir, zf, ze, ze.getName().substring(
              ze.getName().lastIndexOf('/') + 1));
        }
      }
      return licenseDir;
    } catch (Exception e) {
      throw new RuntimeException("Error getting license directory.", e);
    } finally {
      if (zf != null) {
        try {
          zf.close();
        } catch (IOException e) {
          // nothing to do here
        }
      }
    }
  }

  private File getTmpDir() {
    // Falls back to ./tmp, relative to the working directory, when the system property is unset.
    String tmpDirLocation = System.getProperty("java.io.tmpdir", "./tmp");
    return new File(tmpDirLocation);
  }

  /**
   * Enables navigation and moves on to the next step.
   */
  void allLicensesAccepted() {
    this.getNavigationController().setNextEnabled(true);
    this.getNavigationController().doNext();
  }

  /**
   * Each adapter is terminated before the list is cleared, so no adapter is left running after its
   * bean is dropped.
   */
  public void cleanup() {
    for (LapBean lap : lapInstances) {
      lap.terminate();
    }
    lapInstances.clear();
  }

  @Override
  public synchronized void deactivate() {
    super.deactivate();
    cleanup();
  }

  @Override
  public synchronized boolean onNextPressed() {
    return true;
  }

  @Override
  public synchronized boolean onPreviousPressed() {
    // Going back tears down the agreements; activate rebuilds them when this step is shown again.
    cleanup();
    return true;
  }

  /**
   * Wraps one LAP adapter with its display name and version; tpa is null only for the installer's
   * own agreement, which is how doPostAccept tells the two cases apart.
   */
  class LapBean {
    private final TemplatePackageArchive tpa;
    private final String packageName;
    private String packageVersion;
    private final EchOSLapAdapter lap;
    /**
     * Holds the cached agreement text; it is filled lazily by getLicense.
     */
    private volatile String license = null;

    private LapBean(final File licenseDir, final File statusDir,
        final String name, final String version,
        final boolean deleteOnTerminate) {
      super();
      this.tpa = null;
      this.packageName = name;
      this.packageVersion = version;
      this.lap = new EchOSLapAdapter(licenseDir, statusDir,
          deleteOnTerminate);
    }

    private LapBean(final TemplatePackageArchive tpa,
        final boolean deleteOnTerminate) {
      super();
      this.tpa = tpa;
      packageName = tpa.loadTemplateHeader().getLabel();
      packageVersion = tpa.getTemplateKey().getVersion();
      // Turns a key version such as "1.2_34" into "1.2 build 34"; with no underscore, or one at
      // index 0, the version is left as is.
      int underscoreIdx = packageVersion.indexOf('_');
      if (underscoreIdx > 0) {
        packageVersion = packageVersion.substring(0, underscoreIdx)
            + " build "
            + packageVersion.substring(underscoreIdx + 1,
                packageVersion.length());
      }
      // The license texts are unpacked and the status folder is cleared before the adapter is
      // created over them.
      File licenseDir = getLicenseDir(tpa);
      File statusDir = getLicenseStatusDir(tpa);
      this.lap = new EchOSLapAdapter(licenseDir, statusDir,
          deleteOnTerminate);
    }

    public String getName() {
      return packageName;
    }

    public Object getVersion() {
      return packageVersion;
    }

    private void terminate() {
      lap.terminate();
    }

    /**
     * Polls every 200 ms until the adapter reports a result, then gives up after 120000 ms. An
     * interrupt is swallowed and polling continues. A false result does nothing further.
     */
    public void accept() {
      lap.accept();
      Boolean accepted = lap.accepted();
      long start = System.currentTimeMillis();
      // give the LAP a max of 2 minutes (in the event we do not get
      // notified by the LAP).
      while (accepted == null) {
        try {
          if (System.currentTimeMillis() - start > 2 * 60 * 1000) {
            throw new RuntimeException(
                "LAP took too long to respond after accepting license.");
          }
          Thread.sleep(200);
        } catch (InterruptedException e) {
          // nothing here
        }
        accepted = lap.accepted();
      }
      if (accepted) {
        this.doPostAccept();
      }
    }

    /**
     * Package beans build and install a license archive; the installer bean overrides this method.
     */
    public void doPostAccept() {
      if (this.tpa != null) {
        generateAndInstallLicenseTemplate();
      }
    }

    public void decline() {
      lap.decline();
      // The text read back after declining is discarded and does not replace the cached license.
      lap.readFromLap();
    }

    public void abortDecline() {
      lap.abortDecline();
    }

    /**
     * Caches the first non-null text with carriage returns removed, so "a\r\nb" becomes "a\nb"; a
     * null result is asked for again on the next call.
     */
    public String getLicense() {
      if (license == null) {
        license = lap.readFromLap();
        if (license != null) {
          license = license.replace("\r", "");
        }
      }
      return license;
    }

    public String getLAPResource(final String key,
        final String defaultValue) {
      return lap.getResource(key, defaultValue);
    }

    private void generateAndInstallLicenseTemplate() {
      // pkg.zip gives tmp/pkg_license.zip; any file left from an earlier run is deleted first.
      File licenseTemplateFile = new File(getTmpDir(), tpa
          .getTemplatePackageFile().getName()
          .replace(".zip", "")
          + "_license.zip");
      IOUtil.delete(licenseTemplateFile);
      try {
        // Builds the archive from the license folder inside the adapter's status directory, marked
        // "ACCEPTED", and installs it into the repository; failures are wrapped as
        // RuntimeExceptions.
        TemplatePackageLicenseBuilder.buildLicenseArchive(tpa,
            licenseTemplateFile, new File(lap.getStatusDir(),
                "license"), "ACCEPTED");
        InstallableTemplatePackageResource installableResource = new InstallableTemplatePackageArchiveResource(
            licenseTemplateFile);
        tR.installPackage(installableResource);

      } catch (IOException e) {
        throw new RuntimeException(
            "Unable to build license archive.", e);
      } catch (PackageInstallationException e) {
        throw new RuntimeException(
            "Unable to install license archive.", e);
      }
    }
  }
}
