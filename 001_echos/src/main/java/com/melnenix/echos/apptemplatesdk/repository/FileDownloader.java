/*
 * Streams the body of an HTTP GET for a URL into a local file using Apache HttpClient, then logs
 * the byte count, the elapsed whole seconds and the number of read calls. Any IOException,
 * including one raised for a non-2xx status, is rethrown as an unchecked RuntimeException, and the
 * output stream is closed quietly in the finally block.
 */
package com.melnenix.echos.apptemplatesdk.repository;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;

public class FileDownloader {
	
	private static final Logger logger = Logger.getLogger(FileDownloader.class);

    public void downloadFile(URL sourceUrl, File destFile) {
    	DefaultHttpClient client = new DefaultHttpClient();
    	HttpGet get = new HttpGet(sourceUrl.toExternalForm());
    	FileOutputStream out = null;
    	
    	try {
    		// The destination file is created or truncated before the request is sent.
    		out = new FileOutputStream(destFile);
    		HttpResponse response = client.execute(get);
    		int status = response.getStatusLine().getStatusCode();
    		// Only 2xx codes count as success. For example, a 404 is thrown here as an IOException
    		// and then wrapped by the catch below.
    		if (status < 200 || status >= 300) {
    			throw new IOException("Unexpected HTTP status " + status + " for " + sourceUrl);
    		}
    		HttpEntity e = response.getEntity();
    		InputStream is = e.getContent();
    		int n = -1;
    		int length = 0;
    		byte[] b = new byte[0xFFFF];

    		long start = System.currentTimeMillis();
    		long x=0;
    		while ((n = is.read(b))!=-1) {
    			length+=n;
    			out.write(b, 0, n);
    			x++;
    		}
    		long end   = System.currentTimeMillis();

    		// Elapsed time uses integer division, so a 1999 ms download logs as 1sec.
    		logger.info("read: "+length+" in "+((end-start)/1000)+"sec, nReads="+x);

    	}
    	catch (IOException e) {
    		throw new RuntimeException(e);
    	}finally {
    		IOUtils.closeQuietly(out);
    	}

      
    }

}
