/*
 * Ant task that runs one string through an EchosSecureFieldEncryptor and stores the result in a
 * named project property. The attribute setters configure the wrapped encryptor and the inputs.
 * execute then requires both the output property name and the text before it decrypts or encrypts.
 */
package com.melnenix.echos.ant.tasks;

import com.melnenix.echos.common.EchosSecureFieldEncryptor;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class EchosSecureFieldEncryptorTask extends Task {
  private String outPropertyName = null;

  /**
   * Defaults to true, so the task decrypts unless encrypt="true" is given; setEncrypt stores the
   * inverse of its argument.
   */
  private boolean isDecrypt = true;

  private String text;

  private EchosSecureFieldEncryptor encryptor = new EchosSecureFieldEncryptor();

  public void execute()
    throws BuildException
  {

    String result = null;

    if (outPropertyName == null)
      throw new RuntimeException("Must specify output property for EchOS encryptor task!");

    if (text == null)
      throw new RuntimeException("Must specify text to " + (isDecrypt ? "decrypt!" : "encrypt!"));

    // The direction is chosen once here; the shared encryptor must already hold its password and
    // encoding from the setters.
    result = isDecrypt ? encryptor.decrypt(text) : encryptor.encrypt(text);

    getProject().setProperty(outPropertyName, result);
  }

  public void setText(String txt) {
    text = txt;
  }

  public void setTextEncoding(String encoding) {
    encryptor.setTextEncoding(encoding);
  }

  public void setPassword(String pwrd) {
    encryptor.setPassword(pwrd.toCharArray());
  }

  public void setProperty(String name) {
    outPropertyName = name;
  }

  public void setEncrypt(boolean encrypt) {
    isDecrypt = !encrypt;
  }
}
