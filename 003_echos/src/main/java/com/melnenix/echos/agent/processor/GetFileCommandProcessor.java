package com.melnenix.echos.agent.processor;

import com.melnenix.echos.agent.client.messages.GetFile;
import com.melnenix.echos.agent.client.messages.GetFileResponse;
import com.melnenix.echos.agent.utils.system.FileSystemTools;
import com.melnenix.echos.agent.utils.system.common.FileSystemToolsImpl;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Describes one path in a GetFileResponse; failures are never thrown but come back as an ERROR
 * status on the response.
 */
public class GetFileCommandProcessor extends BaseCommandProcessor {
	
	private static final Logger logger = Logger.getLogger(GetFileCommandProcessor.class);
	
	public GetFileResponse getFile(GetFile request){
		
		GetFileResponse response = new GetFileResponse();
		try {
			
			FileSystemTools fsTools = new FileSystemToolsImpl();
			
			response.setPath(request.getPath());

			File file = new File(request.getPath());
			 
			// check existence
			if (file.exists()){		
				
				response.setExists(true);
				
				// check if is a directory 
				response.setDirectory(file.isDirectory());
				
				// if is a file, and caller wants to download content 
				if (file.isFile() && request.isDownloadContentIfFile()){
					// get file content
					byte[] content = fsTools.loadFileContent(file);
					response.setContent(content);
				}	 
				
				// A directory without isCalculateSizeIfDir falls to file.length(), whose result
				// for directories the platform leaves unspecified.
				long size = 0;
				// if is a directory and size should be calculated, do that 
				if (file.isDirectory() && request.isCalculateSizeIfDir()){
					size = fsTools.getDirectorySize(file.getAbsolutePath());
				}
				else{
					// if is a file, then it will give us the file length
					size = file.length();
				}
				
				response.setSize(size);

			}
			else{
				response.setExists(false);
			}
		}
		catch(Throwable t){
			// Throwable is caught, so errors while loading content also end up in the response;
			// fields set before the failure, such as path and exists, stay set.
			logger.error("Error while executing request: ", t);
			
			response.setResponseStatus("ERROR");
			response.setResponseStatusMessage("Error while executing request: " + t.getMessage());
	
			
		}
		
		return response;
		
	}
	
 
 
}
