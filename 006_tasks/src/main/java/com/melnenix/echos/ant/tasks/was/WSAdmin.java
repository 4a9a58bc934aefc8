/*
 * Ant task that runs Jython scripts in one of two ways: through a WebSphere profile's wsadmin
 * launcher, or, with noWas, directly on the Jython bundled under the WAS home using that
 * installation's Java. execute can run a pre-script, always without wsadmin, and then the main
 * script. Each run resolves the script against the python path, validates the settings, builds a
 * command line and launches it as a child process. Script arguments are passed either by position
 * or as a Jython dictionary built from name/value pairs. Python path archives are unpacked into a
 * per-instance temporary directory, which execute deletes when it finishes.
 */
package com.melnenix.echos.ant.tasks.was;

import com.melnenix.echos.ant.tasks.Arg;
import com.melnenix.echos.common.IOUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;

public class WSAdmin extends Task {
  /**
   * Root of the WAS install; every getWasPath and getWasFile lookup resolves under it, including
   * the Jython and Java locations.
   */
  private String wasHome = null;

  private String profilePath = null;

  private String conntype = "NONE", host = "localhost", port = "8880";

  private String profileName = null;

  private String wsadminHeap = "1000";

  /**
   * currentScript holds the resolved path of whichever of preScript or script is running now;
   * setCurrentScript fills it before each run.
   */
  private String profileScript = null, script = null, preScript = null, currentScript = null;

  private String user = null;

  private String password = null;

  /**
   * Stays null until set or first read; getPythonPath then defaults it to the WAS Jython Lib
   * directory.
   */
  private List<String> pythonPath = null;

  private List<String> wsadminClasspath = null;

  private boolean noWas = false;

  private boolean failOnError = true;

  private final List<Arg> scriptArgs = new ArrayList<Arg>();

  private boolean debug = false;

  /**
   * When true, arg values are appended as positional command-line arguments instead of being
   * packed into an args dictionary.
   */
  private boolean useOrderedArgs = false;

  private File tmpDir = null;

  public WSAdmin() {
    // The name carries the creation time in milliseconds, so instances made in different
    // milliseconds get distinct directories; setPythonPath unpacks archives beneath it.
    tmpDir = new File(System.getProperty("java.io.tmpdir"), "wsadmin_"
      + System.currentTimeMillis());
    tmpDir.deleteOnExit();
  }

  public void execute() throws BuildException {
    try { // First run the pre-script, if it exists.
      // Saved so the pre-script can force noWas to true and the user's choice is restored for the
      // main script.
      boolean usrNoWas = noWas;
      if (preScript != null) {
        // The pre-script always runs on the bundled Jython, so validate skips the profilePath
        // check for it.
        noWas = true;
        setCurrentScript(preScript);
        validate();
        runWsAdminCmd();
      } // Now, set the no was and run the 'real' script.  In this way,
      // we support prescript == real script.
      if (script != null) {
        noWas = usrNoWas;
        setCurrentScript(script);
        validate();
        runWsAdminCmd();
      }
    } catch (Exception e) {
      e.printStackTrace();
      if (failOnError)
        throw new BuildException("wsadmin task failed: " + e.getMessage(), e);
      else
        System.err.println(e.getMessage());
    } finally {
      // Runs on success and on failure, so archives unpacked into tmpDir do not outlive the task
      // run.
      IOUtil.delete(tmpDir);
    }
  }

  private void validate() throws BuildException, IOException {
    if (wasHome == null)
      throw new BuildException("wasHome must be specified");

    // Only the wsadmin route needs a profile, since it supplies the default profile name and the
    // working directory.
    if (profilePath == null)
      if (!noWas)
        throw new BuildException("profilePath must be specified");
  }

  private boolean isWindows() {
    return System.getProperty("os.name").toLowerCase().contains("win");
  }

  private void runWsAdminCmd() throws IOException, InterruptedException {
    List<String[]> argBuilder = new ArrayList<String[]>();
    List<String> args = new ArrayList<String>();
    StringBuilder sb = new StringBuilder();
    File workingDir = new File(System.getProperty("user.dir"));

    if (!noWas) {
      // On Windows the .bat launcher has to be run through cmd.exe /C.
      if (isWindows()) {
        args.add("cmd.exe");
        args.add("/C");
      }
      args.add(getWasPath("/bin/wsadmin." + (isWindows() ? "bat" : "sh")));

      // Initial and maximum heap both get wsadminHeap megabytes, e.g. 1000 gives -Xms1000m and
      // -Xmx1000m; each option needs its own -javaoption flag.
      String[] perfOptions = new String[] { "-Xms" + wsadminHeap + "m",
          "-Xmx" + wsadminHeap + "m", "-Xquickstart" };
      for (String s : perfOptions) {
        args.add("-javaoption");
        args.add(s);
      }

      args.add("-javaoption");
      // On Windows the path-valued options are wrapped in double quotes; elsewhere they are passed
      // bare.
      String quotes = isWindows() ? "\"" : "";
      args.add(quotes + "-Dpython.path=" + getPathAsString(getPythonPath()) + quotes);

      if (getWsadminClasspath() != null) {
        args.add("-wsadmin_classpath");
        args.add(quotes + getPathAsString(getWsadminClasspath()) + quotes);
      }

      args.add("-profileName");
      args.add(getProfileName());

      if (profileScript != null) {
        args.add("-profile");
        args.add(getProfileScript());
      }

      args.add("-lang");
      args.add("jython");
      args.add("-conntype");
      args.add(conntype);
      // Host and port are passed only when the connection type is something other than NONE,
      // compared case-insensitively.
      if (!"NONE".equalsIgnoreCase(conntype)) {
        args.add("-host");
        args.add(host);

        args.add("-port");
        args.add(port);
      }

      if (user != null) {
        args.add("-user");
        args.add(user);
      }

      if (password != null) {
        args.add("-password");
        args.add(password);
      }

      args.add("-f");
      args.add(getCurrentScript());
      // wsadmin runs from the profile's bin directory; the noWas branch keeps the JVM's user.dir.
      workingDir = getProfileFile("/bin");
    } else {
      // Uses the Java runtime shipped inside the WAS home rather than the one running Ant.
      String javaExe = new File(getWasPath("java/jre/bin/java")).getCanonicalPath();
      args.add(javaExe);

      args.add("-classpath");
      args.add(toPath(getWasPath("optionalLibraries/jython/jython.jar"),
        getWasPath("optionalLibraries/jython"), getWasPath("optionalLibraries/jython/Lib")));

      // Each pair becomes one -Dname=value argument; sb is cleared after each so the values do not
      // run together.
      argBuilder.add(new String[] { "python.home", getWasPath("optionalLibraries/jython") });
      argBuilder.add(new String[] { "python.path", getPathAsString(getPythonPath()) });

      for (String[] argument : argBuilder) {
        sb.append("-D").append(argument[0]).append("=").append(argument[1]);
        args.add(sb.toString());
        sb.setLength(0);
      }

      args.add("org.python.util.jython");
      // With named args the noWas run loads the script through execfile inside the -c command
      // instead, so the file is passed here only in ordered mode or when there are no args.
      if (useOrderedArgs || scriptArgs.size() == 0)
        args.add(getCurrentScript());
    }

    sb.setLength(0);

    // Ordered mode: names are ignored with a warning, and null or empty values are dropped, so the
    // later values move up a position.
    if (useOrderedArgs)
      if (scriptArgs.size() > 0)
        for (Arg arg : scriptArgs) {
          String name = arg.getName(), val = arg.getVal();
          if (name != null)
            System.err.println("Named argument ["
              + name
              + "] provided when useOrderedArgs is enabled.  Name will be ignored.");

          if (val != null && !"".equals(val))
            args.add(val);
        }
      else
        ;
    else
      if (scriptArgs.size() > 0) {
        sb.setLength(0);
        // Builds a Jython statement defining args as a dict, e.g. args a=5 and b=x give args =
        // eval("""{'a': 5,'b': 'x'}""").
        sb.append("args = eval(\"\"\"{");

        Arg[] argArray = scriptArgs.toArray(new Arg[0]);
        for (int i = 0; i < argArray.length; i++) {
          Arg a = argArray[i];
          sb.append('\'').append(a.getName()).append("': ").append(getArgVal(a));
          if (i + 1 < argArray.length)
            sb.append(',');
        }
        sb.append("}\"\"\")"); // Without wsadmin, jython has to run the script itself
        // once the args dictionary is defined.

        if (noWas) {
          // Backslashes become forward slashes so Windows separators are not read as escape
          // sequences inside the Jython string literal.
          sb.append("; execfile(\"\"\"" + getCurrentScript().replace('\\', '/') + "\"\"\")");
        }

        args.add("-c");
        args.add(sb.toString());
        sb.setLength(0);
      }

    if (debug) {
      sb.setLength(0);
      for (String a : args)
        sb.append(password != null && a.equals(password) ? "****" : a).append(' ');
      System.out.println(sb.toString());
    }

    // The command list is complete at this point; launch blocks until the process exits.
    launch(args, workingDir);
  }

  /**
   * Numbers go into the dict bare and everything else is single-quoted: "42" and "1.5" stay as
   * they are, while "abc" becomes 'abc'.
   */
  public String getArgVal(Arg a) {
    String val = a.getVal();

    try {
      Integer.parseInt(val);
      return val;
    } catch (NumberFormatException nfe) {
      try {
        Float.parseFloat(val);
        return val;
      } catch (NumberFormatException nfe1) {
        try {
          Double.parseDouble(val);
          return val;
        } catch (NumberFormatException nfe2) {
          ;
        }
      }
    }

    return "'" + val + "'";
  }

  public void addArg(Arg a) {
    // Args keep the order in which Ant adds them, which sets both the positional order and the
    // dict order.
    scriptArgs.add(a);
  }

  private List<String> getPythonPath() throws IOException {
    if (pythonPath == null) {
      pythonPath = new ArrayList<String>();
      pythonPath.add(getWasPath("optionalLibraries/jython/Lib"));
    }
    return pythonPath;
  }

  public List<String> getWsadminClasspath() {
    return wsadminClasspath;
  }

  public void setWsadminClasspath(Path classpath) {
    // A null classpath clears the list, so no -wsadmin_classpath option is passed.
    List<String> path = null;
    if (classpath != null)
      path = Arrays.asList(classpath.list());

    wsadminClasspath = path;
  }

  /**
   * Rebuilds the whole path: the WAS Jython Lib comes first, then each given entry in order.
   * Existing .zip or .jar entries are unpacked into tmpDir under the archive name without its
   * extension, e.g. libs.zip becomes tmpDir/libs, and that directory replaces the entry. Entries
   * that do not exist are kept unchanged. If wasHome is not yet set, the Lib entry resolves
   * against the current directory.
   */
  public void setPythonPath(Path pythonPath) throws IOException {
    List<String> path = new ArrayList<String>();
    path.add(getWasPath("optionalLibraries/jython/Lib"));

    if (pythonPath != null)
      for (String p : pythonPath.list()) {
        File pathEntry = new File(p);
        if (pathEntry.exists()) {
          String lowerName = p.toLowerCase();
          if (lowerName.endsWith(".zip") || lowerName.endsWith(".jar")) {
            String fName = pathEntry.getName();
            File dest = new File(tmpDir, fName.substring(0, fName.lastIndexOf('.')));
            IOUtil.unzip(dest, new ZipFile(pathEntry));

            p = dest.getAbsolutePath();
          }
        }

        path.add(p);
      }

    this.pythonPath = path;
  }

  public void setNoWas(boolean noWas) {
    this.noWas = noWas;
  }

  public void setWsadminHeap(String size) {
    this.wsadminHeap = size;
  }

  private String getPathAsString(List<String> path) {
    return toPath(path.toArray(new String[path.size()]));
  }

  private void launch(final List<String> args, File workingDirectory) throws IOException,
    InterruptedException
  {
    ProcessBuilder pb = new ProcessBuilder(args);
    pb.directory(workingDirectory);
    // stderr is merged into stdout so one reader thread sees all output and neither pipe is left
    // unread.
    pb.redirectErrorStream(true);
    // The child process gets the canonical WAS home in the REPLACE_WAS_HOME environment variable.
    pb.environment().put("REPLACE_WAS_HOME", getWasFile("/").getAbsolutePath());

    final String newline = System.getProperty("line.separator");
    final Process p = pb.start();
    final StringBuilder errorBuffer = new StringBuilder();

    Runnable r = new Runnable() {
      @Override
      public void run() {
        BufferedReader pReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line = null;
        boolean errorMode = false;

        try {
          while ((line = pReader.readLine()) != null) {
            // From the first line starting with Traceback, every later line is also collected, so
            // the whole trace ends up in the thrown error.
            if (line.startsWith("Traceback"))
              errorMode = true;

            System.out.println(line);

            if (errorMode)
              errorBuffer.append(line).append(newline);
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    };

    // Destroys the child if the Ant JVM shuts down while it is still running.
    Runtime.getRuntime().addShutdownHook(new Thread() {
      @Override
      public void run() {
        if (p != null)
          p.destroy();
      }
    });

    Thread reader = new Thread(r);
    reader.setDaemon(true);

    reader.start();
    // Joining first ensures all output has been read and errorBuffer is complete before the exit
    // code is checked.
    reader.join();
    // A nonzero exit code wins; with exit code 0, a collected traceback still fails the run.
    if (p.waitFor() != 0)
      throw new RuntimeException("wsadmin terminated abnormally.");
    else
      if (errorBuffer.length() > 0)
        throw new RuntimeException("Jython encountered an error: " + newline
          + errorBuffer.toString());
  }

  public void setHost(String host) {
    this.host = host;
  }

  public void setPort(int port) {
    // Kept as a string because it is only used as a command-line argument.
    this.port = Integer.toString(port);
  }

  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  public void setWasHome(File wasHome) {
    this.wasHome = wasHome.getAbsolutePath();
  }

  public void setConnType(String conntype) {
    this.conntype = conntype;
  }

  public void setProfilePath(File profilePath) {
    this.profilePath = profilePath.getAbsolutePath();
  }

  public void setProfileName(String profileName) {
    this.profileName = profileName;
  }

  public void setProfileScript(File script) {
    this.profileScript = script.getAbsolutePath();
  }

  public String getProfileScript() {
    return profileScript;
  }

  public void setFailOnError(boolean doFail) {
    this.failOnError = doFail;
  }

  /**
   * Sets the current script that is used in the {@code runWsAdminCmd} method.  This method will try
   * to determine the absolute path of the script, if all of the following conditions are true:
   * <ul>
   *   <li>The scriptName is not an absolute path.</li>
   *   <li>The scriptName does not currently exist in the system's working directory.</li>
   * </ul>
   * In the case where all of the above conditions are met, the system will look for the file within
   * any of the entries comprising the python path.  If the file is found during any of the above
   * checks, then the current script name is set to the file's absolute path.  If
   * any of the checks fail, the currentScript is set to the provided script name.
   *
   * @param script The script specified for execution.
   */
  private void setCurrentScript(String script) throws IOException {
    File f = new File(script);

    if (!f.isAbsolute())
      if (!f.exists()) {
        // Python path entries are tried in order, with the WAS Jython Lib first by default, and
        // the first existing match wins.
        for (String entry : getPythonPath()) {
          File possibility = new File(entry, script);

          if (possibility.exists()) {
            currentScript = possibility.getAbsolutePath();
            return;
          }
        }
      }

    currentScript = script;
  }

  private String getCurrentScript() throws IOException {
    return currentScript;
  }

  public String getPreScript() {
    return preScript;
  }

  public void setPreScript(String preScript) {
    System.out.println("Prescript was: " + preScript);
    this.preScript = preScript;
  }

  public String getProfileName() {
    // Falls back to the last name component of profilePath, e.g. /opt/profiles/myProfile gives
    // myProfile; with neither set, a BuildException without a message is thrown.
    if (profileName == null)
      if (profilePath != null)
        return new File(profilePath).getName();
      else
        throw new BuildException();
    else
      return profileName;
  }

  public void setUser(String usr) {
    this.user = usr;
  }

  public void setPassword(String pwrd) {
    this.password = pwrd;
  }

  public void setScript(String script) {
    this.script = script;
  }

  private String getWasPath(String portion) throws IOException {
    // Canonical form removes . and .. segments, so the same file always yields the same path
    // string.
    return getWasFile(portion).getCanonicalPath();
  }

  private File getWasFile(String location) throws IOException {
    File f = new File(wasHome, location);

    return f.getCanonicalFile();
  }

  private File getProfileFile(String location) {
    // Unlike the WAS lookups this path is not canonicalised, and it assumes profilePath is set.
    return new File(profilePath, location);
  }

  /**
   * Joins entries with the platform path separator and turns every backslash into a forward slash,
   * e.g. on Windows C:\a and C:\b become C:/a;C:/b; null or empty input gives an empty string.
   */
  private String toPath(String... strings) {
    String sep = System.getProperty("path.separator");
    StringBuilder sb = new StringBuilder();

    if (strings != null) {
      for (int i = 0; i < strings.length; i++) {
        sb.append(strings[i]);
        if (i + 1 < strings.length)
          sb.append(sep);
      }
    }

    return sb.toString().replace('\\', '/');
  }

  public void setUseOrderedArgs(boolean useOrderedArgs) {
    this.useOrderedArgs = useOrderedArgs;
  }
}
