/*
 * Drives a console installation of the EchOS agent, with WindowsInstaller or LinuxInstaller
 * supplying the service install and removal steps. main checks the Java version and unpacks the
 * installer's own lib/ dependencies. It then fills the shared config Properties in a fixed order:
 * values from installation.properties, the prompted base directory, computed defaults, prompted
 * answers, then derived paths. After confirmation, which silent mode skips, it removes the old
 * service and libraries and unpacks the agent from the installer jar. It then writes the chosen
 * values into the agent's property files, creates directories, saves all settings for later silent
 * runs, unpacks Ant and installs the service.
 */
package com.melnenix.echos.agent.installer;

import com.melnenix.echos.common.IOUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.tools.ant.taskdefs.optional.PropertyFile;

/**
 * Subclasses supply only installService and tryServiceUninstall; every other step lives here, and
 * the protected getters turn config values into the paths the subclasses can use.
 */
public abstract class Installer {

	private static final String supportedJavaVersion = "1.6";
	private static final String DEFAULT_INSTALLATION_PROPS_FILE_NAME = "installation.properties";

	/* Property names to prompt for */
	protected static final String AGENT_INSTALLATION_DIR = "agent.installation.dir";
	/**
	 * Taken from installation.properties or prompted by configInstallBase; mkdirs also creates
	 * this directory.
	 */
	protected static final String INSTALLATION_BASE="installation.base";
    /**
     * Only the string true, in any letter case, turns on silent mode, which skips every prompt and
     * the confirmation.
     */
    protected static final String SILENT_INSTALL = "silent.install";

    protected static final String AGENT_PORT = "agent_port";
    protected static final String AGENT_IP = "agent_ip";
	protected static final String AGENT_USER = "agent_user";
	protected static final String APPLIANCE_INSTALL_ROOT_DIR = "appliance_install_root_dir";
	protected static final String ECHOS_REPOSITORY_LOCATION= "echos_repository_location";
	protected static final String HOST_SOFTWARE_ROOT_DIR = "host_software_root_dir";
	protected static final String JAVA_HOME = "java_home";
    protected static final String AGENT_TASKS_ROOT_DIR = "agent_tasks_root_dir";
	protected static final String AGENT_SERVICE_NAME = "agent.service.name";

	/* Derived property names */
	protected static final String ECHOS_TEMPLATE_SDK_LOCATION
										= "echos_template_sdk_location";
	protected static final String BOOTSTRAP_DEFAULT_ANT_HOME
										= "bootstrap_default_ant_home";
	protected static final String ECHOS_HOST_CONFIG_DIR
										= "echos_host_config_dir";
	protected static final String LOG4J_APPENDER_LOGFILE
										= "log4j.appender.LOGFILE.File";
	protected static final String ECHOS_AGENT_LOG_FILE_NAME = "echos-agent.log";
    protected static final String ECHOS_AGENT_INSTALLER_JAR_NAME = "echos-agent-installer.jar";
    protected static final String ECHOS_AGENT_ANT_ZIP_NAME = "apache-ant-1.8.2.zip";

    /* Directory name constants */
    protected static final String TASKS_DIR_NAME="tasks";
    protected static final String CONF_DIR_NAME = "conf";
    protected static final String APPS_DIR_NAME="apps";
    protected static final String REPOSITORY_DIR_NAME="repository";
	protected static final String TOOLS_DIR_NAME = "tools";
    protected static final String AGENT_DIR_NAME = "echos-agent";
    protected static final String INSTALLER_DIR_NAME = "installer";

    protected static final String DEFAULT_SERVICE_NAME = "echosagent";
    /**
     * Computed once at class load; with user.dir C:\work on Windows it is
     * C:/IBM/WebSphere/AppServer/java, and elsewhere it is /opt/IBM/WebSphere/AppServer/java.
     * initDefaults canonicalises it into the java_home default.
     */
    protected static final String JAVA_DIR_NAME = (isWindows() ? getDriveLetter() : "/opt") + "/IBM/WebSphere/AppServer/java";

    protected static final String LIB_DIR_NAME = "lib";

    protected static final String DEFAULT_ANT_DIR_NAME = "apache-ant-1.8.2";    
    protected static final String LOG_DIR_NAME = "log";

	/**
	 * Rows of {key, prompt text, default}, filled by initDefaults and walked in order by
	 * gatherInstallationInfo; static, so every instance shares it.
	 */
	private static String[][] promptProps = null;
	/**
	 * Root for the getRelativePath defaults, e.g. /opt/melnenix on Linux or C:\opt\melnenix when
	 * user.dir is on drive C:. configInstallBase replaces it, so it must run before initDefaults
	 * builds those defaults.
	 */
	private static String baseLocation = new File(getDriveLetter() + "/opt/melnenix").getAbsolutePath();

	/**
	 * Single store of settings: loaded, defaulted, prompted and derived values all go here, and
	 * every later step reads its paths from it.
	 */
	protected Properties config = new Properties();
	protected static final Logger log = Logger.getLogger(Installer.class.getSimpleName());

	static {
		// Without parent handlers, records no longer also reach the root console handler, so each
		// message prints once through the handler below.
		log.setUseParentHandlers(false);
		Handler h = new Handler() {

			SimpleDateFormat df = new SimpleDateFormat();

			@Override
			public synchronized void publish(LogRecord record) {
				Level l = record.getLevel();
				String date = df.format(new Date(record.getMillis()));
				String lName = record.getLoggerName();
				lName = lName.substring(lName.lastIndexOf('.') + 1, lName.length());
				// Only levels above WARNING, i.e. SEVERE, go to System.err; WARNING and below go
				// to System.out. Each line reads like "<date> [Installer] INFO: message", with the
				// logger name cut after its last dot.
				PrintStream stream = (l.intValue() > Level.WARNING.intValue() ? System.err : System.out);
				stream.println(date + " [" + lName + "] " + l.toString() +
							   ": " + record.getMessage());
               if(record.getThrown()!=null){
                   record.getThrown().printStackTrace(stream);
               }
			}

			@Override
			public void flush(){
				System.out.flush();
			}

			@Override
			public void close() throws SecurityException {
			}
		};

		log.addHandler(h);

	}

	/**
	 * One reader shared by ask and confirmInstallation, so lines buffered by one read stay
	 * available to the next.
	 */
	private BufferedReader input = new BufferedReader(new InputStreamReader(System.in));

    public static void main(String[] args) throws IOException, InterruptedException
	{
    	String specversion = System.getProperty("java.specification.version");
    	// "1.7", "1.8" and, since Java 9, "9", "11", "17"... all sort after "1.6" as strings
    	if (specversion.compareTo(supportedJavaVersion) < 0)
    	{
    		String errorStr = "Java version "+specversion+" is not supported. Required version is "+supportedJavaVersion+" or later";
    		throw new RuntimeException(errorStr);

    	}
		// lib is looked up in the working directory, where unzipDependencies extracts it, so later
		// runs from the same directory skip the extraction.
		File libDir = new File(System.getProperty("user.dir"), LIB_DIR_NAME);
		if (!libDir.exists())
			unzipDependencies();

		try {
            Installer inst = isWindows() ? new WindowsInstaller() : new LinuxInstaller();
            // Order matters here. File values come first and every later step keeps them.
            // configInstallBase runs before initDefaults because the defaults are built under
            // baseLocation. initDerivedProps runs after the prompts so derived paths follow the
            // chosen installation directory.
            inst.readDefaults();

            if (! inst.isSilent()){
            	inst.configInstallBase();
            }
            inst.initDefaults();

            // Only gather interactive input if we're in interactive mode.
            if (! inst.isSilent()){
	            inst.gatherInstallationInfo();
            }
            inst.initDerivedProps();

			// Silent mode skips the question; in interactive mode, an N answer or end of input
			// ends the run without changes.
			if (inst.isSilent() || inst.confirmInstallation()) {
                log.info("Installing the EchOS agent...");
				// Each step feeds the next. The old service and lib files go first. deployFiles
				// supplies the conf files that configure edits and the Ant zip that installANT
				// unpacks. mkdirs creates the installer directory that the properties file below
				// is written into.
				inst.tryServiceUninstall();
				inst.removeOldLibraries();
                inst.deployFiles();
				inst.configure();
				inst.mkdirs();
				// agent_installer_dir: the agent's update runs the installer it downloads there silently
				inst.config.setProperty(SILENT_INSTALL, "true");
				// Every config key, prompted or loaded, is saved; a later run whose working
				// directory holds this file loads it in readDefaults and, with silent.install
				// true, asks nothing.
				inst.updatePropertyFile(inst.getInstallRelativeFile(INSTALLER_DIR_NAME, DEFAULT_INSTALLATION_PROPS_FILE_NAME),
						inst.config.keySet().toArray(new String[0]));
				inst.installANT();
				inst.removeAntInstallZip();
                if (inst instanceof LinuxInstaller){
                 // The recursive ownership change runs after all files exist, so deployed,
                 // extracted and created files all pass to the agent user; any failure aborts with
                 // a RuntimeException.
                 File installDir =   new File(inst.config.getProperty("agent.installation.dir"));
                 String owner = inst.config.getProperty(Installer.AGENT_USER);
                 try{
                       ((LinuxInstaller)inst).changeOwner(installDir,owner,true);
                 }catch(Exception e){
                     throw new RuntimeException("Could not set owner of [" + installDir.getAbsolutePath() + "] to [" + owner+"]");
                 }
                }

                if (inst.installService()) {
                    log.info("EchOS agent installed successfully.");
                    // the agent's update (silent start updater) starts it again
                    if (Arrays.asList(args).contains("start") && inst instanceof LinuxInstaller)
                        ((LinuxInstaller) inst).startService();
                } else
                    log.severe("Failed to install EchOS agent.");
			}
			else 
            {
				log.warning("EchOS agent installation terminated by user.");
			}
		} catch (Throwable t) {
            // Any failure, including the RuntimeExceptions thrown by the steps above, ends here as
            // a SEVERE log with its stack trace; main then returns normally instead of rethrowing.
            log.log(Level.SEVERE, "Failed to install EchOS agent.", t);
		}
	}

	/**
	 * Each key is filled only when missing, so values from installation.properties win. All paths
	 * hang off the installation directory; for example, /opt/melnenix/echos-agent gives tasks, lib
	 * and conf beneath it, plus log/echos-agent.log.
	 */
	private void initDerivedProps() {
		if (config.get(Installer.AGENT_TASKS_ROOT_DIR) == null)
			config.put(Installer.AGENT_TASKS_ROOT_DIR, new File(
					getInstallDir(), TASKS_DIR_NAME).getAbsolutePath());
		if (config.get(Installer.ECHOS_TEMPLATE_SDK_LOCATION) == null) {
			File sdkLocation = new File(getInstallDir(), LIB_DIR_NAME);
			config.put(ECHOS_TEMPLATE_SDK_LOCATION, sdkLocation
					.getAbsolutePath());
		}
		if (config.get(ECHOS_HOST_CONFIG_DIR) == null) {
			File confLocation = new File(getInstallDir(), CONF_DIR_NAME);
			config.put(ECHOS_HOST_CONFIG_DIR, confLocation.getAbsolutePath());
		}

		if (config.get(Installer.LOG4J_APPENDER_LOGFILE) == null) {
			File logFile = new File(getLogDir(), ECHOS_AGENT_LOG_FILE_NAME);
			config.put(Installer.LOG4J_APPENDER_LOGFILE, logFile.getAbsolutePath());
		}

	}

	/**
	 * Every default here is computed before prompting, so paths built from baseLocation reflect
	 * the base chosen in configInstallBase but not later answers.
	 */
	private void initDefaults() {
		ArrayList<String[]> props = new ArrayList<String[]>();
		props.add(new String[] { AGENT_INSTALLATION_DIR,
				"Agent installation directory", getRelativePath(AGENT_DIR_NAME)});
        props.add(new String[] { AGENT_SERVICE_NAME,
                "Name for the agent service", DEFAULT_SERVICE_NAME});
        props.add(new String[]{AGENT_PORT,
				"EchOS agent listening port", "8085"});
		props.add(new String[] { AGENT_IP,
                "EchOS agent listening ip", "0.0.0.0"});
		props.add(new String[] { APPLIANCE_INSTALL_ROOT_DIR,
				"Root directory for Melnenix installation", getRelativePath(APPS_DIR_NAME) });
		props.add(new String[] { ECHOS_REPOSITORY_LOCATION,
				"Location of the Melnenix software repository", getRelativePath(REPOSITORY_DIR_NAME) });
		props.add(new String[] { HOST_SOFTWARE_ROOT_DIR,
				"Location of third-party software", getRelativePath(TOOLS_DIR_NAME) });

        try
        {
            File javaHomeDefault = new File(JAVA_DIR_NAME);
            props.add(new String[] { JAVA_HOME,
                    "Location of Java installation", javaHomeDefault.getCanonicalPath() });
        } catch(IOException ioe)
        {
            throw new RuntimeException("Unexpected exception while determining default JAVA_HOME location.  Insufficient permissions?",
                    ioe);
        }

        // The agent user is prompted for and stored only on non-Windows systems; the
        // LinuxInstaller ownership changes in main and mkdirs read it.
        if (! isWindows()){
        	props.add(new String[] { AGENT_USER,
                     "Name of the user to run the EchOS agent", "melnenix"});
        }

		for (String[] base : props) {
			if (config.get(base[0]) == null)
				config.put(base[0], base[2]);
		}

		ArrayList<String[]> derivedProps = new ArrayList<String[]>();
		// The Ant home default is built from host_software_root_dir as it stands now, e.g.
		// /opt/melnenix/tools gives /opt/melnenix/tools/apache-ant-1.8.2.
		derivedProps.add(new String[] { BOOTSTRAP_DEFAULT_ANT_HOME,
				"Ant installation location", new File(
						config.getProperty(HOST_SOFTWARE_ROOT_DIR),
						DEFAULT_ANT_DIR_NAME).getAbsolutePath() });
		for (String[] base : derivedProps) {
			if (config.get(base[0]) == null)
				config.put(base[0], base[2]);
		}
		// Appending the derived rows makes them prompted after all base rows.
		props.addAll(derivedProps);

		promptProps = props.toArray(new String[0][0]);
	}

	private boolean isSilent(){
		// A missing key reads as false, so only an explicit true from installation.properties
		// makes the run silent.
		return Boolean.valueOf(config.getProperty(SILENT_INSTALL, "false"));
	}

	/* Determine whether we're running
	* in debug mode.
	*/
	protected boolean isDebug() {
		// Set with -Ddebug=true on the Java command line; true in any letter case counts, and any
		// other value or none means false.
		return Boolean.valueOf(System.getProperty("debug", "false"));
	}

	/*
	 * Build the classpath entry for the service. The classpath is comprised of
	 * ${INSTALL_DIR}/echos-agent.jar and the files in ${INSTALL_DIR}/lib
	 */
	protected String getClassPathAsString() {
		StringBuilder sb = new StringBuilder();
		// Uses the platform separator, ; on Windows and : elsewhere, and backslashes become
		// forward slashes, so C:\a\b.jar becomes C:/a/b.jar. Entries a and b yield a;b, with no
		// trailing separator.
		String separator = System.getProperty("path.separator", ":");

		List<File> classpath = getClassPath();
		int size = classpath.size();
		for (int i = 0; i < size; i ++) {
			String path = classpath.get(i).getAbsolutePath().replace('\\', '/');
			sb.append(path);
			if ((i + 1) < size)
				sb.append(separator);
		}
		return sb.toString();
	}

	/*
	 * Build the classpath entry for the service. 
	 * The classpath is comprised of the various jars within
	 * the installation directory.
	 */
	protected List<File> getClassPath() {
		List<File> classpath = new ArrayList<File>();
		// echos-agent.jar always comes first, followed by every entry of lib in listFiles order,
		// which the platform does not promise to sort.
		classpath.add(new File(getInstallDir(), "echos-agent.jar").getAbsoluteFile());

		File[] libDir = new File(getInstallDir(), LIB_DIR_NAME).listFiles();
		for (File f : libDir) {
			classpath.add(f.getAbsoluteFile());
		}

		return classpath;
	}

	protected String getServiceName() {
		// Falls back to the same name as DEFAULT_SERVICE_NAME when the key is absent.
		return config.getProperty(AGENT_SERVICE_NAME, "echosagent");
	}


	private void gatherInstallationInfo() {
		for (String[] prop : promptProps) {
			String defaultToDisplay = prop[2];
			// initDefaults has already stored a value for every prompted key, so the default shown
			// is the loaded or computed value, and pressing Enter keeps it.
			if (config.getProperty(prop[0]) != null)
				defaultToDisplay = config.getProperty(prop[0]);
			ask(prop[0], prop[1], defaultToDisplay);
		}
	}

	private void configInstallBase() {
		// A base taken from installation.properties is used without asking.
		if(config.getProperty(INSTALLATION_BASE) == null)
			ask(INSTALLATION_BASE,
					"Melnenix base installation directory", baseLocation);
		baseLocation = config.getProperty(INSTALLATION_BASE);
	}

	private static String getRelativePath(String name) {
		return getRelativeFile(name).getAbsolutePath();
	}

	private static File getRelativeFile(String name) {
		return new File(baseLocation, name);
	}
	
	/**
	 * Resolves dir/name under the installation directory, e.g. installer/installation.properties.
	 */
	protected File getInstallRelativeFile(String dir, String name) {
		String installDir = config.getProperty(AGENT_INSTALLATION_DIR);
		return new File(new File(installDir, dir), name);
	}
	
	private synchronized void ask(String key, String desc, String def) {
		System.out.print(desc + " [" + def + "]: ");
		System.out.flush();
		try {
			String response = input.readLine();
			// An empty line or end of input stores the default, so the key is always set after a
			// prompt; a read error becomes a RuntimeException.
			if ("".equals(response) || response == null)
				response = def;
			config.put(key, response);
		} catch (IOException e) {
			throw new RuntimeException("Error reading user input.", e);
		}
	}

	private static boolean isWindows() {
		// Any os.name containing win, ignoring case, counts as Windows.
		return System.getProperty("os.name").toLowerCase(Locale.US).contains("win");
	}

	private void readDefaults() {
		// The relative name is resolved against the working directory; if the file is absent, all
		// values come from defaults and prompts.
		File f = new File(DEFAULT_INSTALLATION_PROPS_FILE_NAME);
		if (f.exists()) {
			InputStream in = null;
			try {
				in = new FileInputStream(f);
				config.load(in);
			} catch (IOException ioe) {
				// Load errors are swallowed and only a failed close is logged, so the install
				// continues with whatever keys were read.
				if (in != null)
					try {
						in.close();
					} catch (IOException e) {
						logExceptionQuietly(
								"Could not read installation.properties", e);
					}
			}
		}
	}

	/**
	 * Search in the installer jar for any resources
	 * with the prefix "lib/" and extract them to the
	 * current working directory.
     * <br><br>
     * Note :
     * <br><br>
	 * This has the effect of delivering the runtime dependencies
	 * for the installer process and is necessary because this
	 * installer is stand-alone.
	 *
	 * @throws IOException
	 */
	private static void unzipDependencies() throws IOException {
		ZipFile launcherJarFile = null;
		try {
			// The jar is found by name in the working directory, and only entries under lib/ are
			// extracted there, keeping their lib/ path.
			launcherJarFile = new ZipFile(new File(ECHOS_AGENT_INSTALLER_JAR_NAME));
			Enumeration<? extends ZipEntry> entries = launcherJarFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (entry.getName().startsWith(LIB_DIR_NAME+"/"))
					IOUtil.unzip(new File(System.getProperty("user.dir")), launcherJarFile,
								 entry, entry.getName());
			}
		} catch (IOException ioe) {
			throw ioe;
		} finally {
			if (launcherJarFile != null)
				launcherJarFile.close();
		}
	}

	/*
	 * Extract the bundled ant archive into the third-party software directory.
	 */
	private void installANT() throws IOException {
		ZipFile antZipFile = null;
		try {
			// The zip sits in the installation directory after deployFiles. Only entries under
			// apache-ant-1.8.2 are extracted, into host_software_root_dir, which yields the Ant
			// home that bootstrap_default_ant_home names by default.
			antZipFile = new ZipFile(new File(config.getProperty(AGENT_INSTALLATION_DIR), ECHOS_AGENT_ANT_ZIP_NAME));
			Enumeration<? extends ZipEntry> entries = antZipFile.entries();
			File destination = new File(config.getProperty(HOST_SOFTWARE_ROOT_DIR));
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (entry.getName().startsWith(DEFAULT_ANT_DIR_NAME))
					IOUtil.unzip(destination, antZipFile,
								 entry, entry.getName());
			}
		} catch (IOException ioe) {
			throw ioe;
		} finally {
		    if(antZipFile != null) antZipFile.close();
		}
	}

	private void removeAntInstallZip() {
		// Runs after installANT has extracted the zip; a failed delete is ignored.
		final File zFile = new File(
				config.getProperty(AGENT_INSTALLATION_DIR), ECHOS_AGENT_ANT_ZIP_NAME);
		if (zFile.exists())
			zFile.delete();
	}

	private void removeOldLibraries() throws IOException {
		// Each file in lib gets a second delete if the first leaves it; if it still exists, the
		// IOException stops the install before anything is deployed.
		File libDir = new File(config.getProperty(AGENT_INSTALLATION_DIR), "/" + LIB_DIR_NAME);
		if (libDir.exists()) {
			File[] files = libDir.listFiles();
			for (File file : files) {
				file.delete();
				if (file.exists()) {
					// in case file is currently locked, try again
					file.delete();
					if (file.exists()) {
						throw new IOException("While removing old libraries, file delete failed for " + file.getName());
					}
				} 
			}
		}
	}

	/*
	 * Deploy files which come from the jar which
	 * contains this class
	 */
	private void deployFiles() throws IOException {
		ZipFile launcherJarFile = null;
		try {
			launcherJarFile = new ZipFile(new File(ECHOS_AGENT_INSTALLER_JAR_NAME));

			Enumeration<? extends ZipEntry> entries = launcherJarFile.entries();
			File destination = new File(config.getProperty(AGENT_INSTALLATION_DIR));
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Entries under echos-agent/ are written to the installation directory with that
				// prefix removed, e.g. echos-agent/conf/log4j.properties becomes
				// conf/log4j.properties.
				if (entry.getName().startsWith(AGENT_DIR_NAME))
					IOUtil.unzip(destination, launcherJarFile, entry,
								 entry.getName().replaceFirst(AGENT_DIR_NAME + "/", ""));
			}
		} catch (IOException ioe) {
			throw ioe;
		} finally {
		    if(launcherJarFile != null) launcherJarFile.close();
        }
	}

	private void mkdirs() {
		// Every one of these keys must be set in config; directories already made by deployFiles
		// are only logged as existing.
		File[] allDirs = {
				new File(config.getProperty(AGENT_INSTALLATION_DIR)).getAbsoluteFile(),
				new File(config.getProperty(INSTALLATION_BASE)).getAbsoluteFile(),
				new File(config.getProperty(APPLIANCE_INSTALL_ROOT_DIR)).getAbsoluteFile(),
				new File(config.getProperty(ECHOS_REPOSITORY_LOCATION)).getAbsoluteFile(),
				new File(config.getProperty(HOST_SOFTWARE_ROOT_DIR)).getAbsoluteFile(),
				new File(config.getProperty(AGENT_TASKS_ROOT_DIR)).getAbsoluteFile(),
				new File(config.getProperty(ECHOS_TEMPLATE_SDK_LOCATION)).getAbsoluteFile(),
				new File(config.getProperty(ECHOS_HOST_CONFIG_DIR)).getAbsoluteFile(),
                getLogDir(),
                new File(getInstallDir(), INSTALLER_DIR_NAME)
		};
		// add more directories here to have the installer create them.

		for (File d : allDirs) {
			if (!d.exists()) {
				if (!d.mkdirs())
					throw new RuntimeException("Could not create directory [" +
											   d.getAbsolutePath() + "].  Do you have sufficient permissions for this location?");
				else
				{
					log.info("Created directory [" + d.getAbsolutePath() + "]");
                    // On Linux each newly created directory is handed to the agent user without
                    // recursion; existing ones keep their owner until the recursive change in
                    // main.
                    if (this instanceof LinuxInstaller){
                        try{
                          ((LinuxInstaller)this).changeOwner(d,config.getProperty(Installer.AGENT_USER),false);
                        }catch(Exception e){
                            throw new RuntimeException("Could not set owner of [" + d.getAbsolutePath() + "] to [" + config.getProperty(Installer.AGENT_USER)+"]");
                        }
                    }
                }
			} else {
				log.info("Directory [" + d.getAbsolutePath() + "] already exists.");
			}
		}
	}

	protected File getInstallationDir() {
		// Gives the same absolute path as getInstallDir.
		return new File((String) config.get(Installer.AGENT_INSTALLATION_DIR)).getAbsoluteFile();
	}

    protected File getConfDir() {
        return new File(  getInstallationDir(),CONF_DIR_NAME);
    }

	protected File getLog4jConfigFile() {
		return new File(getConfDir(),"log4j.properties");
	}

	protected File getEchosAgentPropsFile()	{
		return new File( getConfDir(),"echos-agent.properties");
	}

	protected File getEchosHostPropsFile(){
		return new File( getConfDir(),"echos-host.properties");
	}

    protected File getEchosScriptsDir(){
		return new File(getInstallationDir(),"script");
	}

    /**
     * Writes the configured values of the host, agent and logging
     * properties into their property files, creating any keys needed.
     */
    private void configure() {

        // Must follow deployFiles, because these conf files come from the installer jar; each
        // listed key is written with its current config value into its file.
        File hostProperties = getEchosHostPropsFile();
        File agentProperties = getEchosAgentPropsFile();
        File loggingProperties = getLog4jConfigFile();

        String[] hostProps = {
                Installer.APPLIANCE_INSTALL_ROOT_DIR,
                Installer.ECHOS_REPOSITORY_LOCATION,
                Installer.HOST_SOFTWARE_ROOT_DIR,
                AGENT_TASKS_ROOT_DIR,
                Installer.ECHOS_TEMPLATE_SDK_LOCATION,
                Installer.BOOTSTRAP_DEFAULT_ANT_HOME
        };

        String[] agentProps = {
                Installer.AGENT_PORT,
                Installer.AGENT_IP,
                Installer.ECHOS_HOST_CONFIG_DIR
        };

        String[] loggingProps = {
                LOG4J_APPENDER_LOGFILE            
        };

        updatePropertyFile(hostProperties,hostProps);
        updatePropertyFile(agentProperties,agentProps);
        updatePropertyFile(loggingProperties,loggingProps);
    }

    protected File getLogDir(){
    	return new File(getInstallDir(),LOG_DIR_NAME);
    }

    protected void updatePropertyFile(File f, String[] keys){
        // Ant's PropertyFile task edits the file in place: each entry sets a key to its config
        // value, adding the key if absent, and execute writes the result.
        PropertyFile pf = new PropertyFile();
        pf.setFile(f);
        for(String prop:keys){
            PropertyFile.Entry e =pf.createEntry();
            e.setKey(prop);
            e.setValue(config.getProperty(prop));
        }
        pf.execute();
    }

    protected File getJavaHome(){
        return new File(config.getProperty(JAVA_HOME)).getAbsoluteFile();
    }

	protected File getInstallDir() {
		return new File((String) config.get(Installer.AGENT_INSTALLATION_DIR)).getAbsoluteFile();
	}

	/**
	 * Logs the message as a warning; the stack trace is only
	 * included if FINE logging is enabled.
	 */
	protected void logExceptionQuietly(String msg, Throwable e) {
		Throwable t = null;
		// The throwable is passed only when FINE is loggable; otherwise the handler gets null and
		// prints just the message.
		if (log.isLoggable(Level.FINE))
			t = e;
		log.log(Level.WARNING, msg, t);
	}

	private boolean confirmInstallation() throws IOException {
		String line = null;
		do {
			System.out.println();
			System.out
					.print("About to install the Melnenix EchOS Agent to \"" + config.getProperty(AGENT_INSTALLATION_DIR)
							+ "\"  Continue Y/N? [Y]: ");
			line = input.readLine();
			// Answers are lowercased and an empty line means y; anything else asks again, so yes
			// prompts once more. End of input leaves null, which ends the loop and returns false.
			line = (line != null ? line.toLowerCase() : line);
			line = ("".equals(line) ? "y" : line);
		} while (line != null && !"n".equals(line) && !"y".equals(line));
		return "y".equals(line);
	}

	/**
	 * main calls this last, after files, configuration and directories are in place; false makes
	 * main log a failure.
	 */
	protected abstract boolean installService() throws IOException;

	/**
	 * main calls this before old libraries are removed and new files deployed.
	 */
	protected abstract void tryServiceUninstall() throws IOException;

	private static String getDriveLetter() {
		// Takes the first two characters of the working directory, so C:\installer gives C:; on
		// other systems it is empty and paths stay root-relative.
		return isWindows() ? 
				new File(System.getProperty("user.dir")).getAbsolutePath().substring(0, 2) : "";
	}

}
