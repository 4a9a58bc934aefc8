/*
 * Keeps a set of software packages and compares two instances by the contents of that set.
 * SoftwarePackage bases equality and hashing only on its installed path, so the set holds at most
 * one package for each path.
 */
package com.melnenix.echos.server.api.domain.model.host;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class InstalledSoftware implements Serializable{
  
  private static final long serialVersionUID = -6954982363631293803L;
  
  /**
   * Starts empty rather than null. Only setSoftwarePackages can make it null.
   */
  private Set<SoftwarePackage> softwarePackages = new HashSet<SoftwarePackage>();
  
  /**
   * @return the softwarePackages
   */
  public Set<SoftwarePackage> getSoftwarePackages() {
    return softwarePackages;
  }
  
  /**
   * Add a software package to this installed software set
   *
   * @param softwarePackage SoftwarePackage
   */
  public void addSoftwarePackage(SoftwarePackage softwarePackage) {
    // HashSet ignores a package whose path equals one already held. For example, adding two
    // packages with path opt/a leaves one entry.
    softwarePackages.add(softwarePackage);
  }
  
  /**
   * @param softwarePackages the softwarePackages to set
   */
  public void setSoftwarePackages(Set<SoftwarePackage> softwarePackages) {
    // Keeps the caller's set itself, so the caller's later changes show here. Null is accepted,
    // and equals and hashCode handle it.
    this.softwarePackages = softwarePackages;
  }
  
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // A null set gives 31*1+0 = 31. Otherwise the result is 31 plus the set's hash, which is the
    // sum of its package hashes.
    result = prime * result + ((softwarePackages == null) ? 0 : softwarePackages.hashCode());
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
    InstalledSoftware other = (InstalledSoftware)obj;
    if (softwarePackages == null) {
      if (other.softwarePackages != null) {
        return false;
      }
    } else if (!softwarePackages.equals(other.softwarePackages)) {
      return false;
    }
    return true;
  }
  
  @Override
  public String toString() {
    return "InstalledSoftware [softwarePackages=" + softwarePackages + "]";
  }
  
}
