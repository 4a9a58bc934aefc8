package com.melnenix.echos.server.api.domain.service.appliancearchive;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceImport;
import com.melnenix.echos.server.api.domain.model.appliancearchive.ApplianceArchive;
import com.melnenix.echos.server.api.domain.model.appliancearchive.ApplianceArchiveSummary;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * 
 * Methods for working with appliance archives (import from an appliance and
 * export into the archive format).
 * 
 * 
 */
public interface ApplianceArchiveService {

	/**
	 * Return the directory where archive files are stored.
	 * @return the archive root directory
	 */
	public File getRootDir();
	
	/**
	 * Sets the path for the directory where archive files are stored.  The 
	 * directory will be created if it does not exist.
	 * @param rootDirPath the full path to the directory
	 */
	public void setRootDirPath(String rootDirPath);
	
	/**
	 * Return summary information for all available appliance archives.
	 * @return a list of the summary informaation for the available appliance archive
	 */
	public List<ApplianceArchiveSummary> findAllArchives();
	
	/**
	 * Check if an appliance archive exists.  The check is done by looking for the
	 * appliance archive directory in the directory where appliance
	 * archives are managed.
	 * 
	 * @param archiveName the name of the archive to check
	 * @return true if the archive exists
	 */
	public boolean archiveExists(String archiveName);
	
	/**
	 * Convert an appliance archive from its serialized representation into
	 * a domain model object.
	 * 
	 * @param serializedRepr the bytes containing the serialized representation
	 * 
	 * @return a domain model object representing the appliance archive
	 */
    public ApplianceArchive readArchive(byte[] serializedRepr, char[] password);
	
    /**
	 * Convert an appliance archive from its serialized representation into
	 * a domain model object.
	 * 
	 * @param serializedRepr where the serialized representation is stored
	 * @return a domain model object representing the appliance archive
	 */
	public ApplianceArchive readArchive(String serializedRepr, char[] password);
	
	/**
	 * Convert an appliance archive from its serialized representation into
	 * a domain model object.
	 * 
	 * @param serializedRepr a file object pointing to the serialized representation
	 * @return a domain model object representing the appliance archive
	 */
	public ApplianceArchive readArchive(File serializedRepr, char[] password);
	
	/**
	 * Convert the domain model representation of an appliance archive into the
	 * serialized representation and write the contents to a well known location
	 * on the local file system using the appliance name in the archive manifest
	 * as the archive name.
	 * @param applianceArchive the appliance archive information to serialize
	 * @return a file handle to the serialized information
	 */
	public File writeArchive(ApplianceArchive applianceArchive, char[] password);
	
	/**
	 * Convert the domain model representation of an appliance archive into the
	 * serialized representation and write the contents to a well known location
	 * on the local file system.
	 * 
	 * @param targetContainer where to write the serialized representation
     * @param applianceArchive the appliance archive information to serialize
	 */
    public void writeArchive(ApplianceArchive applianceArchive, File targetContainer, char[] password);
    
    /**
     * Export the appliance information to an archive whose name is based on the
     * label for the appliance and whose contents will be stored in the well
     * known location on the local file system.  The user must be an administrator
     * and have read access to the appliance.
     * 
     * @param forAppliance which appliance to export
     * @param additionalInfo additional information for the archive
     * @param userContext who is requesting the export
     * @return a File object pointing to the archive
     */
    public File exportApplianceArchive(int forAppliance,  String additionalInfo, UserContext userContext, char[] password);

    /**
     * Export the appliance information to an archive with the given name
     * whose contents will be stored in the well known location on the local
     * file system.  The user must be an administrator and have read access
     * to the appliance.
     * 
     * @param newArchiveName the name of the archive
     * @param forAppliance which appliance to export
     * @param additionalInfo additional information for the archive
     * @param userContext who is requesting the export
     * @return a File object pointing to the archive
     */
    public File exportApplianceArchive(String newArchiveName, int forAppliance, String additionalInfo, UserContext userContext, char[] password);

    
    /**
     * Export appliance information, for the specified appliance, to the given
     * container.  Creates an appliance archive consisting of everything that
     * was necessary to create the appliance.  The caller must make sure that
     * the user invoking the API is an administrator and has access to the data
     * for the appliance.
     * 
     * @param targetDir the container to write the contents into
     * @param forAppliance which appliance will be included in the archive.
     * @param additionalInfo additional information for the archive
     * @return a file object pointing to the archive that was created
     */
    public File exportApplianceArchive(String targetDir, Appliance forAppliance, String additionalInfo);

    /**
     * Exports under the given archive name, with a password for the archive and no UserContext. No
     * user check can come from these arguments, so, as the target directory variant says,
     * confirming administrator and read access falls to the caller.
     */
    public File exportApplianceArchive(String newArchiveName, Appliance forAppliance, String additionalInfo, char[] password);

    /**
     * Same as the variant above, plus saveSecureFields, which chooses whether secure field values
     * are written into the archive.
     */
    public File exportApplianceArchive(String newArchiveName, Appliance forAppliance, String additionalInfo, boolean saveSecureFields, char[] password);
    
	/**
	 * Export an appliance information to the given container and use that as 
	 * the archive name.  The target directory will be re-created if the user
	 * is an administrator and has read permissions to the appliance.  Additionally, 
	 * checks will be performed to ensure that the caller has access to the 
	 * data being exported.
	 * 
	 * @param newArchiveName the new name of the archive
	 * @param forAppliance where to get the appliance information
	 * @param additionalInfo additional information for the archive
	 * @param userContext what user is requesting the export
	 * @return a File object pointing to the archive
	 */
    public File exportApplianceArchive(String newArchiveName, Appliance forAppliance, String additionalInfo, UserContext userContext, char[] password);

    /**
     * UserContext variant with saveSecureFields; as with the variant above, the export is meant
     * only for an administrator with read access to the appliance, checked against userContext.
     */
    public File exportApplianceArchive(String newArchiveName, Appliance forAppliance, String additionalInfo, UserContext userContext, boolean saveSecureFields, char[] password);

    
	/**
	 * Import the update from the appliance and write out the associated 
	 * entries in the database so it can be used for updating the system.
	 * 
	 * @param updateHome where the software update files are located.
	 * @return an object with the update information
	 */
	public ApplianceImport importApplianceArchive(String updateHome);

	/**
	 * Imports the archive with the given name, using password to read it if it is encrypted.
	 * isEchosEncryptedArchive tells beforehand whether a password is needed. The one-argument
	 * String variant takes the location of update files instead.
	 */
	public ApplianceImport importApplianceArchive(String archiveName, char[] password);

	/**
	 * Import the update from the appliance and write out the associated 
	 * entries in the database so it can be used for updating the system.
	 * 
	 * @param contents the bytes of the archive
	 * @return an object with the import information
	 */
	public ApplianceImport importApplianceArchive(byte[] contents);

	/**
	 * Imports from the archive bytes, using password to read them if the archive is encrypted. The
	 * whole archive is held in memory, so its full size counts against the heap.
	 */
	public ApplianceImport importApplianceArchive(byte[] contents, char[] password);

	/**
	 * Import the update from the appliance and write out the associated 
	 * entries in the database so it can be used for updating the system.
	 * 
	 * @param updateContents the file(s) for the update.  This should be a simple zip file.
	 * @return an object with the update information
	 */
	public ApplianceImport importApplianceArchive(File updateContents, char[] password);
	
	/**
	 * Import the update from the zip file and write out the associated entries
	 * in the database so it can be used for updating the system.  Access to
	 * the zip file is checked based on the context information passed in.
	 * 
	 * @param updateContents the contains that should be imported
	 * @param userContext who might use the import
	 * @return an object with the import information
	 */
    public ApplianceImport importApplianceArchive(File updateContents, UserContext userContext, char[] password);

    /**
     * Import the update from the zip file and write out the associated entries
     * in the database so it can be used for updating the system.  Access to
     * the zip file is checked based on the context information passed in.
     * 
     * @param newArchiveName the new name for the archive
     * @param updateContents the contains that should be imported
     * @param userContext who might use the import
     * @return an object with the import information
     */
    public ApplianceImport importApplianceArchive(String newArchiveName, File updateContents, UserContext userContext, char[] password);

    /**
     * Tells whether the file holds an encrypted archive, so a caller knows to ask for a password
     * before importing. IOException reports a failure to read the file, not a plain archive.
     */
    public boolean isEchosEncryptedArchive(File archiveFile) throws IOException;

    /**
     * Stream form of the check. It reads bytes from in to decide, so a caller that then imports
     * the same data needs a fresh stream or one reset to its start.
     */
    public boolean isEchosEncryptedArchive(InputStream in) throws IOException;

}
