/*
 * Runs an external command and keeps its output lines so subclasses can look up a value by line
 * prefix. run must be called before findLineByPrefix or findValue, since lines stays null until
 * then. A nonzero exit code throws and leaves any earlier lines in place.
 */
package com.melnenix.echos.agent.utils.system.common;

import com.melnenix.echos.agent.utils.process.ExecAndCollect;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class OsCommand {

	private List<String> lines;
	
	protected OsCommand() {
		
	}
	
	public void run() {
		
		// =====================================================================
		// Run the command
		// =====================================================================
	
		final String cmd = getCommand();
		final ExecAndCollect exec = new ExecAndCollect(cmd);
		exec.run();
	
		if (exec.getExitCode() != 0) {
			throw new RuntimeException("Failed to execute command: "
					+ cmd
					+ ", process exit code: "
					+ exec.getExitCode());
		}
        
        lines = exec.getOutLines();
	}
    
    public abstract String getCommand();

	
	/**
	 * Takes the second whitespace-separated token, so the unit after the number is ignored.
	 */
	public long extractValueFromLine(String line) {
		
		// example: MemTotal:       16427688 kB
		String[] parts = StringUtils.split(line);
		long n = Long.parseLong(parts[1]);		
		return n;	
	}
	
	public List<String> getLines() {
		return lines;
	}
	
	/**
	 * Truncating division: 16427688 KB becomes 16042 MB.
	 */
	public long convertKBIntoMB(long vInKB) {
		return vInKB / 1024;
	}
	
	/**
	 * Returns the first line starting with prefix, or null when none matches.
	 */
	public String findLineByPrefix(String prefix) {
		
		String match = null;
		
		 for (String line : lines) {
			 if (line.startsWith(prefix)) {
				 match = line;
				 break;
			 }
        }
		
		return match;
	}
	
	protected long findValue(String linePrefix) {
		String line = findLineByPrefix(linePrefix);
		return extractValueFromLine(line);
	}
    
}
