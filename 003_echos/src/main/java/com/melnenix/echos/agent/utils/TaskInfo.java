package com.melnenix.echos.agent.utils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class TaskInfo {
	private File file;
	private String command;
	
	public TaskInfo(File taskInfoFile){
		this.file = taskInfoFile;
	}
	
	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public File getFile(){
		return this.file;
	}
	
	public void persist() throws IOException{
		String data = null;
		if(this.command != null){
			data = "command=" + this.command;
		}
		else{
			data = "";
		}
		
		FileUtils.writeStringToFile(this.file, data, "UTF-8");
	}
	
	public void load() throws IOException{
		String data = FileUtils.readFileToString(this.file, "UTF-8");
		
		if(!data.contains("=")){
			this.command = null;
		}
		else{
			String parts[] = data.split("=");
			this.command = "";
			
			if(parts.length > 1){
				this.command = parts[1];
			}
		}
	}

}
