/*
 * Ant task that trims its input and encrypts it with the shared TEA instance unless mode is
 * "decrypt". It publishes the output under outputName.
 */
package com.melnenix.echos.ant.tasks;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class TeaTask extends Task {
  private static String DECRYPT = "decrypt";

  private String input = null;
  private String outputName = null;
  private String mode = null;

  public void setOutputName(String outputName) {
    this.outputName = outputName;
  }

  public void setInput(String input) {
    this.input = input;
  }

  public void setMode(String mode) {
    // Lowercased so that any casing of "decrypt" matches the DECRYPT constant checked in execute.
    this.mode = mode.toLowerCase();
  }

  public void execute()
    throws BuildException
  {
    String output = null;

    if (mode == null || !DECRYPT.equals(mode))
      output = TEA.getInstance().encrypt(input.trim());

    // setNewProperty leaves an already defined property of that name unchanged.
    getProject().setNewProperty(outputName, output);
  }
}
