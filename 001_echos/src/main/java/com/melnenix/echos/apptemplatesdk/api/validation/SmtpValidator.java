/*
 * Checks that an SMTP server answers a short conversation of greeting, NOOP and QUIT. The
 * inherited validate checks the host, port and timeout and then calls doValidate, which passes the
 * stored values to testSmtpConnectivity. That method runs the exchange over a new socket for each
 * of four command spellings and stops at the first pass that completes. Whatever it throws becomes
 * an error message in the base class. main runs the same check from the command line.
 */
package com.melnenix.echos.apptemplatesdk.api.validation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Test connectivity with a SMTP server.
 */
public class SmtpValidator extends ServerServiceValidator {

    public SmtpValidator() {
        super();

        // The port starts at 25, so validate can pass with only a host set; a port property or
        // setPort replaces it.
        setPort(Integer.toString(DEFAULT_SMTP_PORT));
    }

    static private final int DEFAULT_SMTP_PORT = 25;

    @Override
    protected void doValidate() throws Exception {
        // getPort and getTimeout parse the stored strings; validate has already checked both
        // before this call.
        testSmtpConnectivity(getHost(), getPort(), getTimeout());
    
    }

    private static void testSmtpConnectivity(String host, int port, int timeout) throws Exception {

        Socket smtpSocket = null;
        BufferedReader fromServerStream = null;
        PrintStream toServerStream = null;
        // Cleared once QUIT has been sent in the conversation, so the outer finally block does not
        // send its own QUIT.
        boolean sendFinalQuit = true;

        // Set only by a 221 reply; the break after a successful pass ends the loop once it is
        // true.
        boolean isDone = false;
        // Placed between host and port in the error messages built below.
        String colon = "&#58;";

        try {
    	   // Particular SMTP servers do not like the NOOP command when used
    	   // with the trailing space character.  This makes sure we support
    	   // all options.
    	   String[][] combinations = { { "NOOP", "QUIT" },
    			   						{ "NOOP ", "QUIT "},
    			   						{ "NOOP ", "QUIT"},
    			   						{ "NOOP", "QUIT "}
    	   };
    	   
    	   // Each pass opens its own socket. A pass that fails moves on to the next spelling, and
    	   // only the last pass's failure propagates.
    	   for (int i = 0; i < combinations.length; ++i) {
    		   
    		   smtpSocket = new Socket();
    		   // Read timeout in milliseconds for each readLine below. A timeout is caught by the
    		   // inner catch like any other failure, so it reaches the SocketTimeoutException
    		   // handler only on the last pass.
    		   smtpSocket.setSoTimeout(timeout);
    		   // connect sits outside the inner try, so a refused connection goes straight to the
    		   // ConnectException handler without trying the other spellings.
    		   smtpSocket.connect(new InetSocketAddress(host, port));
    		   fromServerStream = new BufferedReader(new InputStreamReader(smtpSocket.getInputStream()));
    		   toServerStream = new PrintStream(smtpSocket.getOutputStream());

    		   String fromServer = null;
    		   int step = 0;
    		   String[] combination = combinations[i];
    		   
    		   System.out.println("Trying: \"" + combination[0] + "\" / \"" + combination[1] + "\"");
        
    		   try {

    		       while (!isDone && (fromServer = fromServerStream.readLine()) != null) {

    		           fromServer = fromServer.trim();

    		           // A line whose fourth character is '-', such as "250-SIZE", is a
    		           // continuation line. Skipping it means step counts only final reply lines.
    		           if (fromServer.length() > 3 && fromServer.charAt(3) == '-') {
    		               continue;  // continuation line of a multi-line reply
    		           }

    		           // step tracks which reply is expected. For example, "220 ready" sends NOOP,
    		           // "250 OK" sends QUIT and "221 bye" ends the exchange; any other code
    		           // throws.
    		           switch( step ) {

    		           case 0:
    		               if (fromServer.startsWith("220")) {
    		                   sendCommand(toServerStream, combination[0]);
    		               } else {
    		                   logAndThrow("CONNECT", "Could not connect.  Received ["
    		                           + fromServer + "]");
    		               }
    		               break;

    		           case 1:
    		               if (fromServer.startsWith("250")) {
    		                   sendCommand(toServerStream, combination[1]);
    		                   sendFinalQuit = false;
    		               } else {
    		                   logAndThrow(combination[0], "Could not issue NOOP.  Received ["
    		                           + fromServer  + "]");
    		               }
    		               break;

    		           case 2:
    		               if (fromServer.startsWith("221")) {
    		                   isDone = true;  // we're happy.
    		               } else {
    		                   logAndThrow(combination[1], "Unrecognized response to QUIT.  Received ["
    		                           + fromServer + "]");
    		               }
    		               break;

    		           default:
    		               throw new Exception("SMTP conversation is too long.");

    		           }
    		           step++;
    		       }

    		       // Reached when readLine returns null before a 221 reply, that is, when the
    		       // server closed the connection early.
    		       if (!isDone) {
    		           // The server closed the connection before the conversation completed.
    		           throw new Exception("Unknown error while connecting to SMTP server.  "
    		                   + "Is a valid SMTP server listening at [" + host + colon + port + "]?");
    		       }
    		   } catch (Exception e) {
    		       // see if we should try to next sequence combination
    		       if (i+1 < combinations.length) {
    		           continue;
    		       } else {
    		           throw e;
    		       }
    		   } finally {
    		       // Closes this pass's socket before the next pass opens another; it also runs
    		       // when the catch continues the loop.
    		       if (null != smtpSocket) {
    		           // close the socket
    		           try {
    		               smtpSocket.close();
    		           } catch (Exception e) {
    		               e.printStackTrace();
    		           }

    		       }
    		   }
    		   // Reached only after a pass succeeds, and ends the loop.
    		   break;
    	   }
        } catch (SocketTimeoutException ste) {
            throw new Exception("Timed out after [" + timeout + "]ms reading from ["
                    + host + colon + port + "].", ste);

        } catch (ConnectException ce) {
            throw new Exception("Could not connect to SMTP server at ["
                    + host + colon + port + "].", ce);

        } finally {

            if (null != toServerStream) {
                // True when the failure came before QUIT was sent. Both spellings of QUIT are sent
                // because the server may accept only one of them.
                if (sendFinalQuit) {
                    try {
                        sendCommand(toServerStream, "QUIT");
                        sendCommand(toServerStream, "QUIT ");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // These are the last pass's streams and socket; the sockets of earlier passes were
                // closed in the inner finally.
                toServerStream.close();
            }

            if (null != fromServerStream) {
                try {
                    fromServerStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (null != smtpSocket) {
                try {
                    smtpSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * SMTP commands end with CR LF. The flush pushes each command out at once so that the server's
     * reply can be read.
     */
    private static void sendCommand(PrintStream toSMTPStream, String command) {
        toSMTPStream.print(command);
        toSMTPStream.print('\r');
        toSMTPStream.print('\n');
        toSMTPStream.flush();
    }

    /**
     * Prints the command and message to stderr, then throws them as one combined message.
     */
    private static void logAndThrow(String cmd, String message ) throws Exception {
        String toThrow = new StringBuilder()
            .append( "SMTP Command: \"" ).append( cmd )
            .append("\"  Message: ").append( message )
            .toString();
        System.err.println( toThrow );
        throw new Exception( toThrow );
    }

    /**
     * The arguments are the host, an optional port and an optional timeout in milliseconds;
     * missing ones default to 25 and 30000. Success prints a line and failure throws.
     */
    public static void main(String[] args) throws Exception {

        String host = null;
        int port = DEFAULT_SMTP_PORT;
        int timeout = DEFAULT_READ_TIMEOUT;

        if (args.length >= 1) {
            host = args[0];
        }
        if (args.length >= 2) {
            port = Integer.valueOf(args[1]);
        }
        if (args.length == 3) {
            timeout = Integer.valueOf(args[2]);
        }
        if (args.length > 3) {
            throw new Exception(SmtpValidator.class.getSimpleName()
                    + " takes 1 or 2 arguments.  " + "arg1=hostname/arg2=port/arg3=timeout (milliseconds)  Default port is "
                    + DEFAULT_SMTP_PORT + ". Default timeout is " + DEFAULT_READ_TIMEOUT + "ms.");
        }

        testSmtpConnectivity(host, port, timeout);
        System.out.println("Successfully issued NOOP to server at " + host + ":" + port);
    }
}
