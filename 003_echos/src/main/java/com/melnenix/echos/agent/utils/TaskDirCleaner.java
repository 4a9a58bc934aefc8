package com.melnenix.echos.agent.utils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskDirCleaner {
	
	private static final Logger logger = LoggerFactory.getLogger(TaskDirCleaner.class);
	private File rootDir;
	private int maxNumPerCommand;
	private String CMD_UNKNOWN = "UNKNOWN";
	private Map<String, TreeMap<Long,File>> data = new HashMap<>();
	
	public TaskDirCleaner(File rootDir, int maxNumPerCommand){
		this.rootDir = rootDir;
		this.maxNumPerCommand = maxNumPerCommand;
	}
	
	public void run(){
		loadAndSortExistingDirs();		
		removeEligibleDirs();
	}

	private void loadAndSortExistingDirs() {
		logger.debug("loading and sorting existing dirs");
		System.out.println("loading and sorting existing dirs");
		
		File allFiles[] = this.rootDir.listFiles();
		logger.debug("total num: " + allFiles.length);
		
		for(File dir : allFiles){
			if(dir.isFile()){
				continue;
			}

			String command = null;
			
			TaskFilesProvider taskFiles = new TaskFilesProvider(dir);
			File infoFile = taskFiles.getTaskInfoFile();
			
			TaskInfo taskInfo = new TaskInfo(infoFile);
			try {
				taskInfo.load();
				command = taskInfo.getCommand();
			} catch (IOException e) {
				command = CMD_UNKNOWN;
			}
			
			if(command == null || command.trim().length() == 0){
				command = CMD_UNKNOWN;
			}
			
			TreeMap<Long,File> commandDirs = data.get(command);
			if(commandDirs == null){
				commandDirs = new TreeMap<>();
				data.put(command, commandDirs);
			}
			commandDirs.put(dir.lastModified(), dir);
		}
		
		logger.debug("loaded and sorted files");
	}
	
	private void removeEligibleDirs() {
		
		logger.info("removing dirs from: " + this.rootDir.getAbsolutePath() + ", maxNumPerCommand: " + this.maxNumPerCommand);
		
		for(Map.Entry<String, TreeMap<Long, File>> e : data.entrySet()){
			TreeMap<Long, File> commandDirs = e.getValue();
			
			int numToRemove = commandDirs.size() - this.maxNumPerCommand;
			
			logger.info("removing old task folders for command: " + e.getKey());
			int removedDirsCount = 0;
			
			for(Map.Entry<Long, File> x : commandDirs.entrySet()){
				if(numToRemove <= 0){
					break;
				}
				
				File dirToDelete = x.getValue();
				
				try {
					FileUtils.deleteDirectory(dirToDelete);
					logger.info("removed directory: " + dirToDelete.getAbsoluteFile());
					
					removedDirsCount++;
				} catch (IOException ex) {
					logger.error("failed to remove directory: " + dirToDelete.getAbsolutePath(), ex);
				}
				
				numToRemove--;
			}
			logger.info("removed " + removedDirsCount + " task dirs for command: " + e.getKey());
		}
		
		logger.debug("removal complete");
	}
}
