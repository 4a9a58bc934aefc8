/*
 * Stores appliance archives as plain `.zip` files or password-encrypted `.enc` files in a root
 * directory, and lists, reads, writes, exports and imports them. Export copies the appliance by
 * round-tripping it through XML, then strips values according to the server mode and the
 * secure-field flag. It then builds a manifest and an attachment map and writes the archive under
 * the root directory. Import turns an archive name, byte array or file into a readable file, reads
 * it and hands it to the import service. Byte-array input goes through a temporary file that is
 * deleted afterwards. Both directory paths come in through setters and must be set before `init`
 * runs, because `init` moves archives from the transfer directory into the root directory.
 */
package com.melnenix.echos.server.domain.service.appliancearchive;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;
import com.melnenix.echos.apptemplatesdk.archive.EncryptedArchiveUtil;
import com.melnenix.echos.server.api.domain.model.appliancearchive.ApplianceArchive;
import com.melnenix.echos.server.api.domain.model.appliancearchive.ApplianceArchiveManifest;
import com.melnenix.echos.server.api.domain.model.appliancearchive.ApplianceArchiveSummary;
import com.melnenix.echos.server.api.domain.service.appliancearchive.ManifestFileNotFoundInArchiveException;
import com.melnenix.echos.server.api.core.framework.configuration.EchosServerConfiguration;
import com.melnenix.echos.server.api.core.service.session.SessionService;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceConfiguration;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceImport;
import com.melnenix.echos.server.api.domain.model.appliance.Attachment;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceAssemblyService;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceImportService;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceNodeService;
import com.melnenix.echos.server.api.domain.service.appliance.AttachmentService;
import com.melnenix.echos.server.api.domain.service.appliancearchive.ApplianceArchiveService;
import com.melnenix.echos.common.IOUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class ApplianceArchiveServiceImpl implements ApplianceArchiveService {
    
    private static final Logger logger = Logger.getLogger(ApplianceArchiveServiceImpl.class);
	
    /**
     * Directory that every archive name is resolved against when reading, writing, exporting or
     * importing by name.
     */
    private String rootDirPath;
    /**
     * Optional directory whose archives are moved into the root directory by `init`; null turns
     * the transfer off.
     */
    private String transferDirPath;
    /**
     * One reader/writer instance is shared by all listing, reading and writing in this service.
     */
    private final ApplianceArchiveReaderWriter aaRW = new ApplianceArchiveReaderWriter();
	
    @Autowired
	private SessionService sessionService;
    @Autowired
    private ApplianceNodeService applianceNodeService;
    @Autowired
    private AttachmentService attachmentService;
    @Autowired
    private ApplianceAssemblyService applianceAssemblyService;
    @Autowired
    private ApplianceImportService applianceImportService;
    @Autowired
    private EchosServerConfiguration echosServerConfig;
    
    public List<ApplianceArchiveSummary> findAllArchives() {
        return findAllArchives(rootDirPath);
    }

    /**
     * Must run after both directory setters, since the transfer reads both paths.
     */
    public void init() {
        transferSavedArchives();
    }

    private void transferSavedArchives() {
        // Nothing is moved when no transfer directory is set or when it is the same as the root
        // directory.
        if(transferDirPath == null || (rootDirPath.equals(transferDirPath)) ) {
            return;
        }
        // Only files that `findAllArchives` accepts are moved, so a `.zip` without a manifest
        // stays behind.
        for(ApplianceArchiveSummary aas : findAllArchives(transferDirPath)) {
            File src = aas.getArchiveFile();
            File target = new File(rootDirPath, src.getName());
            // An existing file in the root directory is never overwritten; the source is left
            // where it is and only a warning is logged.
            if(!target.exists()) {
                // A rename can fail, for example across file systems, so the code falls back to
                // copying and then deleting the source; if that delete fails, the archive exists
                // in both places.
                if(!src.renameTo(target)) {
                    logger.warn("Could not move " + src.getAbsolutePath() + " to " + target.getAbsolutePath() + ".");
                    try {
                        IOUtil.copyFile(src, target);
                        // The copy is checked through the target's existence; if the target is
                        // missing, the source is kept and the loop moves on to the next archive.
                        if(!target.exists()) {
                            logger.warn("Could not copy " + src.getAbsolutePath() + " to " + target.getAbsolutePath() + ".");
                            continue;
                        }
                        if(!src.delete()) {
                            logger.warn("Could not delete source file after copy: " + src.getAbsolutePath());
                        }
                    } catch (IOException e) {
                        logger.error("Error while copying file " + src.getAbsolutePath() + " to " + target.getAbsolutePath(), e);
                    }
                }
            } else {
                logger.warn("Could not move " + src.getAbsolutePath() + " to " + target.getAbsolutePath() + ".  A file with the same name already exists.");
            }
        }
    }

    /**
     * Returns an empty list when the directory does not exist, and otherwise one summary per
     * accepted file, in the order `listFiles` returns them.
     */
    private List<ApplianceArchiveSummary> findAllArchives(String rootDir) {
        List<ApplianceArchiveSummary> all = new ArrayList<ApplianceArchiveSummary>();
        File root = new File(rootDir);
        if (root.exists()) {
            for (File f : root.listFiles()) {
                // A `.zip` is opened to read its summary; if the manifest file is not found, the
                // exception is swallowed and the file is left out of the result.
                if (isPossiblyArchive(f.getName())) {
                    ApplianceArchiveSummary aas = null;
                    try {
                        aas = aaRW.readArchiveSummary(f);
                        aas.setArchiveFile(f);
                        all.add(aas);
                    } catch (ManifestFileNotFoundInArchiveException e) {
                        /* do not add to the list */
                    }
                } else if (isPossiblyEncryptedArchive(f.getName())) {
                    ApplianceArchiveSummary aas = new ApplianceArchiveSummary();
                    aas.setArchiveName(FilenameUtils.getBaseName(f.getName()));
                    aas.setArchiveFile(f);
                    aas.setEncrypted(true);
                    all.add(aas);
                }
            }
        }
        return all;
    }

	public ApplianceArchive readArchive(File archiveFile, char[] password) {
		ApplianceArchive archive = aaRW.readArchive(archiveFile, password);
        return archive;
	}

	/**
	 * The extension follows the password: archive name `backup` becomes `backup.enc` with a
	 * password and `backup.zip` with a null one.
	 */
	public File writeArchive(ApplianceArchive archive, char[] password) {
		String filename = archive.getArchiveName();
		if (password != null) {
			filename = filename + ".enc";
		} else {
			filename = filename + ".zip";
		}
		File dirFile = new File(rootDirPath);
		File archiveFile = toFileInDir(dirFile, filename);
		// The file is written into the root directory, and the file returned is the one that was
		// written.
		aaRW.writeArchive(archive, archiveFile, false, password);
		return archiveFile;
	}

    /**
     * Rejects any name that carries a path part, so an archive cannot land outside the given
     * directory. For example, `../x.zip` gives `x.zip` from `getName`, the two differ, and an
     * `IllegalArgumentException` is thrown.
     */
    private File toFileInDir(File dirFile, String filename) {
        if (!filename.equals(FilenameUtils.getName(filename))) {
            throw new IllegalArgumentException("Invalid archive name: " + filename);
        }
        return new File(dirFile, filename);
    }

    
    
    
    
    // name could be user provided or system generated.
    // they will both not have the extension, so we have to 
    // determine the extension
    private File toArchiveFile(String archiveName, File dirFile, boolean encrypted) {
        String filename = archiveName; 
        // When encrypted is false, the `.zip` form is tried first and `.enc` is the fallback. So
        // for `nightly` with only `nightly.enc` on disk, the `.enc` file is returned. If neither
        // file exists, the `.enc` name is returned anyway.
        if (encrypted) {
            filename = filename + ".enc";
        } else {
            filename = filename + ".zip";
            File f = toFileInDir(dirFile, filename);
            if (!f.exists()) { // must be encrypted
                filename = archiveName + ".enc";
            }
        }
        File archiveFile = toFileInDir(dirFile, filename);
        return archiveFile;
    }
    
    private boolean isPossiblyArchive(String filename) {
        return FilenameUtils.isExtension(filename, "zip");
    }
    
    private boolean isPossiblyEncryptedArchive(String filename) {
        return FilenameUtils.isExtension(filename, "enc");
    }
    
    
    
    
    
    
    
    
    
    
    
    
    public File getRootDir() {
        // Fails through Spring's Assert when the root path was never set.
        Assert.notNull(rootDirPath);
        return new File(rootDirPath);
    }
    
    public boolean archiveExists(String archiveName) {
        // Passing false makes this true when either `name.zip` or `name.enc` exists in the root
        // directory.
        File archiveFile = toArchiveFile(archiveName, new File(rootDirPath), false);
        return archiveFile.exists();
    }
    
    public ApplianceArchive readArchive(String archiveName, char[] password) {
        // A non-null password chooses `.enc` directly; a null password tries `.zip` and then falls
        // back to `.enc`.
        File archFile = toArchiveFile(archiveName, new File(rootDirPath), (password!=null));
        return aaRW.readArchive(archFile, password);
    }

    public ApplianceArchive readArchive(byte[] archiveData, char[] password) {
        ApplianceArchive aa = null;
        File tmpFile = null;
        try {
            // The bytes must be on disk because the reader works on files. `deleteQuietly` accepts
            // null, so the `finally` step is harmless when creating the temporary file failed.
            tmpFile = saveIntoTmpFile(archiveData);
            aa = aaRW.readArchive(tmpFile, password);
        } finally {
            FileUtils.deleteQuietly(tmpFile);
        }
        return aa;
    }

    
    
    
    
    public void writeArchive(ApplianceArchive archive, File archiveFile, char[] password) {
        Assert.notNull(archive);
        Assert.notNull(archiveFile);
        aaRW.writeArchive(archive, archiveFile, false, password);
    }
    
    
    
    public File exportApplianceArchive(String applianceArchiveName, Appliance appliance, String comment) {
        return exportApplianceArchive(applianceArchiveName, appliance, comment, null);
    }

    public File exportApplianceArchive(String applianceArchiveName, Appliance appliance, String comment, char[] password) {
    	// This overload keeps secure values. The overload that takes a `UserContext` but no flag
    	// clears them instead.
    	boolean saveSecureFields = true;
        return exportApplianceArchive(applianceArchiveName, appliance, comment, saveSecureFields, password); 
    }

    public File exportApplianceArchive(String applianceArchiveName, Appliance appliance, String comment, boolean saveSecureFields, char[] password) {
        // Fills in the session's current user context and keeps the caller's secure-field choice.
        UserContext uc = sessionService.getCurrentUserContext();
        return exportApplianceArchive(applianceArchiveName, appliance, comment, uc, saveSecureFields, password); 
    }

    public File exportApplianceArchive(String applianceArchiveName, Appliance appliance, String comment, UserContext uc, char[] password) {
    	boolean saveSecureFields = false;
        return exportApplianceArchive(applianceArchiveName, appliance, comment, uc, saveSecureFields, password); 
    }    
	
    public File exportApplianceArchive(String applianceArchiveName, Appliance appliance, String comment, UserContext uc, boolean saveSecureFields, char[] password) {
        // `export` changes the appliance it is given, so it works on a copy rebuilt from XML
        // rather than on the caller's object.
        Appliance applianceClone = cloneAppliance(appliance);
        return export(applianceArchiveName, applianceClone, comment, uc, saveSecureFields, password); 
    }

    private Appliance cloneAppliance(Appliance appliance) {
        String xml = toXml(appliance);
        return toAppliance(xml);
    }

    private File export(String applianceArchiveName, Appliance appliance, String comment, UserContext uc, boolean saveSecureFields, char[] password) {
        appliance.removeInactiveApplications();
        // Environment-aware values are kept only when the server is in both installer mode and
        // customer mode; every other mode combination clears them.
        if (isInstallerMode()) {
            if (!createdByCustomer()) {
                appliance.clearEnvironmentAwarePropertyValues();
            }
        } else {
            appliance.clearEnvironmentAwarePropertyValues();
        }
        // Secure property values are cleared unless the caller asked to keep them.
        if (!saveSecureFields) {
            appliance.clearSecurePropertyValues();
        }

        ApplianceArchive aa = new ApplianceArchive();
        aa.setArchiveName(applianceArchiveName);
        
        ApplianceArchiveManifest mf = new ApplianceArchiveManifest();
        mf.setApplianceGUID(appliance.getApplianceGUID());
        mf.setApplianceName(appliance.getName());
        mf.setApplianceTemplateName(appliance.getTemplateKey().getName());
        mf.setApplianceTemplateVersion(appliance.getTemplateKey().getVersion());
        // Records CUSTOMER when the server is in customer mode and the other `ArchiveUserEnum`
        // constant otherwise.
        mf.setArchiveCreatedBy(getUserType());
        mf.setArchiveCreatedDate(new Date());
        aa.setManifest(mf);
        
        Map<String, byte[]> attachments = buildAttachmentMap(appliance);
        aa.setAttachments(attachments);
        aa.setComment(comment);
        
        // The configuration is serialized only after the clearing steps, so the archive holds the
        // reduced appliance.
        String configuration = toXml(appliance);
        aa.setConfiguration(configuration);
        
        // The file name comes from the archive name and the password, as `writeArchive` resolves
        // it.
        File archiveFile = writeArchive(aa, password);
        
        return archiveFile;
    }
    
    private String toXml(Appliance a) {
    	return applianceAssemblyService.toXml(a);
    }

    private Appliance toAppliance(String applianceConfigXml) {
    	return applianceAssemblyService.toAppliance(applianceConfigXml);
    }
    
    /*
     * Export unique appliance
     */
    public File exportApplianceArchive(String applianceArchiveName, int applianceId, String comment, UserContext uc, char[] password) {
        Assert.notNull(applianceArchiveName);
        Assert.notNull(comment);
        Assert.notNull(uc);
        
        // The stored configuration XML for the id is parsed into an appliance. Export then goes
        // through the overload that clears secure fields.
        ApplianceConfiguration config = applianceNodeService.findApplianceConfiguration(applianceId);
        Appliance appliance = toAppliance(config.getConfiguration());

        return exportApplianceArchive(applianceArchiveName, appliance, comment, uc, password);
    }

    
    private Map<String, byte[]> buildAttachmentMap(Appliance appliance) {
        Map<String, byte[]> attachments = new HashMap<String, byte[]>();
        List<Property> attachmentProperties = appliance.findAttachments();
        // With no attachment properties, the map stays empty and the archive has no attachments.
        if (attachmentProperties != null && attachmentProperties.size() > 0) {
            for (Property p : attachmentProperties) {
                String attachmentId = p.getValue();
                // Each attachment property holds an attachment id; null and empty values are
                // skipped.
                if (attachmentId != null && !attachmentId.equals("")) {
                    Attachment ft = attachmentService.findAttachmentById(attachmentId);
                    // A found attachment without data fails the export through Assert. Entries are
                    // keyed by the attachment's id, so two properties that point at the same
                    // attachment give one entry.
                    Assert.notNull(ft.getData());
                    attachments.put(ft.getId(), ft.getData());
                }
            }
        }
        return attachments;
    }

    public ApplianceImport importApplianceArchive(String archiveName) {
        return importApplianceArchive(archiveName, null);
    }

    @Override
    public ApplianceImport importApplianceArchive(String archiveName, char[] password) {
    	// Resolves the name the same way as `readArchive` by name: `.enc` when a password is
    	// given, otherwise `.zip` with `.enc` as the fallback.
    	File archiveFile = toArchiveFile(archiveName, new File(rootDirPath), password!=null);
    	return importApplianceArchive(archiveFile, password);
    }
    
    public ApplianceImport importApplianceArchive(byte[] applianceArchiveData) {
        return importApplianceArchive(applianceArchiveData, null);
    }

    public ApplianceImport importApplianceArchive(byte[] applianceArchiveData, char[] password) {
        ApplianceImport ai = null;
        File tmpFile = null;
        try {
            // The temporary file is removed in `finally` whether the import succeeds or throws.
            tmpFile = saveIntoTmpFile(applianceArchiveData);
            ai = importApplianceArchive(tmpFile, password);
        } finally {
            FileUtils.deleteQuietly(tmpFile);
        }
        return ai;
    }
    
    public ApplianceImport importApplianceArchive(File applianceArchiveFile, UserContext uc, char[] password) {
        // Each import gets a random UUID string as its name.
        String uniqueImportName = generateUniqueId();
        return importApplianceArchive(uniqueImportName, applianceArchiveFile, uc, password);
    }
    
    public ApplianceImport importApplianceArchive(File applianceArchiveFile, char[] password) {
        UserContext uc = sessionService.getCurrentUserContext();
        return importApplianceArchive(applianceArchiveFile, uc, password);
    }

    public ApplianceImport importApplianceArchive(String importName, File applianceArchiveFile, UserContext uc, char[] password) {
        Assert.notNull(importName);
        Assert.notNull(applianceArchiveFile);
        Assert.notNull(uc);
        
        try {
            ApplianceArchive archive = readArchive(applianceArchiveFile, password);
            return applianceImportService.createApplianceImport(importName, archive, uc);
        } catch (Exception e) {
            boolean showWrongPassword = false;
            try {
                // The message adds an "Incorrect password?" hint only when the file is recognised
                // as an encrypted archive. An `IOException` from this check is ignored, so the
                // original error is still reported.
                showWrongPassword = EncryptedArchiveUtil.isEchosEncryptedArchive(applianceArchiveFile);
            } catch (IOException e1) {
            }
            throw new RuntimeException("Failed to load appliance archive." + (showWrongPassword?"  Incorrect password?":""), e);
        }
    }

    public String getRootDirPath() {
        return rootDirPath;
    }

    public void setRootDirPath(String rootDirPath) {
        this.rootDirPath = rootDirPath;
    }
    
    private String generateUniqueId() {
        return java.util.UUID.randomUUID().toString();
    }

    public File exportApplianceArchive(int applianceId, String comment, UserContext uc, char[] password) {
        // The archive name is the current time in milliseconds as a decimal string, and the
        // extension follows the password.
        String archiveName = String.valueOf(System.currentTimeMillis());
        return exportApplianceArchive(archiveName, applianceId, comment, uc, password);
    }

    private boolean isInstallerMode() {
    	return echosServerConfig.isInstallerMode();
    }
    
    private boolean isCustomerMode() {
    	return echosServerConfig.isCustomerMode();
    }
    
    private String getUserType() {
    	String user = null;
    	if (isCustomerMode()) {
    		user = ArchiveUserEnum.CUSTOMER.name();
    	} else {
    		user = ArchiveUserEnum.MELNENIX.name();
    	}
    	return user;
    }
    
    /**
     * Treated as the same as customer mode: an archive counts as customer-made whenever the server
     * runs in customer mode.
     */
    private boolean createdByCustomer() {
    	return isCustomerMode();
    }
    
    private File saveIntoTmpFile(byte[] data) {
        File tmpFile = null;
        try {
            // The file goes in the default temporary directory with a unique name. An
            // `IOException` while creating or writing it is wrapped in a `RuntimeException`.
            tmpFile = File.createTempFile("echos-installer-", ".tmp");
            FileUtils.writeByteArrayToFile(tmpFile, data);
            logger.debug("saved data in tmp file: " + tmpFile.getAbsolutePath());
        } catch (IOException e) {
            throw new RuntimeException("Failed to save data into tmp file: ", e);
        }
        return tmpFile;
    }
    
	/**
	 * Relies entirely on `EncryptedArchiveUtil` to recognise the encrypted format; the file's
	 * extension is not checked.
	 */
	public boolean isEchosEncryptedArchive(File archiveFile) throws IOException {
		return EncryptedArchiveUtil.isEchosEncryptedArchive(archiveFile);
	}
	
	/**
	 * Stream form of the same check. What is consumed from the stream is up to
	 * `EncryptedArchiveUtil`.
	 */
	public boolean isEchosEncryptedArchive(InputStream in) throws IOException {
		return EncryptedArchiveUtil.isEchosEncryptedArchive(in);
	}
	
    public String getTransferDirPath() {
        return transferDirPath;
    }

    public void setTransferDirPath(String transferDirPath) {
        this.transferDirPath = transferDirPath;
    }
}
