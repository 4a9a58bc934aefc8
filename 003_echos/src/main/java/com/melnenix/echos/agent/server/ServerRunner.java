package com.melnenix.echos.agent.server;

import com.melnenix.echos.agent.client.messages.HostProperty;
import com.melnenix.echos.agent.utils.config.AgentConfigurationUtils;
import com.melnenix.echos.agent.utils.config.HostConfig;
import com.melnenix.echos.agent.utils.config.HostConfigurationUtils;
import com.melnenix.echos.common.JavaVersionTester;
import com.melnenix.echos.common.utils.LocalIPAddressDiscoverer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.management.MBeanServer;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration.Configuration;
import org.eclipse.jetty.jmx.MBeanContainer;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * The ServerRunner accepts one of three commands (start, stop and status).
 * We deal with these commands as follows:
 *
 * start:  this will start up our Jetty instance (setting up all the logging
 *         in the process)
 *
 * stop: Stops the deployed Jetty server instance (based on the pid we get from
 *       ps)
 *
 * status: prints the status of the service
 *
 * 		The agent.service.name system property allows multiple service
 * 		instances on a single host. The property is used only to identify
 * 		the process id for stop and status
 */
public class ServerRunner
{

    private Server server = null;
    /**
     * Interface to bind to
     */
    private String ipAddress;
    /**
     * Port to listen on
     */
    private int port;
    /**
     * String which Specifies the location of spring xml files
     */
    private String springContextConfigLocation;
    /**
     * Singleton instance of this class
     */
    private static ServerRunner instance = null;
    /**
     * Logger instance
     */
    private static final Logger logger =
         LoggerFactory.getLogger(ServerRunner.class);

    /**
     * Constructor
     */
    private ServerRunner()
    {
    }

    /**
     * Main entrypoint for ServerRunner
     *
     * @param args an array of command-line arguments
     *
     * @throws Exception if an exception occurs
     */
    public static void main(String[] args)
        throws Exception
    {
        // Check Java version
        try
        {
            // Throws if the correct version of Java is not being used.
            JavaVersionTester.checkJavaVersion();
        }
        catch(Exception e)
        {
            logger.error(e.getMessage());

            throw e;
        }

        if(args.length > 0)
        {
            // The command is matched case-insensitively and ignoring surrounding spaces, so "
            // Start" and "STOP" are accepted.
            String cmd = args[0].toLowerCase().trim();

            if("start".equals(cmd))
            {
                // Create the instance of this class for later use
                instance = new ServerRunner();

                instance.doStart();
            }
            else if("stop".equals(cmd))
            {
                // instance is set only by the start branch, so a stop run as its own process finds
                // it null and falls back to killing matching processes by pid.
                if(instance != null)
                    instance.doStop();
                else
                    searchAndDestroy();
            }
            else if(("status").equals(cmd))
            {
                boolean isRunning = false;

                // getPid always returns null on Windows, so status there only reflects a server
                // started by this same process.
                if(isWindows())
                    isRunning = instance != null;
                else
                    isRunning = getPid() != null;

                if(isRunning)
                    System.out.println("Service is running");
                else
                    System.out.println("Service is not running");
            }
            else
            {
                logger.error("Unknown command ["+cmd+"]");
            }
        }
        else
        {
            logger.error("Must specify a command to ServerRunner");
        }
    }

    /**
     * Starts the Jetty server
     */
    private void doStart()
    {
        // Start in a separate thread so as not to hold up the caller
        Thread t = new Thread()
        {
            // configure must run first because run reads port, ipAddress and
            // springContextConfigLocation, which configure sets.
            public void run()
            {
                // Main configuration
                ServerRunner.instance.configure();

                // Run the server instance
                ServerRunner.instance.run();
            }
        };

        // Any failure in configure or run ends the process with exit status 1 rather than leaving
        // it alive with no server. A failure after the logging streams are redirected prints its
        // trace into system_err.log.
        t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            public void uncaughtException(Thread thread, Throwable t)
            {
                t.printStackTrace();

                System.exit(1);
            }
        });

        t.start();
    }

    /**
     * Stops the Jetty server
     *
     * @throws Exception if an exception occurs
     */
    private void doStop()
        throws Exception
    {
        // server is assigned only on the start thread inside run, so it is null until that thread
        // reaches it.
        server.stop();
    }

    /**
     * Returns the PID of the process.  A valid pid needs the following
     * conditions to be present for it to be returned
     * 1. contains "echos-agent.jar"
     * 2. contains "-Dagent.service.name="
     * 3. contains "-DisStart"
     * 4. the pid >= 0
     * @return The pid or null if no process
     */
    private static String getPid()
    {
        if(!isWindows())
        {
            // When the property is unset, the concatenation below searches for the text
            // "-Dagent.service.name=null".
            String processIdFlag = System.getProperty("agent.service.name");

            ProcessBuilder pb = new ProcessBuilder();

            List<String> args = new ArrayList<String>();

            args.add("ps");
            args.add("-C");
            args.add("java");
            args.add("-o");
            args.add("pid,cmd");

            pb.command(args);
            pb.redirectErrorStream(true);

            Process p = null;

            BufferedReader input = null;

            try
            {
                p = pb.start();

                input = new BufferedReader(new InputStreamReader(p.getInputStream()));

                String line = null;
                while((line = input.readLine()) != null)
                {
                    line = line.trim();
                    // Each ps row is "pid cmd". After trimming, only the first space is split on,
                    // so the command line stays whole. For example, "  1234 java -jar
                    // echos-agent.jar" gives "1234" and "java -jar echos-agent.jar".
                    String[] pid_cmd = line.split(" ", 2);
                    if(pid_cmd.length == 2)
                    {
                        String pid = pid_cmd[0].trim();
                        String cmd = pid_cmd[1].trim();
                        // Skips the ps header row.
                        if("PID".equalsIgnoreCase(pid))
                            continue;

                        if(!cmd.contains("echos-agent.jar"))
                            continue;
                        if(!cmd.contains("-Dagent.service.name="+processIdFlag))
                            continue;
                        if(!cmd.contains("-DisStart"))
                            continue;

                        // Returns the first matching process, so with several matches, callers see
                        // one pid per call.
                        if(Integer.valueOf(pid) >= 0)
                            return pid;
                    }
                }
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                if(p != null)
                {
                    try
                    {
                        // Waits for ps to exit before returning. An interrupt here is ignored.
                        p.waitFor();
                    }
                    catch(InterruptedException e) { }
                }

                if(input != null)
                {
                    try
                    {
                        input.close();
                    }
                    catch(IOException e) { }
                }
            }
        }

        return null;
    }

    /**
     * Kills matching processes until no pid is found (at most 1000 times)
     */
    private static void searchAndDestroy()
    {
        String pid = null;

        int cntr = 0;
        // getPid is re-queried after every kill. The limit of 1000 ends the loop if a process
        // keeps matching.
        while((pid = getPid()) != null && cntr < 1000)
        {
            // A -9 kill ends the process at once, so its shutdown hooks and Jetty's stop sequence
            // never run.
            kill(pid);
            ++cntr;
        }
    }

    /**
     * Issues a KILL -9 on the indicated pid
     * @param pid A pid to kill
     */
    private static void kill(String pid)
    {
        if(!isWindows())
        {
            ProcessBuilder pb = new ProcessBuilder();

            List<String> args = new ArrayList<String>();

            args.add("kill");
            args.add("-9");
            args.add(pid);

            pb.command(args);
            pb.redirectErrorStream(true);

            Process p = null;

            BufferedReader input = null;

            logger.info("About to kill process with pid = " + pid);

            try
            {
                p = pb.start();

                input = new BufferedReader(new InputStreamReader(p.getInputStream()));

                String line = null;
                while((line = input.readLine()) != null)
                {
                    logger.info(line);
                }
            }
            catch(IOException e)
            {

            }
            finally
            {
                if(p != null)
                {
                    try
                    {
                        p.waitFor();
                    }
                    catch(InterruptedException e) { }
                }

                if(input != null)
                {
                    try
                    {
                        input.close();
                    }
                    catch(IOException e) { }
                }
            }
        }
    }

    /**
     * Performs configuration
     */
    private void configure()
    {
        // Load our configuration from the appropriate location
        Configuration config = AgentConfigurationUtils.findConfiguration();

        // This read has no default, so a missing agent_port fails the start thread.
        port = config.getInt("agent_port");

        // Check if we should bind to a specific IP Address
        ipAddress = config.getString("agent_ip");
        // Without agent_ip, the connector binds to the discovered local address rather than the
        // configured one.
        if(ipAddress == null)
        {
            logger.info("Discovering Local IP Address to bind to...");

            LocalIPAddressDiscoverer ipAddressDiscoverer =
                new LocalIPAddressDiscoverer();

            InetAddress address = ipAddressDiscoverer.findInetAddress();

            ipAddress = address.getHostAddress();

            logger.info("Picked local IP Address: "+ipAddress);
        }
        else
        {
            logger.info("binding agent to use configured IP Address: "+
                    ipAddress);
        }

        // Load the host configuration
        HostConfig hc = HostConfigurationUtils.loadHostConfiguration();

        logger.info("*****************************************************************");
        logger.info("* Configured Host Properties                                    *");
        logger.info("*****************************************************************");

        for(HostProperty hp : HostConfigurationUtils.toHostProperties(hc))
        {
            logger.info(hp.getName()+" = "+hp.getValue());
        }

        logger.info("*****************************************************************");

        // Location of the Spring context configuration
        springContextConfigLocation =
            config.getString("agent_spring_ctx_cfg_location");
    }

    /**
     * Runs the Jetty server
     */
    private void run()
    {
       server = new Server();
       SelectChannelConnector connector = new SelectChannelConnector();

       connector.setHost(ipAddress);
       connector.setPort(port);
       connector.setName("echos-agent-api");

       server.setConnectors(new Connector[] { connector });

       // MBean setup 
       MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();

       MBeanContainer mBeanContainer = new MBeanContainer(mBeanServer);

       // Registering the container as a listener exposes Jetty's components as MBeans. Stop relies
       // on this to call stop on the Server remotely.
       server.getContainer().addEventListener(mBeanContainer);

       try
       {
           mBeanContainer.start();
       }
       catch(Exception e)
       {
           logger.error("Failed to start MBeanContainer", e);

           throw new RuntimeException("Failed to start MBeanContainer", e);
       }
       // Setup Spring servlet dispatcher
       ServletContextHandler agentContext =
           new ServletContextHandler(ServletContextHandler.SESSIONS);

       agentContext.setContextPath("/");

       logger.info("configuring spring context location: "+
           springContextConfigLocation);

       DispatcherServlet dispatcherServlet = new DispatcherServlet()
       {
           static final long serialVersionUID = 1L;

           /**
            * Override so that TRACE is NOT allowed
            * @param req
            * @param resp
            * @throws ServletException
            * @throws IOException
            */
           protected void doTrace(HttpServletRequest req, HttpServletResponse resp)
               throws ServletException, IOException
           {
               // TRACE requests are answered with 405 instead of being passed to Spring.
               resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
           }
       };

       dispatcherServlet.setContextConfigLocation(springContextConfigLocation);

       ServletHolder servletHolder = new ServletHolder(dispatcherServlet);

       agentContext.addServlet(servletHolder, "/*");

       server.setHandler(agentContext);

       logger.info("starting jetty server...");

       try
       {
           // Redirect logging streams
           redirectLoggingStreams();

           // This starts only after the streams are redirected, so Jetty's startup output goes to
           // the new log files.
           server.start();
           
       }
       catch(Exception e)
       {
           logger.error("Failed to start jetty server", e);

           throw new RuntimeException("Failed to start jetty server", e);
       }
       

       try
       {
           // Blocks the start thread until the server is stopped, either by doStop or by a remote
           // JMX stop.
           server.join();
       }
       catch(InterruptedException e)
       {
           logger.info("Exception caught from jetty server:", e);
       }

       logger.info("echos agent is stopped");
    }

    /**
     * Redirects the logging streams to separate files for each of
     * the appropriate streams: system_out.log and system_err.log
     * We will named existing system_out.log and system_err.log first
     * and keep only the most recent 10 log files of them
     *
     * @throws IOException if an exception occurs
     */
    private void redirectLoggingStreams()
        throws IOException
    {
        // agent.dir takes precedence; the working directory is used only when it is unset.
        File installDir = new File(System.getProperty("agent.dir",
            System.getProperty("user.dir"))).getAbsoluteFile();

        File logDir = new File(installDir, "log");
        logDir.mkdirs();
        File sysoutFile = new File(logDir, "system_out.log");
        File syserrFile = new File(logDir, "system_err.log");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHmmss");

        Date time = new Date();

        // The same timestamp is used for both renames, so the out and err files from one run share
        // a suffix.
        String timestamp = sdf.format(time);
        if(sysoutFile.exists())
        {
            sysoutFile.renameTo(new File(logDir, "system_out_"+timestamp+
                ".log"));
        }

        if(syserrFile.exists())
        {
            syserrFile.renameTo(new File(logDir, "system_err_"+timestamp+
                ".log"));
        }

        File[] systemLogs = logDir.listFiles(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                if((name.startsWith("system_out_") ||
                    name.startsWith("system_err_")) &&
                   name.endsWith(".log"))
                {
                    return true;
                }

                return false;
            }
        });

        // The limit of 10 counts out and err files together, so about five earlier runs' pairs are
        // kept.
        if(systemLogs.length > 10)
        {
            // Newest first
            Arrays.sort(systemLogs, new Comparator<File>()
            {
                @Override
                public int compare(File first, File second)
                {
                    // The comparator returns the sign of the long difference rather than casting
                    // it to int, which could overflow for large time gaps.
                    long timeDiff = first.lastModified() - second.lastModified();

                    int result = 0;
                    if(timeDiff > 0)
                        result = -1;
                    else if(timeDiff < 0)
                        result = 1;

                    return result;
                }
            });

            // After the newest-first sort, index 10 onward holds the oldest files.
            for(int i=10; i<systemLogs.length; ++i)
                systemLogs[i].delete();
        }

        // The previous files were renamed above, so these streams start new, empty files.
        System.setOut(new PrintStream(new FileOutputStream(sysoutFile)));
        System.setErr(new PrintStream(new FileOutputStream(syserrFile)));
    }

    /**
     * True if the host is Windows, false otherwise
     * @return true on Windows
     */
    private static boolean isWindows()
    {
        return System.getProperty("os.name").toLowerCase().contains("win");
    }
}
