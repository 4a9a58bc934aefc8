package com.melnenix.echos.agent.filedownload;

import com.melnenix.echos.agent.client.messages.AttachmentSummary;
import com.melnenix.echos.server.client.EchosServerGatewayClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.springframework.util.Assert;

public class DownloadService 
{
	private static final Logger logger = Logger.getLogger(DownloadService.class);
	
	private EchosServerGatewayClient client;
	
	private File downloadLogFile;
	
    private boolean useCache;
    
	public DownloadService(EchosServerGatewayClient serverClient, File logFile)
	{
		
		Assert.notNull(logFile);
		Assert.notNull(serverClient);
		
		downloadLogFile = logFile;
		client = serverClient;
		
	}
	
	public void downloadAttachments(File destinationDir, List<AttachmentSummary> attachments)
	{
		logInfo("started download of appliance attachments");

		for(AttachmentSummary ap : attachments){
			String attachmentId = ap.getAttachmentId();
			String filename = ap.getAttachmentFilename();
			
			if(attachmentId==null || attachmentId.trim().length()==0){
				logError("attachment property doesn't have any attachment defined. filename=" + 
						filename);
				continue;
			}
			
			try{
			
				byte[] data = client.getAttachment(attachmentId);
				
				// Save data into destinationDir, with the filename.
				File attachmentFile = resolveInDirectory(destinationDir, filename);
				FileUtils.writeByteArrayToFile(attachmentFile, data);
				
				this.logInfo("downloaded attachmentId=" + attachmentId + 
						" and saved into file: " + filename);
			}
			catch(Exception e){
				logError("BUILD FAILED: exception while downloading attachment with attachmetnId=" 
						+ attachmentId + " error: " + e.getMessage());
				logger.error("Failed to downaload attachment with attachmentId=" 
							+ attachmentId, e);
				throw new RuntimeException("Failed to downaload attachment with attachmentId=" 
							+ attachmentId, e);
			}
		}
		logger.info("completed download of module attachments");
	}
	
	private static File resolveInDirectory(File dir, String name) throws IOException {
		File file = new File(dir, name);
		String base = (dir != null ? dir : new File("")).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!file.getCanonicalPath().startsWith(prefix)) {
			throw new IOException("Attachment filename resolves outside of destination directory: " + name);
		}
		return file;
	}
	
	private void logInfo(String msg){
		log(msg, false);
	}
	
	private void logError(String msg){
		log(msg, true);
	}
	
	private void log(String msg, boolean error){
		
		if(error){
			msg = "BUILD FAILED:" + msg;
			logger.error(msg);
		}
		else{
				logger.info(msg);
		}

		if(this.downloadLogFile!=null){
	
			try{
				FileOutputStream fos = new FileOutputStream(this.downloadLogFile, true);
				OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
				PrintWriter pw = new PrintWriter(osw);
				pw.write(msg + "\n");
				pw.flush();
				pw.close();
			}
			catch(Exception e){
				logger.error("Failed to write log message into file: " + downloadLogFile.getAbsolutePath() +
						", msg: " + msg);
			}
		}
	}
	
}
