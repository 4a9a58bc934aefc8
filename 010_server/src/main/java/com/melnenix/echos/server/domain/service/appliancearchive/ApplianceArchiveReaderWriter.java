/*
 * Stores an appliance archive as a zip holding a configuration entry, a manifest entry and one
 * entry per attachment, and reads it back, optionally through password-based encryption from
 * EncryptedArchiveUtil. Each write builds the zip in a temp file via saveArchiveInZip and then
 * either moves it to the target or encrypts it into the target. A full read streams the zip
 * through readZip, which sends each entry by name to the load helpers and to ManifestReaderWriter.
 * readArchiveSummary reads only the manifest, scanning entries until it finds it. The archive name
 * is not stored inside the zip; each read derives it from the file's base name.
 */
package com.melnenix.echos.server.domain.service.appliancearchive;

import com.melnenix.echos.apptemplatesdk.archive.EncryptedArchiveUtil;
import com.melnenix.echos.server.api.domain.model.appliancearchive.ApplianceArchive;
import com.melnenix.echos.server.api.domain.model.appliancearchive.ApplianceArchiveManifest;
import com.melnenix.echos.server.api.domain.model.appliancearchive.ApplianceArchiveSummary;
import com.melnenix.echos.server.api.domain.service.appliancearchive.InvalidApplianceArchiveException;
import com.melnenix.echos.server.api.domain.service.appliancearchive.ManifestFileNotFoundInArchiveException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.util.Assert;

public class ApplianceArchiveReaderWriter 
{
    /**
     * Converts the manifest to and from key=value text; it has no fields, so one instance serves
     * every read and write.
     */
    private ManifestReaderWriter manifestReaderWriter = new ManifestReaderWriter();
    
    //names of files within archive
	private static final String MANIFEST_FILE_NAME = "MANIFEST.TXT";
	private static final String CONFIG_FILE_NAME = "config.xml";
	/**
	 * An entry counts as an attachment if its name merely starts with this text.
	 */
	private static final String ATTACHMENTS_DIR_NAME = "attachments";
	


	/**
	 * Plain, unencrypted write; an existing file is replaced only when overwrite is true,
	 * otherwise a RuntimeException is thrown.
	 */
	public void writeArchive(ApplianceArchive applianceArchive, File archiveFile, boolean overwrite) throws ManifestFileNotFoundInArchiveException 
	{
		saveArchiveInZip(applianceArchive, archiveFile, overwrite);
	}
	
	/**
	 * Writes the archive, encrypted with the password if one is given.
	 */
	public void writeArchive(ApplianceArchive applianceArchive, File archiveFile, boolean overwrite, char[] password) throws ManifestFileNotFoundInArchiveException 
	{
		if (password == null)
		{
			writeArchive(applianceArchive, archiveFile, overwrite);
			return;
		}
		// Checked here as well because the zip itself goes to a temp file with overwrite forced,
		// so saveArchiveInZip never sees the real target.
		if (archiveFile.exists() && !overwrite) throw new RuntimeException("Appliance Archive File already exists. Filename: " + archiveFile.getAbsolutePath());
		
		File zipFile = null;
		InputStream in = null;
		OutputStream out = null;
		try
		{
			// The zip is built completely in a temp file first, so the encrypting stream receives
			// the finished archive bytes in a single copy.
			zipFile = File.createTempFile("appliancearchive", ".zip");
			saveArchiveInZip(applianceArchive, zipFile, true);
			in = new BufferedInputStream(new FileInputStream(zipFile));
			out = EncryptedArchiveUtil.encrypt(FileUtils.openOutputStream(archiveFile), password);
			IOUtils.copy(in, out);
			// Closed explicitly inside the try so that a failure while flushing the encrypted
			// output is reported as an exception rather than swallowed by the quiet close below.
			out.close();
		}
		catch(IOException ioe)
		{
			throw new RuntimeException(ioe);
		}
		finally
		{
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
			// The plain temp zip is removed whether or not encryption succeeded.
			FileUtils.deleteQuietly(zipFile);
		}
	}
	
	public ApplianceArchive readArchive(File file) 
	{
		return readArchive(file, null);
	}
	
	/**
	 * Reads an archive that is encrypted with the password, or a plain one if the password is null.
	 */
	public ApplianceArchive readArchive(File file, char[] password) 
	{
		ApplianceArchive archive=null;
		InputStream in=null;
		
		try
		{
			in = new BufferedInputStream(new FileInputStream(file));
			// Decryption wraps the buffered file stream, so the zip reader below sees plain zip
			// bytes in both cases.
			if (password != null) in = EncryptedArchiveUtil.decrypt(in, password);
			// readZip already rejects a zip without config.xml; the manifest is checked
			// afterwards, in this method only.
			archive = readArchive(in);
			// The name comes from the file, for example /x/site-a.zip gives site-a.
			loadAttributesDerivedFromFile(archive,file);
			
			//make sure archive has valid manifest
            if (archive.getManifest()==null) throw new ManifestFileNotFoundInArchiveException("Manifest is missing in appliance archive: " + file.getAbsolutePath());
		}
		catch(IOException ioe)
		{
			throw new RuntimeException(ioe);
		}
		finally
	    {
	        IOUtils.closeQuietly(in);
	    }
	    
	    return archive;
	}
	
	private ApplianceArchive readArchive(InputStream in) throws InvalidApplianceArchiveException 
	{
		ApplianceArchive aa = readZip(in);
		
		return aa;
	}
	
	/**
	 * Reads only the manifest, leaving configuration and attachments unset; no password is
	 * accepted, so the file is read as a plain zip.
	 */
	public ApplianceArchiveSummary readArchiveSummary(File file) throws ManifestFileNotFoundInArchiveException 
	{
        ApplianceArchiveSummary as = new ApplianceArchiveSummary();
        loadAttributesDerivedFromFile(as, file);
        
        InputStream archiveIn = null;
        ByteArrayInputStream manifestIn = null;
        
        try
        {
            //try to find the manifest in the archive
            byte[] manifestData = null; 
            
            //read as a stream: the JDK's ZipFile refuses the comment that the configuration entry
            //carries in its extra field
            archiveIn = new BufferedInputStream(new FileInputStream(file));
            // Returns null rather than throwing when no entry is named exactly MANIFEST.TXT, and
            // the next check turns that into ManifestFileNotFoundInArchiveException.
            manifestData = findManifestInArchive(archiveIn);
            
            //make sure manifest is present
            if (manifestData==null) throw new ManifestFileNotFoundInArchiveException("Manifest file is missing in appliance archive: " + file.getAbsolutePath());
            manifestIn = new ByteArrayInputStream(manifestData);
            ApplianceArchiveManifest manifest = manifestReaderWriter.readManifest(manifestIn);
            as.setManifest(manifest);
            
        }
        catch(IOException ioe)
        {
            throw new RuntimeException(ioe);
        }
        finally
        {
            if (archiveIn!=null)IOUtils.closeQuietly(archiveIn);
            IOUtils.closeQuietly(manifestIn);
        }
        
        return as;
	}


	private void loadAttributesDerivedFromFile(ApplianceArchiveSummary archive, File file) 
	{
		archive.setArchiveName(FilenameUtils.getBaseName(file.getName()));
	}

	private boolean isManifestEntry(String entryName)
    {
	    return MANIFEST_FILE_NAME.equals(entryName);
    }

    
	private boolean isConfigurationEntry(String entryName)
	{
		return CONFIG_FILE_NAME.equals(entryName);
	}


	private boolean isAttachmentEntry(String entryName) 
	{
		// Prefix match only: both attachments/abc and a root-level name such as attachmentsX are
		// treated as attachments.
		return entryName.startsWith(ATTACHMENTS_DIR_NAME);
	}




	private String extractAttachmentIdFromEntryName(String entryName) 
	{
		Assert.isTrue(isAttachmentEntry(entryName));
		
		// Drops the 11-character prefix plus one separator character of any kind, so
		// attachments/abc and attachments\abc both yield abc.
		return entryName.substring(ATTACHMENTS_DIR_NAME.length()+1, entryName.length()).trim();
	}
	
	
	

    private byte[] findManifestInArchiveAtExpectedLocation(ZipFile archiveFile) throws IOException
    {
        ZipEntry manifestEntry =  new ZipEntry(MANIFEST_FILE_NAME);
        
        InputStream is=null;
        
        try
        {
            is = archiveFile.getInputStream(manifestEntry);
            if (is==null){
                return null;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            IOUtils.copy(is, baos);
            return baos.toByteArray();
            
        }
        finally{
            if (is!=null)is.close();
        }
       
    }
    
    private byte[] findManifestInArchive(InputStream in) 
	{
		ZipInputStream zipInputStream = new ZipInputStream(in);
		
	    byte[] manifestData = null;
		ZipEntry zipEntry = null;
		
		boolean manifestFound = false;
		
	    try 
	    {
	        // getNextEntry runs before the flag is tested, so after the manifest is read the loop
	        // advances one more entry and then stops without reading the rest.
	        while(((zipEntry = zipInputStream.getNextEntry()) != null) && !manifestFound)
	        {
	            String entryName = zipEntry.getName();
	            if (isManifestEntry(entryName)) 
	            {
	                //read the manifest
	                ByteArrayOutputStream baos = new ByteArrayOutputStream();
	                // Copying from the ZipInputStream reads only the current entry's data and
	                // stops at its end.
	                IOUtils.copy(zipInputStream, baos);
	                manifestData = baos.toByteArray();
	                manifestFound = true;            
                }
	            zipInputStream.closeEntry();
	        }
	    } 
	    catch (IOException e) 
	    {
	        throw new RuntimeException("Failed to read manifest from appliance archive.", e);
	    }
	    
	    // Null when the stream ends without a manifest entry; the ZipInputStream is not closed
	    // here, and the caller closes the underlying stream.
	    return manifestData;
	}	
    
    private String loadArchiveComment(ZipEntry zipEntry) 
	{
		Assert.isTrue(isConfigurationEntry(zipEntry.getName()));
		
		//the comment is stored in the extras byte[] array as well as the zipEntry comment
		//attribute; the extras array is used when the entry comment is absent
		String comment = zipEntry.getComment();
		// Entries read through ZipInputStream come from local headers, which carry no comment, so
		// in readZip the extra bytes are the real source; they are decoded with the platform
		// default charset, as saveArchiveInZip encodes them, and null is returned when neither
		// source is present.
		if (comment==null && zipEntry.getExtra()!=null) comment = new String(zipEntry.getExtra());
		
		return comment;
	}


	private String loadConfiguration(InputStream in) throws IOException
	{
		ByteArrayOutputStream baOut = new ByteArrayOutputStream();
		IOUtils.copy(in, baOut);
		// UTF-8 matches the charset saveArchiveInZip uses when writing the configuration.
		return baOut.toString("UTF-8");
	}


	/**
	 * Buffers the whole current entry in memory, so every attachment is held fully in the map that
	 * readZip builds.
	 */
	private byte[] loadAttachment(InputStream in) throws IOException 
	{
		ByteArrayOutputStream baOut = new ByteArrayOutputStream();
		IOUtils.copy(in, baOut);
		return baOut.toByteArray();
	}




    /**
     * Requires a manifest before touching the file system; the zip is built in a temp file and
     * moved to the target only once complete, so a failed write leaves no partial zip at the
     * target.
     */
    private void saveArchiveInZip(ApplianceArchive applianceArchive, File zipFile, boolean overwrite) throws ManifestFileNotFoundInArchiveException 
    {
        //make sure archive has valid manifest
        if (applianceArchive.getManifest()==null) throw new ManifestFileNotFoundInArchiveException("Manifest is missing in appliance archive: " + applianceArchive.getArchiveName());
        
        if (zipFile.exists()) 
        {
            // When overwriting, the old target is deleted first because FileUtils.moveFile will
            // not move onto an existing file.
            if (!overwrite) throw new RuntimeException("Appliance Archive File already exists. Filename: " + zipFile.getAbsolutePath());
            else zipFile.delete();
        }
        
        File tmpFile=null;
        ZipOutputStream zipOut=null;
        
        try
        {
            tmpFile = File.createTempFile("appliancearchive", ".tmp");
            zipOut = new ZipOutputStream(new FileOutputStream(tmpFile));
            
            //write the archive config xml
            ZipEntry zipEntry = new ZipEntry(CONFIG_FILE_NAME);
            zipEntry.setComment(applianceArchive.getComment());
            // The comment is stored twice, as the entry comment and as raw extra bytes in the
            // platform default charset; loadArchiveComment falls back to the extra bytes when
            // reading.
            zipEntry.setExtra(applianceArchive.getComment().getBytes());
            zipOut.putNextEntry(zipEntry);
            // UTF-8 here pairs with loadConfiguration on read.
            zipOut.write(applianceArchive.getConfiguration().getBytes("UTF-8"));
            zipOut.closeEntry();
            
            //write manifest file
            ZipEntry mfZipEntry = new ZipEntry(MANIFEST_FILE_NAME);
            zipOut.putNextEntry(mfZipEntry);
            // The manifest is written straight into the open entry, and zipOut must stay open
            // because more entries follow.
            manifestReaderWriter.writeManifest(applianceArchive.getManifest(), zipOut);
            zipOut.closeEntry();
            
            //write the attachments
            for(Map.Entry<String, byte[]> me: applianceArchive.getAttachments().entrySet())
            {
                // Entry names use the platform File.separator, for example attachments/abc on
                // Unix; extractAttachmentIdFromEntryName strips one separator character whichever
                // it is.
                ZipEntry ze = new ZipEntry(ATTACHMENTS_DIR_NAME + File.separator + me.getKey());
                zipOut.putNextEntry(ze);
                zipOut.write(me.getValue());
                zipOut.closeEntry();
            }
            
            // Closed before the move so the zip's central directory is written and the temp file
            // is a complete archive.
            zipOut.close();
            
            //rename the tmp file to the user requested target file name
            FileUtils.moveFile(tmpFile, zipFile);
        }
        catch(Exception e)
        {
            // Every failure inside the try is rethrown as a RuntimeException; only the
            // missing-manifest check above leaves as ManifestFileNotFoundInArchiveException.
            throw new RuntimeException(e);
        }
        finally{
            IOUtils.closeQuietly(zipOut);
        }
    }
	
	
	/**
	 * Walks every entry once, matching config.xml and MANIFEST.TXT by exact name and attachments
	 * by prefix; any other entry is skipped. If an attachment id repeats, the later entry replaces
	 * the earlier one in the map.
	 */
	private ApplianceArchive readZip(InputStream in) {
		
		ApplianceArchive aa = new ApplianceArchive();
		
		Map<String, byte[]> attachmentsMap = new HashMap<String, byte[]>();
		
		try 
		{
			ZipInputStream zipInputStream = new ZipInputStream(in);
			ZipEntry zipEntry = null;
			
			while((zipEntry = zipInputStream.getNextEntry()) != null) 
			{
				String entryName = zipEntry.getName();
				
				//folder entry
				if (zipEntry.isDirectory()) 
				{
					zipInputStream.closeEntry();
					continue;
				}
				
				if (isConfigurationEntry(entryName)) 
				{
					aa.setComment(loadArchiveComment(zipEntry));
					aa.setConfiguration(loadConfiguration(zipInputStream));
				}
				else if (isAttachmentEntry(entryName))
		        {
					byte[] attachment = loadAttachment(zipInputStream);
					String guid = extractAttachmentIdFromEntryName(entryName);
					attachmentsMap.put(guid, attachment);
		        }
				else if (isManifestEntry(entryName)) 
				{
				    ApplianceArchiveManifest mf = manifestReaderWriter.readManifest(zipInputStream);
				    aa.setManifest(mf);
				}
				
				zipInputStream.closeEntry();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		aa.setAttachments(attachmentsMap);
		
		// Only the configuration is required here; a missing manifest is checked by readArchive,
		// so this method by itself accepts a zip without one.
		if (aa.getConfiguration() == null) 
		{
			throw new RuntimeException("Invalid Appliance Archive - appliance configuration is missing");
		}
		
		return aa;
	}
}
