/*
 * Static file helpers for copying streams and files, zipping and unzipping, recursive copy and
 * delete, and creating a new temporary directory. Stream copying wraps the InputStream in a
 * hand-written ReadableByteChannel so FileChannel.transferFrom can pull from it, and unzip uses
 * that copy for each file entry. Zipping walks directories recursively and names entries by their
 * path relative to the parent of each top-level input, so the input's own name becomes the top
 * folder in the archive.
 */
package com.melnenix.echos.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.Enumeration;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class IOUtil {
	private static final int DEFAULT_BUFFER_SIZE = 2048;
	
	private IOUtil() {}
	
	/**
	 * Copies the inputStream to a file 
	 * @param input
	 * @param dest
	 * @throws IOException
	 */
	public static void copyInputStreamToFile(final InputStream input, final File dest) throws IOException{
		copyInputStreamToFile(input, dest, DEFAULT_BUFFER_SIZE);
	}
	
	public static void copyInputStreamToFile(final InputStream input, final File dest, final int buffer_size) throws IOException{
		ReadableByteChannel inChannel =  null;
		FileChannel outFileChannel = null;
		
		try{
		// Each read fills dst with at most dst.remaining() and buffer_size bytes; at end of stream
		// it closes itself and returns 0 instead of -1.
		inChannel = new ReadableByteChannel(){
			byte[] buffer = new byte[buffer_size];
			boolean isOpen = true;	
			BufferedInputStream in = new BufferedInputStream(input, buffer_size);
			
			public void close() throws IOException{
				isOpen = false;
				in.close();				
			}

			public boolean isOpen() {
				return isOpen;
			}

			public int read(ByteBuffer dst) throws IOException {	
				int readBytes = in.read(buffer, 0, Math.min(dst.remaining(), buffer.length));
				
				if (readBytes > -1){
					dst.put(buffer,0, readBytes);
					return readBytes;
				} else {
					// Closing here clears isOpen, which is the only exit from the copy loop below.
					close();
					return 0;
				}
			}
			
		};
		
		outFileChannel = new FileOutputStream(dest).getChannel();
		
		long read = 0;
		while (inChannel.isOpen()){
			// Each call writes at file offset read; for example 5000 bytes with a 2048 buffer
			// arrive as 2048, 2048 and 904, then a read that hits end of stream closes the
			// channel.
			read += outFileChannel.transferFrom(inChannel, read,buffer_size);
		}
		} catch (IOException ioe) {
			throw ioe;
		} finally {
			if (inChannel != null){
				try {
					// Closing the adapter also closes the caller's InputStream, so callers must
					// not reuse it.
					inChannel.close();
				} catch(IOException ioe){
					ioe.printStackTrace();
				}
			}
			
			if (outFileChannel != null){
				try {
					outFileChannel.close();
				} catch(IOException ioe){
					ioe.printStackTrace();
				}
			}		
		}
	}
	
	public static void unzip(File outputDir, ZipFile zFile) throws IOException{
		Enumeration<? extends ZipEntry> entries = zFile.entries();
		while(entries.hasMoreElements()){
			unzip(outputDir, zFile, entries.nextElement());
		} //end of while(entries.hasMoreElements())
	}
	
	public static void unzip(File outputDir, ZipFile zFile, ZipEntry entry) throws IOException {
		unzip(outputDir, zFile, entry, entry.getName());
	}
	
	public static void unzip(File outputDir, ZipFile zFile, ZipEntry entry, String targetName) throws IOException {
		File destination = new File(outputDir, targetName);
		// Refuse entries that would be written outside of outputDir
		String outputPath = outputDir.getCanonicalPath();
		String destinationPath = destination.getCanonicalPath();
		// The trailing separator stops sibling prefixes passing: with output "/tmp/out", an entry
		// resolving to "/tmp/out2/x" is rejected, while "/tmp/out/x" is accepted.
		if (!destinationPath.equals(outputPath) && !destinationPath.startsWith(outputPath + File.separator)) {
			throw new IOException("Entry is outside of the target directory: " + targetName);
		}
		if (entry.isDirectory()){
			destination.mkdirs();
		} else {
			// Parent folders are created here because a file entry may come before its directory
			// entry, or have none.
			destination.getParentFile().mkdirs();
			copyInputStreamToFile(zFile.getInputStream(entry),destination);
		}
	}
	
	private static void zipHelper(ZipOutputStream zipStream,File file,File base) throws IOException{
		// Both paths use forward slashes and the base gets a trailing slash, so base "/home/u" and
		// file "/home/u/docs/a.txt" give entry name "docs/a.txt".
		String basePath = base.getAbsolutePath().replace('\\', '/') + "/";		
		String targetPath = file.getAbsolutePath().replace('\\','/').replaceFirst(Pattern.quote(basePath), "");		
		
		if (file.isDirectory()){			
			
			// The trailing "/" is what marks an entry as a directory in the zip format.
			zipStream.putNextEntry(new ZipEntry(targetPath + "/"));			
			for (File f: file.listFiles()){
				zipHelper(zipStream, f, base);
			}
		} else { 
			BufferedInputStream in = null;
			try {
				in = new BufferedInputStream(new FileInputStream(file));		
				zipHelper(zipStream,in,targetPath);
			} finally {		
				if (in != null) {
					in.close();
				}
				zipStream.flush();
			}
		}
	}
	
	/**
	 * The entry is left open; the next putNextEntry or close of the zip stream finishes it.
	 */
	private static void zipHelper(ZipOutputStream zipStream,InputStream content,String name) throws IOException{		
		ZipEntry e = new ZipEntry(name);
		zipStream.putNextEntry(e);
		
		byte[] buffer = new byte[1024];
		int read = -1;
		while( (read = content.read(buffer)) >= 0)
			zipStream.write(buffer, 0, read);
	}
	
	public static void zip(ZipOutputStream zipStream,File file) throws IOException {
		// Using the parent as base keeps the file's own name as the first path element of every
		// entry.
		File base = file.getAbsoluteFile().getParentFile();
		zipHelper(zipStream, file, base);
	}
	
	public static void zip(File input, File output) throws IOException {
		zip(new File[]{input},output);
	}
	
	public static void zip(File[] input, File output) throws IOException {
		ZipOutputStream zipOut = null;
		FileOutputStream fileOut = null;
		BufferedOutputStream buffOut = null;
		try {
			fileOut = new FileOutputStream(output);
			buffOut = new BufferedOutputStream(fileOut);
			zipOut = new ZipOutputStream(buffOut);
			
			for (File f: input)
				zip(zipOut, f);
		} finally {			
			if (zipOut != null) {
				zipOut.flush();
				// Closing the zip stream writes the archive's central directory; without it the
				// output is not a readable zip.
				zipOut.close();
			}				
			
			if (buffOut != null){
				buffOut.close();
			}
						
			if (fileOut != null){
				fileOut.close();
			}
		}
	}

	/**
	 * Only the children of src are copied into dest, so src's own name does not appear under dest.
	 */
	public static void copyAll(File src, File dest) throws IOException {
		for (File f: src.listFiles()){
			copyAllHelper(f,dest);
		}
	}
	
	private static void copyAllHelper(File src, File dest) throws IOException {
		if (src.isDirectory()){
			File newDest = new File(dest, src.getName());
			for (File f: src.listFiles()){
				copyAllHelper(f,newDest);
			}
		} else {
			// Directories are created only when a file is copied into them, so empty source
			// directories are not recreated.
			if (!dest.exists()) {
				dest.mkdirs();
			}			
			copyFile(src, new File(dest,src.getName()));
		}
	}

	public static void copyFile(File src, File dest) throws IOException{
		FileChannel sourceChannel = null;
		FileChannel destinationChannel = null;
	
		try {
			sourceChannel = new FileInputStream(src).getChannel();
			destinationChannel = new FileOutputStream(dest).getChannel();

			long size = sourceChannel.size();
			long count = 0;
			while (count < size) {
				// transferFrom may move fewer bytes than asked, so the loop continues from count
				// until the whole size is copied.
				count += destinationChannel.transferFrom(sourceChannel, count, size - count);
			} 
	
		} catch (IOException e) {
			throw e;
			
		} finally {
			
			if (sourceChannel != null) {
				try {
					sourceChannel.close();
				} catch(IOException ioe) {
					ioe.printStackTrace();
				}				
			}
			
			if (destinationChannel != null) {
				try {
					destinationChannel.close();
				} catch(IOException ioe) {
					ioe.printStackTrace();
				}					
			}
		}
		
	}
	
	public static void delete(File f) {
		// Children go first because a directory can be deleted only once it is empty.
		if (f.isDirectory()){
			for (File sf: f.listFiles()){
				delete(sf);			
			}
		}
		// retry once before falling back to deleteOnExit
		if (!f.delete()){
			if (!f.delete()){
				f.deleteOnExit();	
			}	
		}
		
	}

	/**
	 * 
	 * @return A Temporary Directory that will be unique to the system.
	 * 
	 */
	public static File getTempDir() throws FileNotFoundException {
		File base = new File(System.getProperty("java.io.tmpdir"));
		long baseTime = System.currentTimeMillis();
		int maxItt = 1000;
		for (int i = 0; i < maxItt; i++){
			// If the current time is T milliseconds, the names tried are "T_tmp", "(T+1)_tmp" and
			// so on, up to T+999.
			File attempt = new File(base, Long.toString(baseTime + i) + "_tmp");
			if (!attempt.exists()){
				// mkdirs returns false if the directory could not be created, for example when it
				// appeared after the exists check, so the next name is tried.
				if (attempt.mkdirs()){
					return attempt;
				}
			}
		}
		
		throw new FileNotFoundException("Could not create temporary directory in " + base.getAbsolutePath());
	}

}
