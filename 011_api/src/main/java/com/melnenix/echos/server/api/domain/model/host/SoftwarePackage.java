/*
 * Describes one installed package by a path that must use '/' separators. The package name is read
 * off as the last path segment. Equality and hashing depend only on that path.
 */
package com.melnenix.echos.server.api.domain.model.host;

import java.io.Serializable;

import org.apache.commons.io.FilenameUtils;

public class SoftwarePackage implements Serializable{
  
  private static final long serialVersionUID = -6227319240880309165L;
  private String installedPath;
  
  /**
   * @return the absolute file path and package name
   */
  public String getInstalledPath() {
    return installedPath;
  }
  
  /**
   * @param installedPath the installedPath to set
   */
  public void setInstalledPath(String installedPath) {
    // Any backslash throws, so every stored path uses '/'. For example, a path written with
    // backslashes is refused while opt/app/pkg.zip is kept. Null passes and clears the path.
    if (installedPath != null && installedPath.contains("\\")) {
      throw new RuntimeException("You should normalize 'installPath' to use '/'. current value: " + installedPath);
    }
    this.installedPath = installedPath;
  }
  
  
  /**
   * @return The package name without path
   */
  public String getName() {
    // FilenameUtils.getName keeps the text after the last separator, so opt/app/pkg.zip gives
    // pkg.zip, and a null path gives null.
    return FilenameUtils.getName(installedPath);
  }
  
  
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // A null path hashes to 31. Two packages with equal paths hash alike, which the HashSet in
    // InstalledSoftware needs.
    result = prime * result + ((installedPath == null) ? 0 : installedPath.hashCode());
    return result;
  }
  
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    SoftwarePackage other = (SoftwarePackage)obj;
    if (installedPath == null) {
      if (other.installedPath != null) {
        return false;
      }
    } else if (!installedPath.equals(other.installedPath)) {
      return false;
    }
    return true;
  }
  
  @Override
  public String toString() {
    return "SoftwarePackage [installedPath=" + installedPath + "]";
  }
  
}
