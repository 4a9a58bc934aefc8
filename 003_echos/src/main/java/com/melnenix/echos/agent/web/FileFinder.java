/*
 * Walks a directory tree with Commons IO's DirectoryWalker and gathers entries into a list owned
 * by the instance, which getResults returns. The filter given to the constructor decides which
 * files and subdirectories the walk visits. includeFiles and includeDirectories then decide
 * whether visited files and directories are added. Results build up across calls to walk, since
 * nothing clears the list.
 */
package com.melnenix.echos.agent.web;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.DirectoryWalker;

/**
 * <code>DirectoryWalker</code> implementation for finding files matching a pattern under a directory.
 */

public class FileFinder extends DirectoryWalker<File> {

  /**
   * DirectoryWalker treats a negative depth limit as no limit, so the one-argument constructor
   * descends through every level.
   */
  private static final int UNLIMITED_DEPTH = -1;
  private List<File> results = new ArrayList<File>();

  private boolean includeFiles = true;
  private boolean includeDirectories = false;

  public FileFinder(FileFilter filter) {
    super(filter, UNLIMITED_DEPTH);
  }

  public FileFinder(FileFilter filter, int depth) {
    super(filter, depth);
  }

  public void walk(File startDirectory) throws IOException {
    // Passes the instance's own list as the collection that DirectoryWalker hands to the handle
    // methods, which is how their adds end up in getResults.
    super.walk(startDirectory, results);
  }

  @Override
  protected boolean handleDirectory(File directory, int depth, Collection<File> results) throws IOException {
    if (includeDirectories) {
      // The start directory also goes through handleDirectory, so turning on directories includes
      // the root itself in the results.
      results.add(directory);
    }
    // Returning the superclass result keeps the walk descending into this directory.
    return super.handleDirectory(directory, depth, results);
  }

  protected void handleFile(File file, int depth, Collection<File> results) throws IOException {
    // Only files that passed the constructor's filter reach this method.
    if (includeFiles) {
      results.add(file);
    }
  }

  public List<File> getResults() {
    return results;
  }

  public boolean isIncludeFiles() {
    return includeFiles;
  }

  public void setIncludeFiles(boolean includeFiles) {
    this.includeFiles = includeFiles;
  }

  public boolean isIncludeDirectories() {
    return includeDirectories;
  }

  public void setIncludeDirectories(boolean includeDirectories) {
    this.includeDirectories = includeDirectories;
  }
}
