/*
 * Unpacks a bundled Liberty runtime into the EchOS base directory and starts the EchOS installer
 * web application on it. launchEchOS drives the sequence. It creates defaultServer with a
 * synchronous "--create" run when that directory is absent, replaces server.xml with the copy from
 * the base directory, writes bootstrap.properties carrying the installer port, copies the
 * installer WAR into dropins, and then starts the server in a separate process. LibertyCommand
 * assembles each java command line for the Liberty launch jar. It holds the last synchronously
 * started process so that a JVM shutdown hook can destroy it.
 */
package com.melnenix.echos.launcher;

import com.melnenix.echos.common.IOUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Attempts to start EchOS on Liberty.
 */
public class LibertyLauncher extends AbstractLauncher {
    /** The name of the liberty zip file in the EchOS ZIP file. */
    public static final String LIBERTY_JAR_NAME = "liberty-profile.zip";
    public static final String LIBERTY_DIR_NAME = "liberty";
    public static final String LIBERTY_SERVER_XML = "server.xml";
    public static final String LIBERTY_DROPINS_DIR_NAME = "dropins";
    public static final String LIBERTY_BOOTSTRAP_PROPERTIES = "bootstrap.properties";
    
    /**
     * Passed as a -D system property holding the resolved Liberty install root.
     */
    public static final String WAS_INSTANCE_DIR_PROP = "was.instance.dir";
    
    /**
     * Appended after the server name for the create step; execute passes it through unchanged,
     * unlike WAS_RUN_COMMAND.
     */
    public static final String WAS_CREATE_COMMAND = "--create";
    
    /**
     * execute drops this word when it is the only argument (compared case-insensitively), so a run
     * is the launch jar invoked with just the server name.
     */
    public static final String WAS_RUN_COMMAND = "run";
    
    /**
     * Every server directory, command and bootstrap file in this class resolves against this one
     * server name.
     */
    private String LIBERTY_DEFAULT_SERVER_NAME = "defaultServer";
    
    
    @Override
    protected boolean needsInstall() {
        // Only the presence of the liberty directory is checked; its contents are not inspected,
        // so a partly extracted directory still counts as installed.
        return !new File(Constants.ECHOS_BASE_DIR, LIBERTY_DIR_NAME).exists();
    }

    protected File getServerBaseDir(){
        // Resolves to <install root>/usr/servers/defaultServer; getLibertyInstallDir is
        // re-evaluated on each call, so this throws whenever the install root is ambiguous.
        return new File(getLibertyInstallDir() + "/usr/servers", LIBERTY_DEFAULT_SERVER_NAME);
    }
    
    @Override
    protected void unzipContainer() throws IOException {
        unzipContainer(LIBERTY_JAR_NAME, LIBERTY_DIR_NAME);
    }

    @Override
    protected void launchEchOS(UrlSpinner spinner) throws IOException, ConfigException{
        // One command object serves both the create step and the run step, so the -D properties
        // set below apply to both.
        LibertyCommand libCmd = new LibertyCommand(getLibertyInstallDir(), new File(getJavaHome()));
        libCmd.setProp(LibertyLauncher.WAS_INSTANCE_DIR_PROP, getLibertyInstallDir().toString());
        // config.home receives the base directory as a URL string, not a file path.
        libCmd.setProp("config.home", Constants.ECHOS_BASE_DIR_URL.toString());
        libCmd.setProp("log4j.configuration", new File(Constants.ECHOS_BASE_DIR, "log4j.properties").toURI().toURL().toString());
       
        //always use defaultServer
        libCmd.setServerName(LIBERTY_DEFAULT_SERVER_NAME);
        
        File serverBaseDir = getServerBaseDir();
        
        //if it doesn't exist, create it
        if(!serverBaseDir.exists()){
            // Without spawning, execute starts the process, echoes its output and blocks until it
            // exits; a nonzero exit, or -1 when starting failed, aborts the launch.
            int wasExit = libCmd.execute(LibertyLauncher.WAS_CREATE_COMMAND);
            if(wasExit != 0){
                throw new RuntimeException("Could not create Liberty server [" + serverBaseDir.getAbsolutePath() + "]");
            }      
            
            //make the drop ins directory (the server may have made it)
            File dropinsDir = new File(serverBaseDir, LibertyLauncher.LIBERTY_DROPINS_DIR_NAME);
            // An existing dropins directory is accepted; mkdirs only has to succeed when the
            // directory is absent.
            if(!dropinsDir.isDirectory() && !dropinsDir.mkdirs()){
                throw new RuntimeException("Could not create dropins directory.");         
            }
        }
        
        //copy the user-defined server.xml into the defaultServer/server.xml
        handleServerXML();
        
        //create bootstrap properties
        handleBootstrapProperties();
        
        //copy the war file into the dropins directory
        File warFileDest = new File(serverBaseDir, LIBERTY_DROPINS_DIR_NAME + "/echos-installer.war");
        
        // The WAR is copied on every launch, including when the server already existed, so dropins
        // holds the installer from the base directory.
        IOUtil.copyFile(new File(Constants.ECHOS_BASE_DIR, "echos-installer.war"), warFileDest);
        
        //we run asynchronously
        libCmd.setDoSpwan(true);
        // With spawning on, execute goes through spawn, which returns 0 when the server is still
        // running after two seconds or has exited with 0, so success here only means it did not
        // fail fast.
        int ret = libCmd.execute(LibertyLauncher.WAS_RUN_COMMAND);
        
        if(ret == 0){
            System.out.println("Successfully started IBM Liberty Profile for: [" + warFileDest.getAbsolutePath() + "]");
        }else{
            throw new RuntimeException("Failed to start EchOS");
        }
    }

    
    /**
     * Runs on every launch, so edits made to server.xml inside the server directory are
     * overwritten by the base-directory copy; a failed delete is only reported and the copy is
     * still attempted.
     */
    private void handleServerXML() throws IOException{
        File dest = new File(getServerBaseDir(), LIBERTY_SERVER_XML);
        
        if(dest.exists()){
            if(!dest.delete()){
                System.out.println("Could not delete old " + LIBERTY_SERVER_XML + " prior to copying user-defined " + LIBERTY_SERVER_XML);
            }
        }
        
        IOUtil.copyFile(new File(Constants.ECHOS_BASE_DIR, LIBERTY_SERVER_XML), dest);
    }
    
    /**
     * The file is recreated on each launch with a single entry, so any other keys previously in it
     * are lost; an IOException while writing becomes a RuntimeException, while a failure to close
     * is only printed.
     */
    private void handleBootstrapProperties(){
        
        Properties bootstrapProps = new Properties();
        // the installer's port, ${echos.port} of server.xml
        bootstrapProps.setProperty("echos.port", getEchosPort().toString());
        OutputStreamWriter writer = null;
        try{
            File dest = new File(getServerBaseDir(), LIBERTY_BOOTSTRAP_PROPERTIES);
            // The writer uses the platform default charset.
            writer = new OutputStreamWriter(new FileOutputStream(dest));
            bootstrapProps.store(writer, "Liberty Profile - Generated " + LIBERTY_BOOTSTRAP_PROPERTIES);
            writer.flush();
        }catch(IOException ioe){
            throw new RuntimeException("Error saving " + LIBERTY_BOOTSTRAP_PROPERTIES, ioe);
        }finally{
            try{
                if(writer != null){
                    writer.close();
                }
            }catch(IOException e){
                e.printStackTrace();
            }
        }
        
    }
    
    /**
     * Builds and runs commands of the form <javaHome>/bin/java
     * -javaagent:<root>/lib/bootstrap-agent.jar <-D options> -jar <root>/lib/ws-launch.jar
     * <server> <args>; properties, server name and spawn mode persist across execute calls.
     */
    private class LibertyCommand{
        private File libertyDir = null;
        private String serverName = LIBERTY_DEFAULT_SERVER_NAME;
        private File javaHome = new File(System.getProperty("java.home"));
        /**
         * A HashSet, so the -D options appear in no fixed order and an identical option is added
         * once; setting one key with two different values yields both options.
         */
        private Set<String> libertyProps = new HashSet<String>();
        /**
         * Never changed after construction, so the non-spawn path always waits for the process.
         */
        private boolean isSynchronous = true;
        private boolean doSpawn = false;
        
        /**
         * Set only by the non-spawn path, and cleared once that process has been waited for or
         * destroyed.
         */
        private Process currentCmd = null;
        
        public LibertyCommand(File libertyInstallDir){
            libertyDir = libertyInstallDir;
            
            // Each instance registers its own hook; it destroys only currentCmd, so a process
            // started through spawn is not destroyed by it.
            Runtime.getRuntime().addShutdownHook(new Thread(){

                @Override
                public void run() {
                    killCurrentCmd();
                }
                
            });
        }
        

        
        public LibertyCommand(File libertyInstallDir, File javaHome){
            this(libertyInstallDir);
            
            // A null javaHome keeps the default taken from this JVM's java.home.
            if(javaHome != null){
                this.javaHome = javaHome;
            }
        }
        
        public void setProp(String key, String val){
            if(key == null){
                throw new NullPointerException("Key cannot be null!");
            }
            
            if(val != null){
                // Example: setProp("config.home", "file:/x/") adds -Dconfig.home=file:/x/; a null
                // value adds just -Dconfig.home.
                libertyProps.add("-D" + key + "=" + val);
            }else{
                libertyProps.add("-D" + key);
            }
        }
        
        public void clearProps(){
            libertyProps.clear();
        }
        
        public String getServerName() {
            return serverName;
        }

        public void setServerName(String serverName) {
            this.serverName = serverName;
        }

        public int execute(String cmd){
            return execute(new String[]{cmd});
        }
        
        /**
         * Returns the child's exit code for a synchronous run, -1 if starting or waiting failed,
         * or the result of spawn when spawning.
         */
        public int execute(String[] cmd){
            //need to do a wait, so any additional commands don't run on top of this one
            waitForCurrentCmd();
            
            // Example: {"run"} or {"RUN"} becomes an empty argument list, while {"run", "x"} is
            // passed through unchanged.
            if(cmd.length == 1 && WAS_RUN_COMMAND.equalsIgnoreCase(cmd[0])){
                cmd = new String[]{};
            }
            
            List<String> parts = new ArrayList<String>();
            
            parts.add(javaHome + "/bin/java");
            parts.add("-javaagent:" + libertyDir + "/lib/bootstrap-agent.jar");
            
            for(String s: libertyProps){
                parts.add(s);
            }
            
            parts.add("-jar");
            parts.add(libertyDir + "/lib/ws-launch.jar");
            parts.add(serverName);
            
            for(String c: cmd){
                parts.add(c);
            }
            
            // Merging stderr into stdout lets one reader drain both streams.
            ProcessBuilder pb = new ProcessBuilder(parts);           
            pb.redirectErrorStream(true);
            Map<String, String> env = pb.environment();
            
            // Extra environment entries from the launcher are layered over the environment
            // inherited from this JVM.
            if(extraEnvironment != null){
                env.putAll(extraEnvironment);
            }
            
            int retVal = -1;
            
            if(!doSpawn){
                try{
                    currentCmd = pb.start();
                    
                    ProcessReader reader = new ProcessReader(currentCmd);                 
                    // Non-daemon, so the JVM does not exit while the child's output is still being
                    // echoed.
                    reader.setDaemon(false);
                    reader.start();
                    
                    //if we're doing a sync command, wait for it to finish
                    if(isSynchronous){
                        retVal = currentCmd.waitFor();
                        currentCmd = null;
                        return retVal;
                    }else{
                        return 0;
                    }
                }catch(Throwable e){
                    e.printStackTrace();
                    // On any failure the process, if started, is destroyed and -1 is returned.
                    killCurrentCmd();
                }             
            }else{
                retVal = spawn(pb);
            }
            
            return retVal;
        }
        
        /**
         * On Windows the java command is wrapped as cmd.exe /c start "EchOS Installer" cmd.exe /K
         * <java ...>, opening a separate console with that title that stays open after java ends;
         * elsewhere the java command is started directly.
         */
        private int spawn( ProcessBuilder pb ){

            List<String> toSpawn = pb.command();
            ProcessBuilder spawnCmd = new ProcessBuilder();
            List<String> command = new ArrayList<String>();
            
            if(isWindows()){
                command.add("cmd.exe");
                command.add("/c");
                command.add("start");
                command.add("\"EchOS Installer\"");
                command.add("cmd.exe");
                command.add("/K");            
            }
            
            for(String c: toSpawn){
                command.add(c);
            }
            
            spawnCmd.command(command);
            spawnCmd.redirectErrorStream(true);
            
            Process p = null;
            try {
                p = spawnCmd.start();
            } catch (IOException e1) {
                e1.printStackTrace();
                return -1;
            }
            
            //read its output, else the server stops once the pipe is full
            ProcessReader reader = new ProcessReader(p);
            // Daemon, so this reader does not by itself keep the launcher JVM alive.
            reader.setDaemon(true);
            reader.start();
            
            //wait 2 seconds, in case there was a configuration error. 
            int retVal = 0;
            Object o = new Object();
            synchronized(o){
                try {
                    // Waiting on a private monitor that nothing notifies acts as a two-second
                    // sleep; an interrupt just ends it early.
                    o.wait(2000);
                } catch (InterruptedException e) {}
            }
            
            try{
                // exitValue throws IllegalThreadStateException while the process is still running,
                // leaving retVal at 0; a process that has already exited reports its real code.
                retVal = p.exitValue();
            }catch(IllegalThreadStateException itse){
            }
            
            return retVal;
        }
        
        /**
         * Blocks until the previous synchronous process exits and returns its code, returns 0 when
         * none is pending, and returns -1 if interrupted, destroying the process in that case.
         */
        public int waitForCurrentCmd(){
            int retVal = -1;
            
            if(currentCmd != null){
                try {
                    retVal = currentCmd.waitFor();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    killCurrentCmd();
                }
                currentCmd = null;
            }else{
                retVal = 0;
            }
            
            return retVal;
        }
                        
        public boolean isDoSpawn(){
            return doSpawn;
        }
        
        /**
         * The parameter sets doSpawn, not isSynchronous; true routes execute through spawn.
         */
        public void setDoSpwan(boolean isSynchronous){
            this.doSpawn = isSynchronous;
        }

        private void killCurrentCmd(){

            if(currentCmd != null){
                currentCmd.destroy();
                currentCmd = null;
            }
        }
        
        /**
         * Copies each output line of the child to System.out until the stream ends, which also
         * keeps the child from blocking on a full pipe.
         */
        private class ProcessReader extends Thread{
            private Process process;
            
            public ProcessReader(Process p){
                process = p;
            }
            
            @Override
            public void run() {
                BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line = null;
                
                try{
                    while((line = in.readLine()) != null){
                        System.out.println(line);
                    }
                }catch (IOException e) {
                    e.printStackTrace();
                }finally{
                    if(in != null){
                        try{
                            in.close();
                        }catch(IOException e){
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
    
    private File getLibertyInstallDir(){
        File libertyDir = new File(Constants.ECHOS_BASE_DIR, LIBERTY_DIR_NAME);
        File[] dirs = libertyDir.listFiles(new FileFilter() {
            
            @Override
            public boolean accept(File f) {
                return f.isDirectory();
            }
        });
        
        // The liberty directory must hold exactly one subdirectory, which is taken as the runtime
        // root; zero or several raise a RuntimeException, and plain files beside it are ignored by
        // the filter.
        if(dirs.length == 1){
            return dirs[0].getAbsoluteFile(); 
        }else{
            throw new RuntimeException("Invalid Liberty Profile installation directory.  " + libertyDir.getAbsolutePath() + " must contain only one sub directory!");
        }
    }

}
