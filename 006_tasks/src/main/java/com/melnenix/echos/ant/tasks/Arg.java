package com.melnenix.echos.ant.tasks;

/**
 * A nested <code>&lt;arg name="..." val="..."/&gt;</code> of a task.
 */
public class Arg {
  private String name = null;

  private String val = null;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getVal() {
    return val;
  }

  public void setVal(String val) {
    this.val = val;
  }
}
