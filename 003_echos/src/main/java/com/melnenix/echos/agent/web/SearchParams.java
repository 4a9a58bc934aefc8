package com.melnenix.echos.agent.web;

/**
 * Location and pattern of a search on the file browser page.
 */
public class SearchParams {

  private String location;
  private String pattern;

  public String getLocation() {
    return location;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  public String getPattern() {
    return pattern;
  }

  public void setPattern(String pattern) {
    this.pattern = pattern;
  }
}
