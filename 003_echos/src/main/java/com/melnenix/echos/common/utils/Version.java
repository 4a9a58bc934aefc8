package com.melnenix.echos.common.utils;

/**
 * Represents a version number and compares it to other versions.
<br><br>
 * A version string is split on underscores. The first segment is the dot separated version
 * (version.release.mod.fixpack.ifix, up to five numbers, a trailing "-SNAPSHOT" is ignored).
 * The remaining segments are, depending on their count: build; ifix and build; or fixpack, ifix and build.
 * Non-digit characters in those remaining segments are ignored, and "dev_build" counts as 0.
<br><br>
 * Examples of accepted version strings are as follows:
<br><br>
 * <code>
 * 	11.6.0.500 <br>
	11.6.0.0-SNAPSHOT <br>
	11.6.1-SNAPSHOT <br>
	11.5_1500 <br>
	11.5_1_1500 <br>
	11.5_dev_build <br>
	250.1500 <br>
 * </code>
<br><br>
 * Examples of comparisons made:
<br><br>
 * <code>
 * 	11.5 is lower than 11.6 <br>
	ifix 1 is greater than ifix 0 so 11.5_1_1500 is higher than 11.5_1500 <br>
	build 50 is higher than build 31 so 11.5_50 is higher than 11.5_31 <br>
 * </code>
 */
public class Version implements Comparable<Version> {
	/**
	 * Parts absent from the string stay 0, so "11.5" and "11.5.0.0.0" compare equal.
	 */
	private int version = 0;
	private int release = 0;
	private int mod = 0;
	private int fixpack = 0;
	private int ifix = 0;
	private int build = 0;

	/**
	 * Copy constructor
	 * @param v version to copy from
	 */
	public Version(final Version v) {
		version = v.version;
		release = v.release;
		mod = v.mod;
		fixpack = v.fixpack;
		ifix = v.ifix;
		build = v.build;
	}

	/**
	 * Constructor (does not throw exception on invalid format)
	 * @param vstring version string to parse
	 */
	public Version(final String vstring) {
		parse(vstring, false);
	}

	/**
	 * Constructor (does not throw exception on invalid format)
	 * @param vstring version string to parse
	 * @param build build string to parse
	 */
	public Version(final String vstring, final String build) {
		// Set before parsing so that a build segment in vstring, when present, replaces this
		// value.
		this.build = getBuild(build);
		parse(vstring, false);
	}

	/**
	 * Constructor
	 * @param vstring version string to parse
	 * @param checkFormatErrors if format is not valid: if true, throws exception, if false, does not throw exception
	 */
	public Version(final String vstring, final boolean checkFormatErrors) {
		parse(vstring, checkFormatErrors);
	}

	/**
	 * Constructor
	 * @param vstring version string to parse
	 * @param build build string to parse
	 * @param checkFormatErrors if format is not valid: if true, throws exception, if false, does not throw exception
	 */
	public Version(final String vstring, final String build, final boolean checkFormatErrors) {
		this.build = getBuild(build);
		parse(vstring, checkFormatErrors);
	}

	/**
	 * Parse a build string into its number. Null, empty and 'dev build' strings give 0.
	 * @param buildStr build string
	 * @return int build
	 */
	private int getBuild(final String buildStr) {
		// Any other text goes to Integer.parseInt, which throws NumberFormatException whatever
		// checkFormatErrors says.
		if (buildStr == null || buildStr.length() == 0 || "dev_build".equals(buildStr) || "dev build".equals(buildStr))
			return 0;
		else
			return Integer.parseInt(buildStr);
	}

	/**
	 * Parse the full version string: the underscore separated segments after the first give the build and
	 * optionally the fixpack and ifix, the first segment is parsed as the version.
	 * @param vstring version string
	 * @param checkFormatErrors
	 */
	private void parse(String vstring, final boolean checkFormatErrors) {
		if (vstring == null)
			return;
		// Replaced before splitting on underscores, otherwise "11.5_dev_build" would yield
		// segments "dev" and "build"; it becomes "11.5_0", build 0.
		vstring = vstring.replace("dev_build", "0");

		String[] segs = vstring.split("_");
		// -------------------------------------------------------------------------------------------------------------------------
		// Strip any non-digit characters from the segments after the first.
		// -------------------------------------------------------------------------------------------------------------------------
		if (segs.length > 1) {
			for (int i = 1; i < segs.length; i++) {
				// For example "b1500" becomes "1500". A segment with no digits becomes empty,
				// which gives build 0 but throws when parsed as fixpack or ifix.
				segs[i] = segs[i].replaceAll("[^0-9]", "");
			}
		}

		// -------------------------------------------------------------------------------------------------------------------------
		// segs looks like 11.6.0_1
		// -------------------------------------------------------------------------------------------------------------------------
		if (segs.length == 2) {
			build = getBuild(segs[1]);
		}
		// -------------------------------------------------------------------------------------------------------------------------
		// segs looks like 11.6.0_1_2
		// -------------------------------------------------------------------------------------------------------------------------
		if (segs.length == 3) {
			ifix = Integer.parseInt(segs[1]);
			build = getBuild(segs[2]);
		}
		// -------------------------------------------------------------------------------------------------------------------------
		// segs looks like 11.6.0_1_2_3
		// -------------------------------------------------------------------------------------------------------------------------
		if (segs.length == 4) {
			// parseVersion runs after this, so a fourth or fifth dotted number overrides fixpack
			// and ifix set here. With five or more segments, only segs[0] is read.
			fixpack = Integer.parseInt(segs[1]);
			ifix = Integer.parseInt(segs[2]);
			build = getBuild(segs[3]);
		}

		// -------------------------------------------------------------------------------------------------------------------------
		// now we are just dealing with segs[0] which should be a version
		// -------------------------------------------------------------------------------------------------------------------------
		parseVersion(segs[0], checkFormatErrors);
	}

	/**
	 * Parse the version portion of the string into version, release, mod, fixpack and ifix. This is just looking for a string delimited by (.period)
	 * @param vstring version string
	 * @param checkFormatErrors if true, throws exception unless there are exactly five parts
	 */
	private void parseVersion(final String vstring, final boolean checkFormatErrors) {
		if (vstring == null)
			return;
		String temp = vstring;
		temp = temp.toLowerCase();
		// The string is lower-cased first, so "SNAPSHOT" matches; the 9 characters removed are
		// "-snapshot", so "11.6.1-SNAPSHOT" becomes "11.6.1".
		if (temp.endsWith("snapshot"))
			temp = temp.substring(0, temp.length() - 9);
		if (temp.endsWith("-"))
			temp = temp.substring(0, temp.length() - 2);

		String[] segs = temp.split("\\.");

		if (checkFormatErrors && segs.length != 5) {
			throw new IllegalArgumentException(vstring + " is an illegal version string");
		}

		// Numbers keep their position, so "250.1500" gives version 250 and release 1500.
		version = Integer.parseInt(segs[0]);
		if (segs.length > 1) {
			release = Integer.parseInt(segs[1]);
		}
		if (segs.length > 2) {
			mod = Integer.parseInt(segs[2]);
		}
		if (segs.length > 3) {
			fixpack = Integer.parseInt(segs[3]);
		}
		if (segs.length > 4) {
			ifix = Integer.parseInt(segs[4]);
		}
	}

	@Override
	public String toString() {
		// Always five dotted numbers and a build: "11.5_1500" prints as "11.5.0.0.0_1500", which
		// parses back to the same values.
		return version + "." + release + "." + mod + "." + fixpack + "." + ifix + "_" + build;
	}

	/**
	 * Returns a version string NOT including the buildID
	 * @return version string without the build
	 */
	public String getVersionNoBuild() {
		return version + "." + release + "." + mod + "." + fixpack + "." + ifix;
	}

	@Override
	public int compareTo(final Version v) {
		return compareTo(v, true);
	}

	/**
	 * Returns only -1, 0 or 1, which lessThan and greaterThan test for exactly. Without the build,
	 * "11.5_50" and "11.5_31" compare 0.
	 */
	public int compareTo(final Version v, final boolean useBuild) {
		if (version > v.version)
			return 1;
		if (version < v.version)
			return -1;
		if (release > v.release)
			return 1;
		if (release < v.release)
			return -1;
		if (mod > v.mod)
			return 1;
		if (mod < v.mod)
			return -1;
		if (fixpack > v.fixpack)
			return 1;
		if (fixpack < v.fixpack)
			return -1;
		if (ifix > v.ifix)
			return 1;
		if (ifix < v.ifix)
			return -1;
		if (useBuild && build > v.build)
			return 1;
		if (useBuild && build < v.build)
			return -1;
		return 0;
	}

	/**
	 * Ignores the build, unlike compareTo(Version): "11.5_50" equals "11.5_31" yet compares 1.
	 * This overloads Object.equals rather than overriding it, so collections still use identity.
	 */
	public boolean equals(final Version v) {
		return equals(v, false);
	}

	public boolean equals(final Version v, final boolean useBuild) {
		boolean buildCompare = useBuild ? build == v.build : true;
		return version == v.version && release == v.release && mod == v.mod && fixpack == v.fixpack && ifix == v.ifix && buildCompare;
	}

	public boolean lessThan(final Version v) {
		return compareTo(v) == -1;
	}

	public boolean lessThan(final Version v, final boolean useBuild) {
		return compareTo(v, useBuild) == -1;
	}

	public boolean greaterThan(final Version v) {
		return compareTo(v) == 1;
	}

	public boolean greaterThan(final Version v, final boolean useBuild) {
		return compareTo(v, useBuild) == 1;
	}

}
