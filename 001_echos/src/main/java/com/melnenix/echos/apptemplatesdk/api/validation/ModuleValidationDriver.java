package com.melnenix.echos.apptemplatesdk.api.validation;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Application;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessage;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.xml.ApplicationXmlUtils;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.AttachmentPropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.LicenseEnforcer;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.Licenseable;
import com.melnenix.echos.apptemplatesdk.repository.FileBasedTemplateRepository;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.InitialContextFactoryBuilder;
import javax.naming.spi.NamingManager;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

/**
 * This class is an implementation of the validation driver.  The driver performs 
 * validation of all of the configuration data for a given application module. 
 * It will leverage the ModuleValidator to validate everything.  The validated 
 * configuration is written to the validatedConfigurationXmlFileName, and the 
 * run fails if any validation messages were produced.
 */

public class ModuleValidationDriver implements AttachmentProvider {

	private String applicationName;
	private String moduleName;
	private String configXmlFilename;
	private String templateRepositoryRootDir;
	private String validatedConfigXmlFilename;
	/**
	 * Holds the repository only for the thread inside run(): it is set at the start of run() and
	 * removed in its finally block.
	 */
	private static final ThreadLocal<TemplateRepository> tRLocal = new ThreadLocal<TemplateRepository>();

	/**
	 * Entry point
	 */
	public static void main(String[] args) 	{
		
		// Logging is set up first so that output from the rest of startup reaches a console
		// appender.
		configureLogging();

		ModuleValidationDriver validationDriver = new ModuleValidationDriver();
		// Exactly five arguments, read in the order below; any other count stops with a usage
		// error.
		if (args.length != 5) {
			throw new RuntimeException("Required paramters: <applicationName> <moduleName> <templateRepositoryRootDir>"
					 + "<configurationXmlFileName><validatedConfigurationXmlFileName>");
		}
		String applicationName = args[0];
		String moduleName = args[1];
		String templateRootDir = args[2];
		String configurationXmlFile = args[3];
		String outputFilename = args[4];
		
		// Only the repository root and the input file must exist. The output path is used as
		// given, and the other two are stored as absolute paths.
		File repoRootDir = new File(templateRootDir);
		if (!repoRootDir.exists()) {
			throw new RuntimeException("Invalid parameter. File '" + repoRootDir.getAbsolutePath() +
																					"' doesn't exist");
		}
		File configXmlFile = new File(configurationXmlFile);
		if (!configXmlFile.exists()) {
			throw new RuntimeException("Invalid parameter. File '" + 
														configXmlFile.getAbsolutePath() + "' doesn't exist");
		}
		validationDriver.setApplicationName(applicationName);
		validationDriver.setModuleName(moduleName);
		validationDriver.setConfigXmlFilename(configXmlFile.getAbsolutePath());
		validationDriver.setTemplateRepositoryRootDir(repoRootDir.getAbsolutePath());
		validationDriver.setValidatedConfigXmlFilename(outputFilename);
		validationDriver.run();
	}

	/**
	 * Construction makes sure a naming context can resolve "EchOSLicenseEnforcer"; if none can,
	 * the constructor throws.
	 */
	public ModuleValidationDriver() {
		configureInitialContext();
	}

	/**
	 * {@inheritDoc}
	 */
	public InputStream getAttachment(Property prop) throws IOException
	{
		// Attachments are read from the "attachments" directory beside the configuration XML,
		// under the template's file name. The method returns null when that file is absent and
		// throws for non-attachment properties. The caller closes the returned stream.
		File taskDir = new File(this.getConfigXmlFilename()).getParentFile();
		File attachmentDir = new File(taskDir, "attachments");
		if (prop.getTemplate() instanceof AttachmentPropertyTemplate) {
			AttachmentPropertyTemplate template = (AttachmentPropertyTemplate)prop.getTemplate();
			String fileName = template.getFilename();
			File attachmentFile = new File(attachmentDir, fileName);
			if (attachmentFile.exists()) {
				return new FileInputStream(attachmentFile);
			}
		}
		else {
			throw new RuntimeException("Cannot get attachment for non-attachment type property ["+prop.getName()+"]");
		}
		return null;
	}
	
	/**
	 * Runs the driver implementation
	 */
	public void run() 
	{
		// A new repository is created for each run, rooted at the directory given on the command
		// line.
		FileBasedTemplateRepository tR = new FileBasedTemplateRepository();
		tR.setEchosRepositoryLocation(templateRepositoryRootDir);
		 
		try {
			// Set before loading, so code on this thread reached from load() and validate() can
			// get it through getModuleValidationDriverRepositoryReference().
			tRLocal.set(tR);
			// Unmarshall provided xml configuration file.
			ApplicationXmlUtils xmlUtils = new ApplicationXmlUtils();
			Application application = xmlUtils.load(new File(configXmlFilename), tR);
						
			// Validate configuration.
			ModuleValidator moduleValidator  = new ModuleValidator();
			moduleValidator.setApplicationName(applicationName);
			moduleValidator.setModuleName(moduleName);
			moduleValidator.setApplication(application);
			moduleValidator.setTemplateRepository(tR);
			// The driver itself serves attachments, read relative to the configuration file.
			moduleValidator.setAttachmentProvider(this);
	
			List<ValidationMessage> msgs = moduleValidator.validate();
			for (ValidationMessage m : msgs) {
				log(m);
			}
			
			// Write validated configuration back to the file system.
			File validatedConfigFile = new File(validatedConfigXmlFilename);
			// Saved before the failure check, so the output file is written even when messages
			// exist. Any message, of any severity, fails the run.
			xmlUtils.save(validatedConfigFile, application);
			
			// Fail, in case some errors were found.
			if (msgs.size() > 0) {
				throw new RuntimeException("Validation Failed");
			}
		}
		finally {
			// Clear template repository reference.
			tRLocal.remove();
		}
	}
		
	public String getConfigXmlFilename() {
		return configXmlFilename;
	}

	public void setConfigXmlFilename(String configXmlFilename) {
		this.configXmlFilename = configXmlFilename;
	}

	public String getTemplateRepositoryRootDir() {
		return templateRepositoryRootDir;
	}

	public void setTemplateRepositoryRootDir(String templateRepositoryRootDir) {
		this.templateRepositoryRootDir = templateRepositoryRootDir;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}
	
	private void log(ValidationMessage m) {
		System.out.println("validator: "  +m.getValidatorName() + ", message: " + 
											 m.getMessage() + ", details: " + m.getInternalMessage()) ;	
	}

	public String getValidatedConfigXmlFilename() {
		return validatedConfigXmlFilename;
	}

	public void setValidatedConfigXmlFilename(String validatedConfigXmlFilename) {
		this.validatedConfigXmlFilename = validatedConfigXmlFilename;
	}
	
	/**
	 * First tries the default JNDI setup. If the lookup fails, it installs a builder that always
	 * yields EchOSAgentContext and then retries. NamingManager accepts a builder only once per
	 * JVM; a second attempt throws IllegalStateException, which is only printed, and the retry
	 * below decides the outcome.
	 */
	private void configureInitialContext() {
	
		LicenseEnforcer enforcer = null;
		
		// The environment is empty; the installed factory ignores it.
		Hashtable<String, String> props = new Hashtable<String, String>();
		try {
			InitialContext ctx = new InitialContext(props);
			enforcer = (LicenseEnforcer)ctx.lookup("EchOSLicenseEnforcer");
		}
		catch (NamingException e)
		{
			try {
				NamingManager.setInitialContextFactoryBuilder( new InitialContextFactoryBuilder() {
	
					public InitialContextFactory createInitialContextFactory(Hashtable<?, ?> envmt)
							throws NamingException {
						return new InitialContextFactory() {
							
							public Context getInitialContext(Hashtable<?, ?> envmt)
									throws NamingException {
								return new EchOSAgentContext();
								}
						};
					}
							
				});
			} 
			catch (IllegalStateException e1) {
				e1.printStackTrace();
			} 
			catch (SecurityException e1) {
				e1.printStackTrace();
			} 
			catch (NamingException e1) {
				e1.printStackTrace();
			}
		}
		

		// Any failure on the retry aborts construction. The enforcer is only checked here, never
		// kept.
		if ( enforcer == null ) {
			try {
				InitialContext ctx = new InitialContext(props);
				enforcer = (LicenseEnforcer)ctx.lookup("EchOSLicenseEnforcer");
				}
			catch (Exception e) {
				throw new RuntimeException("Could not configure initial context",e);
			}
		}		
	}	

	/**
	 * An INFO console appender is added only when the root logger has no appenders, so an existing
	 * log4j setup is left unchanged. Errors are printed and never stop startup.
	 */
	private static void configureLogging() {
		try {
			Logger rootLogger = Logger.getRootLogger();
			if (!rootLogger.getAllAppenders().hasMoreElements()) {
				ConsoleAppender appender = new ConsoleAppender(new SimpleLayout());
				appender.setThreshold(Level.INFO);				
				rootLogger.addAppender(appender);
			}
		}
		catch (Throwable t) {
			System.err.println("Error while configuring logging.");
			t.printStackTrace();
		}
	}	
	
	/**
	 * Minimal JNDI context. lookup resolves only "EchOSLicenseEnforcer", to an enforcer that
	 * reports every Licenseable as licensed, and throws NamingException for any other name. Every
	 * other operation does nothing or returns null.
	 */
	private class EchOSAgentContext implements Context {

		private LicenseEnforcer enforcer = new LicenseEnforcer() {
			
			public boolean isLicensed(Licenseable l) {
				return true;
			}
		};
		
		public Object addToEnvironment(String s, Object o)
				throws NamingException {
			return null;
		}

		public void bind(Name n, Object o) throws NamingException {
		}

		public void bind(String s, Object o) throws NamingException {
		}

		public void close() throws NamingException {
		}

		public Name composeName(Name n, Name pfx) throws NamingException {
			return null;
		}

		public String composeName(String s, String pfx) throws NamingException {
			return null;
		}

		public Context createSubcontext(Name n) throws NamingException {
			return null;
		}

		public Context createSubcontext(String s) throws NamingException {
			return null;
		}

		public void destroySubcontext(Name n) throws NamingException {
		}

		public void destroySubcontext(String s) throws NamingException {
		}

		public Hashtable<?, ?> getEnvironment() throws NamingException {
			return null;
		}

		public String getNameInNamespace() throws NamingException {
			return null;
		}

		public NameParser getNameParser(Name n) throws NamingException {
			return null;
		}

		public NameParser getNameParser(String s) throws NamingException {
			return null;
		}

		public NamingEnumeration<NameClassPair> list(Name n)
				throws NamingException {
			return null;
		}

		public NamingEnumeration<NameClassPair> list(String s)
				throws NamingException {
			return null;
		}

		public NamingEnumeration<Binding> listBindings(Name n)
				throws NamingException {
			return null;
		}

		public NamingEnumeration<Binding> listBindings(String s)
				throws NamingException {
			return null;
		}

		public Object lookup(Name n) throws NamingException {
			// The Name form defers to the String form, so a match needs the exact string
			// "EchOSLicenseEnforcer".
			return lookup(n.toString());
		}

		public Object lookup(String s) throws NamingException {
			if ("EchOSLicenseEnforcer".equals(s)) {
				return enforcer;
			}
			throw new NamingException("Only EchOSLicenseEnforcer is supported by this context!") ;
		}

		public Object lookupLink(Name n) throws NamingException {
			return null;
		}

		public Object lookupLink(String s) throws NamingException {
			return null;
		}

		public void rebind(Name n, Object o) throws NamingException {
		}

		public void rebind(String s, Object o) throws NamingException {
		}

		public Object removeFromEnvironment(String s) throws NamingException {
			return null;
		}

		public void rename(Name nOld, Name nNew) throws NamingException {
		}

		public void rename(String sOld, String sNew) throws NamingException {
		}

		public void unbind(Name n) throws NamingException {
		}

		public void unbind(String s) throws NamingException {
		}
		
	}
	
	/**
	 * Returns null outside run() or on any thread other than the one running it.
	 */
	public static TemplateRepository getModuleValidationDriverRepositoryReference() {
		return tRLocal.get();
	}

}
