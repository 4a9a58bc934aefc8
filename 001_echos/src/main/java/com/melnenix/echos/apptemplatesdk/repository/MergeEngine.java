/*
 * Builds one full image for an application template by merging a selected hotpatch or fixpack
 * image with the chain of prerequisite images it needs, and reports the outcome as a Callable
 * result. The constructor asks the repository for every template with the given name and allowed
 * versions, and sorts them once. call then walks that sorted array through
 * getToBeMergedImageFiles, which collects the selected image, any intermediate packages and
 * finally a base or full package whose version falls inside the prereq range. The collected files
 * go to PatchMergerPostprocessor, with the last one as the base and the rest as patches, oldest
 * first, and the output is written into the repository's packages root.
 */
package com.melnenix.echos.apptemplatesdk.repository;

import com.melnenix.echos.apptemplatesdk.api.template.data.application.ApplicationTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.MaintenanceInfoTemplate;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

/**
 * Merge engine to support hotpatch and fixpack
 */
public class MergeEngine implements Callable<String[]> {
	final String className = this.getClass().getSimpleName();
	private String applicationTemplateName = null;
	private List<String> allowedApplicationTemplateVersions = null;
	private ApplicationTemplate selectedAT = null;
	private File selectedImageFile = null;
	private FileBasedTemplateRepository tR = null;
	/**
	 * Filled once in the constructor and read by call and by every recursive step of
	 * getToBeMergedImageFiles. An empty array makes call skip merging and report success.
	 */
	private ApplicationTemplate[] sortedMatchingATs = null;
	/**
	 * Stays the empty string unless the merge throws, so a successful call returns "" in the third
	 * slot.
	 */
	private String errorMessage = "";

	private static final Logger LOG = Logger.getLogger(MergeEngine.class);

	/**
	 * 
	 * @param applicationTemplateName
	 *            : required - e.g.,
	 *            <li>Application Template with name=VRM with version=2.5
	 *            <li>Application Template with name=VRM with version=2.6
	 * @param selectedAT
	 *            : required
	 * @param selectedImageFile
	 *            : required - latest update image/package chosen for merging
	 * @param allowedApplicationTemplateVersions
	 *            : versions used to narrow the search for all matching
	 *            products
	 * @param tR
	 *            : required - Template Repository Impl.
	 */
	public MergeEngine(final String applicationTemplateName,
			final ApplicationTemplate selectedAT,
			final File selectedImageFile,
			List<String> allowedApplicationTemplateVersions,
			FileBasedTemplateRepository tR) {

		// selectedImageFile must be non-null here, because its path is logged before any field is
		// set.
		LOG.info("Initializing MergeEngine for product with application template name ["
				+ applicationTemplateName
				+ "] and "
				+ "latest selected image file ["
				+ selectedImageFile.getAbsolutePath() + "]");
		this.applicationTemplateName = applicationTemplateName;
		this.selectedAT = selectedAT;
		this.selectedImageFile = selectedImageFile;
		this.allowedApplicationTemplateVersions = allowedApplicationTemplateVersions;
		this.tR = tR;
		// The repository query and sort run at construction time, so templates added afterwards
		// are not seen by call.
		this.sortedMatchingATs = getSortedMatchingTemplates();
	}

	/**
	 * Merges the selected image with its prerequisite images into a new full
	 * image.
	 * 
	 * @return String[3]: [0] = applicationTemplateName, [1] = return code, [2]
	 *         = error msg
	 */
	public String[] call() throws Exception {
		// 0 means success and -1 means the merger threw. The value is returned as text in slot
		// [1].
		int returnCode = 0; // success
		ArrayList<File> toBeMergedImageFiles = new ArrayList<File>();

		if (this.sortedMatchingATs != null && this.sortedMatchingATs.length > 0) {
			// The selected image goes first, so after the search the list runs from the newest
			// image at index 0 to the base or full image at the last index.
			toBeMergedImageFiles.add(selectedImageFile);
			// This call throws a RuntimeException when no base or full package is found. It sits
			// outside the try below, so that failure propagates out of call instead of becoming
			// return code -1.
			toBeMergedImageFiles = getToBeMergedImageFiles(selectedAT,
					toBeMergedImageFiles);

			// Merging needs the selected image plus at least one prerequisite image that can act
			// as the base.
			if (toBeMergedImageFiles.size() > 1) {
				File baseFile = toBeMergedImageFiles.get(toBeMergedImageFiles
						.size() - 1);
				Vector<File> patchFilesVector = new Vector<File>();

				File repositoryDir = tR.getPackagesRootDir();
				// For example, with name VRM, templateVersion "2.6_HP1" splits into ["2.6", "HP1"]
				// and yields VRM_2.6_HP1.zip, while "2.6" with no underscore yields
				// VRM_2.6_FULL.zip. The limit of 2 keeps any further underscores inside the
				// suffix.
				String[] newestMIT_TemplateVersion_build = this.selectedAT
						.getTemplateVersion()
						.split("_", 2);
				String versionSuffix = "FULL";
				if (newestMIT_TemplateVersion_build.length > 1) {
					versionSuffix = newestMIT_TemplateVersion_build[1];
				}
				String finalMergedFileName = this.applicationTemplateName
						+ "_" + newestMIT_TemplateVersion_build[0] + "_"
						+ versionSuffix + ".zip";
				File outputFile = new File(repositoryDir, finalMergedFileName);

				LOG.info("Attempt to merge following list of files starting with the base/full image ["
						+ baseFile.getName()
						+ "] to form a new full image ["
						+ outputFile.getName()
						+ "] in repository "
						+ repositoryDir.getAbsolutePath());

				// skip the base file (last element) and add the patch files
				// from the oldest to the latest (first element)
				for (int i = toBeMergedImageFiles.size() - 2; i >= 0; i--) {
					// For a list [hotpatch, fixpack, base], i starts at 1, so the vector becomes
					// [fixpack, hotpatch].
					LOG.info("\t[" + toBeMergedImageFiles.get(i).getName()
							+ "]");
					patchFilesVector.add(toBeMergedImageFiles.get(i));
				}
				File[] patchFilesList = patchFilesVector
						.toArray(new File[patchFilesVector.size()]);

				try {
					// merge them all into a full image; the postprocessor
					// fixes up application-template.xml so packageType,
					// prereqMinVersion and prereqMaxVersion are set
					// correctly
					PatchMergerPostprocessor patchMerger = new PatchMergerPostprocessor(
							baseFile, patchFilesList, outputFile);
					patchMerger.run();
				} catch (IllegalStateException e) {
					// Both catch blocks record the message and set the code to -1, so merge
					// failures are reported through the returned array rather than thrown.
					returnCode = -1;
					errorMessage = e.getMessage();
					LOG.error(e.getMessage(), e);
				} catch (RuntimeException e) {
					returnCode = -1;
					errorMessage = e.getMessage();
					LOG.error(e.getMessage(), e);
				}
			}
		}
		// Result layout: template name, return code as text, error message.
		return new String[] { applicationTemplateName,
				String.valueOf(returnCode), errorMessage };
	}
	/**
	 * Appends prerequisite package files for selectedApplicationTemplate to toBeMergedImageFiles
	 * and returns that same list. It scans sortedMatchingATs in sorted order and considers only
	 * templates whose version before any "_" lies between the selected template's prereqMinVersion
	 * and prereqMaxVersion after convertVersionToInt. The first match with no maintenance info (a
	 * base) or with type FULL is added and ends the search. If the selected template is
	 * HOTPATCH_MERGE, other matches are added too, and a FIXPACK_MERGE match restarts the search
	 * from that fixpack. If the selected template is a fixpack, non-full matches are skipped. If
	 * no base or full package is found, the list is cleared and a RuntimeException is thrown.
	 */
	private ArrayList<File> getToBeMergedImageFiles(
			ApplicationTemplate selectedApplicationTemplate,
			ArrayList<File> toBeMergedImageFiles) {

		boolean isBaseOrFullFound = false;
		MaintenanceInfoTemplate selectedAT_mainInfo = selectedApplicationTemplate
				.getMaintenanceInfoTemplates();
		// Type.valueOf throws IllegalArgumentException for an unknown package type string. The
		// selected template is expected to carry maintenance info here.
		ApplicationTemplate.Type selectedAT_packageType = ApplicationTemplate.Type
				.valueOf(selectedAT_mainInfo.getPackageType());
		// For example, prereqMinVersion "2.5" and prereqMaxVersion "2.5.9" give 2050000 and
		// 2050900, so matching versions from 2.5 through 2.5.9 are accepted.
		int selectedAT_prereqMinVersion_int = convertVersionToInt(selectedAT_mainInfo
				.getPrereqMinVersion());
		int selectedAT_prereqMaxVersion_int = convertVersionToInt(selectedAT_mainInfo
				.getPrereqMaxVersion());

		MaintenanceInfoTemplate matchingATMainInfo = null;
		ApplicationTemplate.Type matchingAT_packageType = null;
		String[] matchingAT_templateVersion = null;

		LOG.info("For selected product [" + selectedApplicationTemplate.getName() +"] "+
				"packageType [" + selectedAT_packageType+"] "+
				"templateVersion [" + selectedApplicationTemplate.getTemplateVersion() + "] "+
				"prereqMinVersion ["
						+ selectedAT_mainInfo.getPrereqMinVersion() + "] "+
				"prereqMaxVersion ["
						+ selectedAT_mainInfo.getPrereqMaxVersion()+"]");
		for (ApplicationTemplate matchingAT : this.sortedMatchingATs) {
			LOG.debug("Current matching application template version ["
					+ matchingAT.getTemplateVersion() + "]");
			// Only the part before the first "_" is compared, so "2.5_HP2" is compared as 2.5.
			matchingAT_templateVersion = matchingAT.getTemplateVersion().split(
					"_");
			int matchingAT_templateVersion_int = convertVersionToInt(matchingAT_templateVersion[0]);
			if (matchingAT_templateVersion_int >= selectedAT_prereqMinVersion_int
					&& matchingAT_templateVersion_int <= selectedAT_prereqMaxVersion_int) {
				LOG.debug(selectedAT_mainInfo.getPrereqMinVersion() + " <= "
						+ matchingAT_templateVersion[0] + " <= "
						+ selectedAT_mainInfo.getPrereqMaxVersion() + " [YES]");

				matchingATMainInfo = matchingAT.getMaintenanceInfoTemplates();

				// check if it is a base/full product
				// Base product
				if (matchingATMainInfo == null) {
					LOG.info("[" + matchingAT.getName()
							+ "] base image with application template version \""
							+ matchingAT.getTemplateVersion() + "\" is found!");
					toBeMergedImageFiles.add(tR.getTemplatePackage(
							matchingAT.getTemplateKey())
							.getTemplatePackageFile());
					isBaseOrFullFound = true;
					break;
				}

				// Full product
				matchingAT_packageType = ApplicationTemplate.Type
						.valueOf(matchingATMainInfo.getPackageType());
				LOG.debug("Current selected [" + selectedAT.getName() +"] "+
						"application template package type ["
						+ selectedAT_packageType+"]");
				LOG.debug("Current matching [" + matchingAT.getName() +"] "+
						"application template package type ["
						+ matchingAT_packageType + "]");
				// A matching FULL package can serve directly as the merge base.
				if (matchingAT_packageType == ApplicationTemplate.Type.FULL) {
					LOG.info("[" + matchingAT.getName()
							+ "] full image with application template version \""
							+ matchingAT.getTemplateVersion() + "\" is found!");
					toBeMergedImageFiles.add(tR.getTemplatePackage(
							matchingAT.getTemplateKey())
							.getTemplatePackageFile());
					isBaseOrFullFound = true;
					break;
				} else if (selectedAT_packageType == ApplicationTemplate.Type.HOTPATCH_MERGE) {
					// Continue looking ONLY if selected AT is a hotpatch
					toBeMergedImageFiles.add(tR.getTemplatePackage(
							matchingAT.getTemplateKey())
							.getTemplatePackageFile());
					if (matchingAT_packageType == ApplicationTemplate.Type.FULL) {
						LOG.info("Full image with application template version \""
								+ matchingAT.getTemplateVersion()
								+ "\" is found!");
						isBaseOrFullFound = true;
						break;
					} else if (matchingAT_packageType == ApplicationTemplate.Type.FIXPACK_MERGE) {
						LOG.info("Fixpack with application template version \""
								+ matchingAT.getTemplateVersion()
								+ "\" is found!");
						// The recursion restarts the scan with the fixpack's own prereq range and
						// appends to the same list. Its result is returned as is, so this loop
						// does not continue.
						return getToBeMergedImageFiles(matchingAT,
								toBeMergedImageFiles);
					}
				} else if (selectedAT_packageType == ApplicationTemplate.Type.FIXPACK_MERGE) {

				}
			} else {
				LOG.debug(selectedAT_mainInfo.getPrereqMinVersion() + " <= "
						+ matchingAT_templateVersion[0] + " <= "
						+ selectedAT_mainInfo.getPrereqMaxVersion() + " [NO]");
				// Don't do anything if there is no match in AT prereq min/max
				// versions
			}
		}
		// Clearing before throwing leaves the caller's list empty.
		if (isBaseOrFullFound == false) {
			toBeMergedImageFiles.clear();
			throw new RuntimeException("No base package found for application template ["
					+ selectedAT.getName()
					+ "] version "
					+ "["
					+ selectedApplicationTemplate.getTemplateVersion()
					+ "].  Cannot upgrade.");
		}
		return toBeMergedImageFiles;
	}
	
	private ApplicationTemplate[] getSortedMatchingTemplates() {
		List<ApplicationTemplate> allMatchingTemplateList = this.tR
				.getApplicationTemplates(applicationTemplateName,
						allowedApplicationTemplateVersions);
		// The array has exactly the list's size, so toArray fills and returns this same array, and
		// the sort below orders allMatchingTemplates in place.
		ApplicationTemplate[] allMatchingTemplates = new ApplicationTemplate[allMatchingTemplateList
				.size()];
		if (allMatchingTemplateList != null) {
			Arrays.sort(allMatchingTemplateList
					.toArray(allMatchingTemplates), this.tR.new TemplateVersionComparator());
		}
		return allMatchingTemplates;
	}
	
	/**
	 * Turns a dotted version into an int with two decimal digits per segment across four segments,
	 * after lowercasing and stripping letters and hyphens. For example, "2.5" gives 2, then 205,
	 * then 20500, then 2050000. "2.5.1" gives 2050100, and "2.5-beta" becomes "2.5" and so also
	 * 2050000. Segments after the fourth are ignored, and missing or empty segments count as 0.
	 */
	private int convertVersionToInt(String version) {
		if (version != null && !version.equals("")) {
			version = version.toLowerCase().replaceAll("[a-z\\-]*", "");
			// pad each segment so versions with fewer segments compare correctly
			String[] segments = version.split("\\.");
			int result = 0;
			for (int i = 0; i < 4; i++) {
				result = result * 100;
				if (i < segments.length && !segments[i].equals("")) {
					result += Integer.parseInt(segments[i]);
				}
			}
			return result;
		}
		return Integer.valueOf(version);
	}
}
