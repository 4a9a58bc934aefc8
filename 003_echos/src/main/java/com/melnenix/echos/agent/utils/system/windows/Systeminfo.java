/*
 * Runs the Windows systeminfo command and reads total and available physical memory from its
 * output. It overrides value extraction because those lines report megabytes with grouping
 * separators, so the number is taken after the colon and parsed with the default locale's
 * NumberFormat instead of Long.parseLong.
 */
package com.melnenix.echos.agent.utils.system.windows;

import com.melnenix.echos.agent.utils.system.common.OsCommand;

import java.text.NumberFormat;
import java.text.ParseException;

import org.apache.commons.lang.StringUtils;

/**
 * Fallback solution for platforms where MXBean way does not return correct values.
 */
@Deprecated
public class Systeminfo extends OsCommand {

    private static String SYSTEMINFO_CMD = "systeminfo";
    private static final String MEM_TOTAL_LINE_PREFIX = "Total Physical Memory:";
    private static final String MEM_FREE_LINE_PREFIX = "Available Physical Memory:";

	public Systeminfo() {
		super();
	}
	

	/**
	 * No KB conversion: the systeminfo value is already in MB.
	 */
	public long getMemTotal() {
		String line = findLineByPrefix(MEM_TOTAL_LINE_PREFIX);
		long memTotalInMB = extractValueFromLine(line);
		return memTotalInMB;
	}
	

	public long getMemFree() {
		String line = findLineByPrefix(MEM_FREE_LINE_PREFIX);
		long memFreeInMB = extractValueFromLine(line);
		return memFreeInMB;
	}

    
    @Override
    public String getCommand() {
        return SYSTEMINFO_CMD;
    }
	
	@Override
	public long extractValueFromLine(String line) {
			
		// example: Total Physical Memory:     32,730 MB
		final String suffix = getSuffix(line);
		// The first token after the colon is the number; the unit token is dropped.
		String[] parts = StringUtils.split(suffix);
		return parseNumber(parts[0]);
	}

	
	/**
	 * Splits on colons and keeps the second piece, so text after a further colon is dropped.
	 */
	private String getSuffix(String line) {
		String[] parts = StringUtils.split(line, ":");
		return parts[1];		
	}
	
	
	private long parseNumber(String v) {
		// The default locale sets the grouping character: under a US locale "32,730" parses to
		// 32730.
		NumberFormat format = NumberFormat.getInstance();
		Number n = null;
		try {
			n = format.parse(v);
		} catch (ParseException e) {
			throw new RuntimeException("Failed to parse '" + v + "' into number", e);

		}
		return n.longValue();
	}

}
