/*
 * Spring view that streams a zip built from the model: when a manifest path is present, each
 * remaining model entry maps a zip path to a resource location, and that location's patched bytes
 * are fetched through EchOSPatchUtils for the template named by the templateKey entries. The zip
 * is built fully in memory and then sent with its length; if no manifest is given or no file entry
 * was written, the response is 404 with no body.
 */
package com.melnenix.echos.server.api.gateway;

import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageType;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;
import com.melnenix.echos.patches.patchsupport.EchOSPatchUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.view.AbstractView;

public class EchOSPatchResponseMessageView extends AbstractView {
    
    private static Logger log = Logger.getLogger( EchOSPatchResponseMessageView.class );
    
    public static final String MANIFEST_KEY = "manifest";
    public static final String TEMPLATE_NAME_KEY = "templateKey.templateName";
    public static final String TEMPLATE_VERSION_KEY = "templateKey.templateVersion";
    public static final String TEMPLATE_PACKAGE_TYPE_KEY = "templateKey.templatePackageType";
    
    @Override
    protected void renderMergedOutputModel(Map<String, Object> map,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
    
        // Only checked for presence and logged; its value is not written into the zip.
        String manifestPath = (String) map.get(MANIFEST_KEY);
        
        log.info("Patch manifest path is: [" + manifestPath +"]");
        
        byte[] buff = null;
        
        if (manifestPath != null) {
            buff = assembleZipFromResponse(map);
        }
        
        if (buff != null) {
            response.setStatus( HttpServletResponse.SC_OK );
            response.setHeader( "Content-Length", String.valueOf( buff.length ) );
            ServletOutputStream out = response.getOutputStream();
            out.write( buff, 0, buff.length );
            out.flush();
            out.close();
        } else {
            response.setStatus( HttpServletResponse.SC_NOT_FOUND );
        }
    }

    /**
     * Returns the zip bytes, or null when no file entry was written, which the caller turns into a
     * 404.
     */
    private byte[] assembleZipFromResponse(Map<String, Object> map) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zipOut = new ZipOutputStream(bytes);
        boolean wroteStream = false;

        // Sorting by path keeps the output order fixed and places keys that share a directory next
        // to each other.
        SortedMap<String, String> sortedMap = new TreeMap<String, String>();
        //inject path, contents
        for (Map.Entry<String, Object> entry: map.entrySet()) {
            String key = entry.getKey();
            // Every model value must be a String, or this cast throws ClassCastException.
            String value = (String) entry.getValue();
            sortedMap.put(key, value);
        }
        
        //create folder structure and write individual files
        Set<String> createdPaths = new HashSet<String>();
        
        String templateName = (String) map.get(TEMPLATE_NAME_KEY);
        String templateVersion = (String) map.get(TEMPLATE_VERSION_KEY);
        TemplatePackageType packageType = TemplatePackageType.stringToType((String) map.get(TEMPLATE_PACKAGE_TYPE_KEY));
        
        // Built once and used for every resource lookup, since all entries belong to the same
        // template.
        TemplateKey tKey = new TemplateKey(templateName, templateVersion, packageType);
        
        for (Map.Entry<String, String> entry: sortedMap.entrySet()) {
            String key = entry.getKey();
            String resourceLocation = entry.getValue();

            //skip the manifest data
            if (MANIFEST_KEY.equalsIgnoreCase(key)) {
                continue;
            }
            
            //skip the templateKey info
            if (key.startsWith("templateKey.")) {
                continue;
            }

            int endIdx = key.lastIndexOf('/');
            
            // A key with no slash, or with only a leading slash, has no directory part.
            if (endIdx > 0) {
            	
                //write out any new directories encountered
                for (int i = key.indexOf('/' ); i > 0 && i <= endIdx; i = key.indexOf('/', i+1)) {
                    String directory = key.substring(0, i+1);
                    if(!createdPaths.contains(directory)) {
                        ZipEntry zipEntry = new ZipEntry(directory);
                        zipOut.putNextEntry(zipEntry);
                        createdPaths.add(directory);
                    }
                }
            }
            
            //create the entry and populate
            byte[] patchedResource = EchOSPatchUtils.getPatchResourceByLocation(tKey, resourceLocation, false);
            ZipEntry zipEntry = new ZipEntry(key);
            zipOut.putNextEntry(zipEntry);
            zipOut.write(patchedResource);
            zipOut.flush();
            wroteStream = true;
        }
        
        if (wroteStream) {
            zipOut.flush();
            // finish writes the zip's central directory, and only after it are the bytes a
            // readable archive.
            zipOut.finish();
            zipOut.close();        
            return bytes.toByteArray();
        }
        
        return null;
    }

}
