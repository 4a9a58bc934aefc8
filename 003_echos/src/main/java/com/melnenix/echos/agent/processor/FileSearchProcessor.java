package com.melnenix.echos.agent.processor;

import com.melnenix.echos.agent.client.messages.FileInfo;
import com.melnenix.echos.agent.web.FileFinder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.log4j.Logger;

public class FileSearchProcessor extends BaseCommandProcessor
{
	private static final Logger logger = Logger.getLogger(FileSearchProcessor.class);
	
	private File rootDirFile;
	
	private String pattern;
	
	private int maxDepth = -1;
	
	private boolean includeFiles = true;
	
	private boolean includeDirs = false;
	


	public FileSearchProcessor(File rootDirFile, String pattern)
	{
		this.pattern = pattern;
		this.rootDirFile = rootDirFile;
	}
	
	public List<FileInfo> run()
	{
		WildcardFileFilter wFileFilter = new WildcardFileFilter(pattern);

		// Accept all subdirs, or anything matching the wildcard pattern
		IOFileFilter fileOnlyFilter = FileFilterUtils.orFileFilter(DirectoryFileFilter.DIRECTORY, wFileFilter);
		
		FileFinder dirWalker = new FileFinder(fileOnlyFilter, maxDepth);
		dirWalker.setIncludeDirectories(includeDirs);
		dirWalker.setIncludeFiles(includeFiles);
		
		try {
			dirWalker.walk(rootDirFile);
		} catch (IOException e) {
			throw new RuntimeException("Search failed. Location: " + this.rootDirFile.getAbsolutePath()+
					", pattern: " + pattern + ".", e);
		}
		
		List<FileInfo> list = new ArrayList<FileInfo>();
		for(File f : dirWalker.getResults()){
			
			FileInfo fd = new FileInfo();
			fd.setName(f.getName());
			fd.setPath(f.getAbsolutePath());
			fd.setLastModified(f.lastModified());
			fd.setSize(f.length());
			fd.setDirectory(f.isDirectory());
			list.add(fd);
		}
		
		return list;
	}
	
	
	public int getMaxDepth() {
		return maxDepth;
	}


	public void setMaxDepth(int maxDepth) {
		this.maxDepth = maxDepth;
	}


	public boolean isIncludeFiles() {
		return includeFiles;
	}


	public void setIncludeFiles(boolean includeFiles) {
		this.includeFiles = includeFiles;
	}


	public boolean isIncludeDirs() {
		return includeDirs;
	}


	public void setIncludeDirs(boolean includeDirs) {
		this.includeDirs = includeDirs;
	}


}
