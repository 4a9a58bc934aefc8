/*
 * Stand-in for IBM's licence acceptance tool com.ibm.lex.lapapp.LAP, which is not available. In text
 * mode it shows the licence files of the -l folder and asks the person to accept or decline them. Only
 * the answer "1" accepts (exit code 9; the licence files and a status file are then written into
 * <-s folder>/license). "2" declines once confirmed with a second "2" ("X" goes back to the question);
 * the end of the input declines (exit code 3). With -t 5 (silent) there is nobody to answer: it declines
 * without reading its input. Nothing else accepts a licence.
 */
package com.ibm.lex.lapapp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.ibm.lex.lapapp.resource.LAPResources;

public class LAP {

    private static final int LICENSE_UNAVAILABLE = 1;
    private static final int LICENSE_DECLINED = 3;
    private static final int LICENSE_ACCEPTED = 9;
    private static final int TEXT_WIDTH = 80;
    private static final int TEXT_HEIGHT = 24;

    private static int ExitCode = LICENSE_DECLINED;

    private final LicenseAcceptanceProcess process;
    private File licenseDir;
    private File statusDir;
    private boolean silent;

    public LAP(String[] args) {
        for (int i = 0; i < args.length; i++) {
            if ("-l".equals(args[i]) && i + 1 < args.length) {
                licenseDir = new File(args[++i]);
            } else if ("-s".equals(args[i]) && i + 1 < args.length) {
                statusDir = new File(args[++i]);
            } else if ("-t".equals(args[i]) && i + 1 < args.length) {
                silent = "5".equals(args[++i]);
            }
        }
        process = new LicenseAcceptanceProcess(new LAPResources(Locale.getDefault()));
        if (licenseDir == null || getLicenseFiles().length == 0) {
            System.err.println("No license files in [" + licenseDir + "].");
            ExitCode = LICENSE_UNAVAILABLE;
        } else if (silent) {
            // nobody can answer in silent mode, so the licence is not accepted
            System.out.println(process.getLAPResources().getText("silentmsg"));
            ExitCode = LICENSE_DECLINED;
        } else {
            ExitCode = displayLA();
            if (ExitCode == LICENSE_ACCEPTED) {
                writeStatus();
            }
        }
    }

    public LicenseAcceptanceProcess getLicenseAcceptanceProcess() {
        return process;
    }

    /**
     * Shows the licence and asks for the answer until it is given.
     * 
     * @return the exit code: 9 accepted, 3 declined
     */
    protected int displayLA() {
        List<String> text = new ArrayList<String>();
        try {
            for (File file : getLicenseFiles()) {
                text.addAll(Files.readAllLines(file.toPath(), Charset.forName("UTF-8")));
                text.add("");
            }
        } catch (IOException e) {
            System.err.println("Cannot read the license: " + e.getMessage());
            return LICENSE_UNAVAILABLE;
        }
        for (String line : breakText(TEXT_WIDTH, TEXT_HEIGHT, text.toArray(new String[text.size()]), Locale.getDefault())) {
            System.out.println(line);
        }
        LAPResources resources = process.getLAPResources();
        String typedAhead = "";
        while (true) {
            System.out.println(getCLIMessage());
            System.out.println(resources.getText("cliaccmsg"));
            String answer = typedAhead.length() > 0 ? typedAhead : readAnswer();
            typedAhead = "";
            if (answer == null) {
                return LICENSE_DECLINED;
            } else if ("1".equals(answer)) {
                return LICENSE_ACCEPTED;
            } else if ("2".equals(answer)) {
                // the confirmation is one character, 2 or X; what follows it answers the next question
                String confirmation;
                do {
                    System.out.println(resources.getText("clicfmmsg"));
                    confirmation = readAnswer();
                    if (confirmation == null || confirmation.startsWith("2")) {
                        return LICENSE_DECLINED;
                    }
                } while (!confirmation.toUpperCase().startsWith("X"));
                typedAhead = confirmation.substring(1).trim();
            }
        }
    }

    /**
     * Breaks each line of the text at spaces into lines of at most width characters.
     */
    public String[] breakText(int width, int height, String[] text, Locale locale) {
        List<String> lines = new ArrayList<String>();
        for (String line : text) {
            while (line.length() > width) {
                int end = line.lastIndexOf(' ', width);
                if (end <= 0) {
                    end = width;
                }
                lines.add(line.substring(0, end));
                line = line.substring(end).trim();
            }
            lines.add(line);
        }
        return lines.toArray(new String[lines.size()]);
    }

    private String getCLIMessage() {
        LAPResources resources = process.getLAPResources();
        return resources.getText("climsg1") + " " + resources.getText("climsg2") + " " + resources.getText("clicontmsg");
    }

    /**
     * Reads one answer, up to the end of its line, from the current standard input (EchOSLapRunner
     * replaces it). An input that passes on answers one by one may end each with two ends of
     * stream; a third one in a row is the end of the input.
     * 
     * @return the answer, or null at the end of the input
     */
    private String readAnswer() {
        InputStream in = System.in;
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        int endsOfStream = 0;
        try {
            while (true) {
                int b = in.read();
                if (b == '\n' || (b == -1 && answer.size() > 0)) {
                    return answer.toString().trim();
                } else if (b == -1) {
                    if (++endsOfStream == 3) {
                        return null;
                    }
                } else {
                    answer.write(b);
                }
            }
        } catch (IOException e) {
            return null;
        }
    }

    private File[] getLicenseFiles() {
        File[] files = licenseDir.listFiles(new FileFilter() {
            public boolean accept(File f) {
                return f.isFile();
            }
        });
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    /**
     * Records the acceptance: the licence files and status.dat in the status folder's license folder.
     */
    private void writeStatus() {
        File dir = new File(statusDir, "license");
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create [" + dir + "]");
            }
            for (File file : getLicenseFiles()) {
                Files.copy(file.toPath(), new File(dir, file.getName()).toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            OutputStream out = new FileOutputStream(new File(dir, "status.dat"));
            try {
                PrintStream status = new PrintStream(out, true, "UTF-8");
                status.println("Status=" + LICENSE_ACCEPTED);
                status.println("Date=" + new Date());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            System.err.println("Cannot record the license acceptance: " + e.getMessage());
            ExitCode = LICENSE_UNAVAILABLE;
        }
    }

    public static void main(String[] args) {
        new LAP(args);
        System.exit(ExitCode);
    }
}
