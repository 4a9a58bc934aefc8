package com.melnenix.echos.agent.processor;

import com.melnenix.echos.agent.client.messages.InstallTemplatePackage;
import com.melnenix.echos.agent.client.messages.InstallTemplatePackageResponse;
import com.melnenix.echos.apptemplatesdk.api.repository.InstallableTemplatePackageArchiveResource;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackage;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageArchive;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageDirectory;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplatePackagingType;
import com.melnenix.echos.apptemplatesdk.repository.FileBasedTemplateRepository;
import com.melnenix.echos.apptemplatesdk.repository.PackageInstallationException;
import com.melnenix.echos.common.IOUtil;

import java.io.File;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable
public class InstallTemplatePackageCommandProcessor extends BaseCommandProcessor {
	private static final Logger logger = LoggerFactory.getLogger(InstallTemplatePackageCommandProcessor.class);
	
	private final InstallTemplatePackage request;	
	
	@Autowired
	private FileBasedTemplateRepository tR;	
	
	/**
	 * Static, so installs from every processor instance in this JVM are serialized; the
	 * check-then-install below relies on that.
	 */
	private static final Object installLock= new Object(); 
 
	public InstallTemplatePackageCommandProcessor(InstallTemplatePackage request) {
		super();
		this.request = request;
	}
	
	/**
	 * Installs the named package unless it is present, then reports its unpacked directory. An
	 * existing ECH/OS patch is replaced; any other existing package is kept as is.
	 */
	public InstallTemplatePackageResponse run(){
		
		InstallTemplatePackageResponse response;
		URL downloadUrl;
		
		
		
			
		//
		// lock all installations, to avoid race conditions
		//
		synchronized (installLock){
			response = new InstallTemplatePackageResponse();
			downloadUrl = request.getResourceURL();
	
			logger.info("Resource download URL is [" + downloadUrl.toString() + "]");
			
			InstallableTemplatePackageArchiveResource resource = new InstallableTemplatePackageArchiveResource(request.getTemplatePackageName(), downloadUrl);
		
			boolean alreadyInstalled = tR.isPackageAvailable(resource.getTemplatePackageName());
			
			//
			// if alreadyInstalled=true and request.isEchOSPatch(), an ECH/OS patch was
			// installed originally. So let's uninstall it, and install this one
			//
			if(alreadyInstalled && request.isEchOSPatch()){	
				
				logger.info("removing installer-provided patch from repository [" + resource.getTemplatePackageName() + "]");
				TemplatePackage tp = tR.getTemplatePackage(resource.getTemplatePackageName());
				TemplateKey key = tp.getTemplateKey();
				// Deletes the old package's directory, archive and repository metadata before the
				// availability check is repeated.
				uninstall(key);
				
				//
				// reprocess alreadyInstalled
				//
				alreadyInstalled = tR.isPackageAvailable(resource.getTemplatePackageName());
			}
			
			if(alreadyInstalled) {
				logger.info("echos template package: " + response.getTemplatePackageName() + 
						" is already installed.");
			}
			else {
				logger.info("installing echos template package: " + response.getTemplatePackageName());		
				try {
					tR.installPackage(resource);
				} 
				catch (PackageInstallationException e) {
					// Install failures surface as unchecked exceptions; the lock is released as
					// the exception leaves the synchronized block.
					throw new RuntimeException("Error while installing package.", e);
				}				

				logger.info("finished installation for echos template package: " + response.getTemplatePackageName());
			}
			
			//
			// Setting some needed properties
			//
			TemplatePackageDirectory tpd = tR.getTemplatePackageDirectory(resource.getTemplatePackageName());
			// A package reported installed must have a directory; null here means the archive was
			// never unpacked and is treated as an error.
			if(tpd!=null){
				response.setInstalledLocation(tpd.getTemplatePackageDirFile().getAbsolutePath());
				
				
				// Bootstrap location is set only for applications that are not ECH/OS patches, and
				// still stays null when the package has no bootstrap script.
				if (tpd.isApplication() && tpd.getTemplateKey().getTemplatePackagingType()!=TemplatePackagingType.ECHOS_PATCH ){
					//if the package is an app, populate the bootstrapScriptLocation optional field too 
					//only for regular apps, not for ECH/OS patches
					File bootstrapScript = tpd.getBootstrapScript();
					if(bootstrapScript!=null)response.setBootstrapScriptLocation(bootstrapScript.getAbsolutePath());
					
				}
				else{
					//not a regular app, so there is no bootstrap script file
					response.setBootstrapScriptLocation(null);
				}
			}
			else {
				throw new RuntimeException("Invalid state: template package archive is installed but it is not unpacked. " +
						"templatePackageName=" + resource.getTemplatePackageName());
			}
			
			
		}		

		return response;
	
	}
	
	//
	// the logic of this method is risky: it deletes files based on filesystem paths, so it should only be
	// invoked for packages that are being replaced
	//
	private void uninstall(TemplateKey key) {		
		
		//remove the template package directory. It may be already not existing but it won't be an issue
		TemplatePackageDirectory tpd = tR.getTemplatePackageDirectory(key);
		if(tpd!=null) {
			File explodedPackageFile = tpd.getTemplatePackageDirFile();
			// Deletion is retried up to three times, stopping once the file is gone; if it still
			// exists after that, metadata is removed anyway.
			for(int i=0; i<3 && explodedPackageFile.exists(); i++)IOUtil.delete(explodedPackageFile); //3 attempts
		}				
	
		//remove the package archive file. It may be already not existing but it won't be an issue
		TemplatePackageArchive packageArchive = tR.getTemplatePackageArchive(key);
		if(packageArchive!=null) {
			File archiveFile = packageArchive.getTemplatePackageArchiveFile();
			for(int i=0; i<3 && archiveFile.exists(); i++)IOUtil.delete(archiveFile); //3 attempts
		}
		
	
		//delete the resource information from the meta
		tR.remove(key);	 
		
	}


}
