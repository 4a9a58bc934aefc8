/*
 * Converts an archive manifest to and from UTF-8 text with one key=value line per field.
 * writeManifest fills an insertion-ordered map with the seven fields, formatting the created date
 * with DATE_FORMAT, and writeMap emits the lines. readManifest parses the lines back into a map
 * with readMap and copies the known keys onto a new manifest, rejecting any manifest version other
 * than 1.0. Unknown keys are ignored and missing ones leave null fields. Neither direction closes
 * the stream it is given.
 */
package com.melnenix.echos.server.domain.service.appliancearchive;

import com.melnenix.echos.server.api.domain.model.appliancearchive.ApplianceArchiveManifest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ManifestReaderWriter 
{
    
    private static final String ARCHIVE_MANIFEST_VERSION = "archive-manifest-version";
    private static final String ARCHIVE_CREATED = "archive-created";
    private static final String ARCHIVE_CREATED_BY = "archive-created-by";
    private static final String APPLIANCE_NAME = "appliance-name";
    private static final String APPLIANCE_GUID = "appliance-guid";
    private static final String APPLIANCE_TEMPLATE_NAME = "appliance-template-name";
    private static final String APPLIANCE_TEMPLATE_VERSION = "appliance-template-version";
    
    /**
     * Each call builds its own SimpleDateFormat from this pattern, so no formatter instance is
     * shared between threads.
     */
    private static final String DATE_FORMAT="yyyy-MM-dd HH:mm:ss.S Z";
    
    private static final String KEY_VALUE_DELIMITER="=";
    
    private static String SUPPORTED_MANIFEST_VERSION="1.0";
    
    public ApplianceArchiveManifest readManifest(InputStream manifestData)
    {
        ApplianceArchiveManifest aa = new ApplianceArchiveManifest();
        Map<String,String> entries = readMap(manifestData);
                
        aa.setApplianceGUID(entries.get(APPLIANCE_GUID));
        aa.setApplianceName(entries.get(APPLIANCE_NAME));
        aa.setApplianceTemplateName(entries.get(APPLIANCE_TEMPLATE_NAME));
        aa.setApplianceTemplateVersion(entries.get(APPLIANCE_TEMPLATE_VERSION));
        
        //sanity check on manifest version
        String archiveVersion = entries.get(ARCHIVE_MANIFEST_VERSION);
        // A missing key gives null, which also fails this check, so every manifest must carry
        // archive-manifest-version=1.0.
        if (!SUPPORTED_MANIFEST_VERSION.equals(archiveVersion)) 
        {
            throw new RuntimeException("Unsupported appliance archive manifest version " + archiveVersion + ", supported version: " + SUPPORTED_MANIFEST_VERSION);  
        }
        aa.setArchiveManifestVersion(archiveVersion);
        
        aa.setArchiveCreatedBy(entries.get(ARCHIVE_CREATED_BY));
        
        //parse a date
        String dateCreatedText = entries.get(ARCHIVE_CREATED);
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        Date created = null;
        // A missing archive-created key is allowed and leaves the date null; a value that is
        // present but does not match DATE_FORMAT raises an error.
        if (dateCreatedText!=null){
            try {
                created = sdf.parse(dateCreatedText);
            } catch (Exception e) {
                throw new RuntimeException("Failed to parse date when loading appliance archive manifest. date value: " + dateCreatedText, e);
            }
        }
        
        aa.setArchiveCreatedDate(created);
        
        return aa;
    }

    
    public void writeManifest(ApplianceArchiveManifest aa, OutputStream out)
    {
        // LinkedHashMap keeps the written lines in the order they are put here.
        Map<String,String> entries = new LinkedHashMap<String, String>();
        entries.put(ARCHIVE_MANIFEST_VERSION, aa.getArchiveManifestVersion());
        
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        entries.put(ARCHIVE_CREATED, sdf.format(aa.getArchiveCreatedDate()));
       
        entries.put(ARCHIVE_CREATED_BY, aa.getArchiveCreatedBy());
        entries.put(APPLIANCE_NAME, aa.getApplianceName());
        entries.put(APPLIANCE_GUID, aa.getApplianceGUID());
        entries.put(APPLIANCE_TEMPLATE_NAME, aa.getApplianceTemplateName());
        entries.put(APPLIANCE_TEMPLATE_VERSION, aa.getApplianceTemplateVersion());
        
        //write the map
        writeMap(out, entries);
    }

	
    private void writeMap(OutputStream out, Map<String,String> entries)
    {
        for(Map.Entry<String, String> me: entries.entrySet()){
            // String concatenation writes a null value as the text null, which readMap then reads
            // back as that four-letter string.
            String entry = me.getKey() + KEY_VALUE_DELIMITER + me.getValue() + "\n";
            
            //write entry
            try 
            {
                // Each line is encoded as UTF-8 on its own, matching the decoder in readMap.
                byte[] data = entry.getBytes("UTF-8");
                out.write(data);
            } 
            catch (Exception e) 
            {
                throw new RuntimeException("Failed to write manifest entry: " + entry);
            }
        }
    }
    
    private Map<String,String> readMap(InputStream data)
    {
        // If a key appears on more than one line, the last line wins.
        Map<String,String> entries = new HashMap<String, String>();
        try 
        {
            InputStreamReader r = new InputStreamReader(data, "UTF-8");
            BufferedReader br = new BufferedReader(r);
            
            String line =null;
            while((line =br.readLine())!=null)
            {
                // Blank or whitespace-only lines are skipped; other lines are split as they are,
                // without trimming the key or the value.
                if (line.trim().length() > 0)
                {
                    //split on the first delimiter only so values may be empty or contain it
                    String[] parts = line.split(KEY_VALUE_DELIMITER, 2);
                    // For example, appliance-name=a=b gives key appliance-name and value a=b, and
                    // appliance-name= gives an empty value.
                    entries.put(parts[0], parts[1]);
                }
            }
           
        } 
        catch (IOException e) 
        {
            throw new RuntimeException("Failed to load appliance archive manifest.", e);
        }
        
        return entries;
    }
    
}
