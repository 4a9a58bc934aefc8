/*
 * Runs the appliance builder against a base archive and saves the resulting configuration,
 * prompting on the console until the save succeeds. It first builds a file-based template
 * repository, which is wrapped for patch support. It then installs any packages found in the
 * working directory into that repository, and only then hands the repository to the CLI workflow.
 * Once the configuration is saved, it shuts the repository down and publishes the archive name and
 * password as system properties for whatever reads them afterwards. License enforcer registration
 * is process-wide and happens on the first repository build only.
 */
package com.melnenix.echos.launcher.silent;

import com.melnenix.echos.appbuilder.cli.ApplianceBuilderCLI;
import com.melnenix.echos.appbuilder.cli.ConsoleUI;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.LicensedNode;
import com.melnenix.echos.apptemplatesdk.api.repository.InstallableTemplatePackageResource;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.ExtensionPackagePropertyTemplate;
import com.melnenix.echos.server.core.service.license.FeaturePackLicenseEnforcer;
import com.melnenix.echos.apptemplatesdk.repository.FileBasedTemplateRepository;
import com.melnenix.echos.apptemplatesdk.repository.PackageInstallationException;
import com.melnenix.echos.apptemplatesdk.repository.RepositoryException;
import com.melnenix.echos.launcher.Constants;
import com.melnenix.echos.launcher.StaticUtil;
import com.melnenix.echos.patches.patchsupport.PatchAwareTemplateRepository;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ApplianceBuilder
{
    private static Logger LOG = Logger.getLogger( ApplianceBuilder.class );
    /**
     * Set once the license enforcer has been registered, so later calls in the same JVM reuse the
     * first enforcer.
     */
    private static boolean didInit = false;

    public static void runApplianceBuilder( String baseArchiveName, String baseArchivePassword, boolean isNewInstall )
            throws IOException
    {
        File workingDirectory = StaticUtil.getWorkingDir();        

        TemplateRepository tR = getTemplateRepository();
        initializeEnvironment( tR, workingDirectory );

        ApplianceBuilderCLI abc = new ApplianceBuilderCLI( tR );
        File baseArchive = null;
        // The base archive is looked up in this order, and the first existing file wins: as given
        // (absolute or relative to the process directory), then the ApplianceArchive directory,
        // then the working directory. For example, "prod.enc" missing from the process directory
        // but present under ApplianceArchive resolves there. A null name leaves baseArchive null,
        // and that null is passed to the CLI.
        if ( baseArchiveName != null )
        {
            baseArchive = new File( baseArchiveName );
            if ( baseArchive.exists() == false )
            {
                //check archive directory
                baseArchive = new File( getEchosApplianceArchiveDirectory(), baseArchiveName );
                if ( baseArchive.exists() == false )
                {
                    //check working dir
                    baseArchive = new File( workingDirectory, baseArchiveName );
                    if ( baseArchive.exists() == false )
                    {
                        throw new FileNotFoundException( "Could not locate base archive: [" + baseArchiveName + "]" );        
                    }
                }
            }
        }

        abc.setBaseArchiveName( baseArchive );
        abc.setBaseArchivePassword( baseArchivePassword );
        abc.setIsUpdate( !isNewInstall );

        abc.runWorkflow();

        ConsoleUI cUI = abc.getConsole();
        boolean saved = false;
        String password = null;
        File encryptedFile = null;
        String archiveName = null;
        cUI.newline();
        // Repeats the name and encryption prompts until a save succeeds. Any Throwable from saving
        // lands in the catch and starts another round.
        do
        {
            archiveName = cUI.prompt(
                    "Please enter a name for this configuration",
                    true, false, abc.getApplianceName() );

            boolean doEncrypt = cUI.promptBoolean(
                    "Would you like to encrypt this configuration?", true );
            // The .enc copy always goes into the ApplianceArchive directory, whichever branch
            // runs.
            encryptedFile = new File( getEchosApplianceArchiveDirectory().getAbsolutePath(), archiveName + ".enc" );
            try
            {
                if ( doEncrypt )
                {
                    password = cUI.prompt( "Password", true, true, null );
                    abc.saveArchive( encryptedFile, password.toCharArray(), false );
                    saved = true;
                }
                else
                {
                    // Without encryption, a random UUID still serves as the password, so the .enc
                    // copy can be written. The plain zip is written with a null password to a path
                    // relative to the process directory.
                    password = UUID.randomUUID().toString();
                    abc.saveArchive( encryptedFile, password.toCharArray(), false );
                    abc.saveArchive( new File( archiveName + ".zip" ), null, false );
                    saved = true;
                    //the password is auto-generated, so the encrypted copy is not kept after exit.
                    encryptedFile.deleteOnExit();
                }
            }
            catch ( Throwable t )
            {
                cUI.logError( "Error saving archive.  Does the file already exist?" );
            }
        }
        while ( !saved );

        // Shutdown failure is only logged, so the properties below are still set.
        try
        {
            tR.shutdown();
        }
        catch ( RepositoryException e )
        {
            LOG.error( "Error closing repository", e );
        }


        // password is non-null here because the loop exits only after a branch has assigned it and
        // set saved. The optional values below are guarded because System.setProperty rejects null
        // values.
        System.setProperty( "archivePassword", password );
        System.setProperty( "archiveName", archiveName );
        if ( baseArchivePassword != null )
        {
            System.setProperty( "oldArchivePassword", baseArchivePassword );
        }
        if ( baseArchive != null )
        {
            System.setProperty( "oldArchiveName", baseArchive.getName() );
        }
        System.setProperty( "silent", Boolean.TRUE.toString() );
    }

    private static TemplateRepository getTemplateRepository() throws IOException
    {
        // The Packages directory is created under the repository root if absent; failure to create
        // it aborts with an IOException.
        File packageDir = new File( Constants.ECHOS_REPOSITORY, "Packages" );
            if ( !packageDir.exists() )
            {
                if ( !packageDir.mkdirs() )
                {
                    throw new IOException( "Unable to create package directory [" + packageDir.getAbsolutePath() + "]" );
                }
            }

            FileBasedTemplateRepository tR = new FileBasedTemplateRepository();
            tR.setEchosRepositoryLocation( Constants.ECHOS_REPOSITORY.getCanonicalPath() );

            tR.setUseCache( true );
            tR.setRepositoryMode( FileBasedTemplateRepository.RepositoryMode.INSTALLER );
            tR.setUnpackInstalledPackages( false );
            // init runs after all the setters, so the cache, installer mode and no-unpack settings
            // are in effect.
            tR.init();
            PatchAwareTemplateRepository patR = new PatchAwareTemplateRepository( tR );

            // The default is the unwrapped repository, not the patch-aware wrapper returned below.
            ExtensionPackagePropertyTemplate.setDefaultTemplateRepository( tR );

            if ( !didInit )
            {
                FeaturePackLicenseEnforcer enforcer = new FeaturePackLicenseEnforcer();
                try
                {
                    enforcer.setFeaturePackFileLocation( tR.getPackagesRootDir() );
                }
                catch ( IOException e )
                {
                    // A failure to resolve the packages root escapes as an unchecked exception,
                    // and didInit stays false.
                    throw new RuntimeException( e );
                }
                LicensedNode.setLicenseEnforcer( enforcer );
                didInit = true;
            }

            return patR;
    }

    /**
     * Lowers the repository class's logger to WARN during installation and then restores the
     * previous level, which may be null, meaning inherited. The method is synchronized on the
     * class.
     */
    private static synchronized void initializeEnvironment( TemplateRepository tR, File searchDir )
    {
        Logger logger = Logger.getLogger( FileBasedTemplateRepository.class );
        Level l = logger.getLevel();
        logger.setLevel( Level.WARN );

        //look for packages to install
        if ( searchDir != null )
        {
            for ( InstallableTemplatePackageResource newPackage : tR.findInstallableTemplatePackageResources( searchDir, true ) )
            {
                try
                {
                    // One package failing is logged and the loop moves on to the next.
                    tR.installPackage( newPackage );
                }
                catch ( PackageInstallationException e )
                {
                    LOG.error( "Error installing package [" + newPackage.getResourceFile() + "]", e );
                }
            }
        }

        logger.setLevel( l );
    }

    /**
     * Builds the path on each call; it does not create the directory.
     */
    private static File getEchosApplianceArchiveDirectory()
    {
        return new File( Constants.ECHOS_REPOSITORY, "ApplianceArchive" );
    }
}
