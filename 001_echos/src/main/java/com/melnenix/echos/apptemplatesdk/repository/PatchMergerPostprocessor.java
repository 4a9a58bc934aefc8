/*
 * Extends PatchMerger so that the application-template.xml inside the workspace directory produced
 * by merging is rewritten to describe a full image. postprocess parses the file with SAXBuilder
 * and sets maintenanceInfo.packageType to FULL. It sets both prereq versions to the
 * templateVersion without its "_" suffix. It then backs up the file, deletes it and writes the
 * modified document, pretty-printed, in its place. Missing-file, I/O and parse failures are
 * rethrown as RuntimeException carrying only the original message.
 */
package com.melnenix.echos.apptemplatesdk.repository;

import com.melnenix.echos.apptemplatesdk.api.template.data.application.ApplicationTemplate;
import com.melnenix.echos.common.IOUtil;
import com.melnenix.pebbles.app.merge.PatchMerger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Specializes the PatchMerger to fixup the application-template.xml after
 * merging is complete from temporary workspace folder. 1.
 * maintenanceInfo.packageType - change to FULL 2.
 * maintenanceInfo.prereqMinVersion - change to the templateVersion without
 * its "_" suffix 3. maintenanceInfo.prereqMaxVersion - change to the
 * templateVersion without its "_" suffix
 */
public class PatchMergerPostprocessor extends PatchMerger {

	/**
	 * The file name is looked up directly under the directory passed to postprocess.
	 */
	private static final String APPLICATION_TEMPLATE = "application-template.xml";
	private static final String TEMPLATEVERSION = "templateVersion";
	private static final String MAINTENANCEINFO = "maintenanceInfo";
	private static final String PACKAGETYPE = "packageType";
	private static final String PREREQMINVERSION = "prereqMinVersion";
	private static final String PREREQMAXVERSION = "prereqMaxVersion";
	/**
	 * Both constructors pass base, patch or patches, and output unchanged to PatchMerger.
	 */
	public PatchMergerPostprocessor(File base, File patch, File output) {
		super(base, patch, output);
	}

	public PatchMergerPostprocessor(File base, File[] patches, File output) {
		super(base, patches, output);
	}

	/**
	 * Throws RuntimeException if the file is missing, cannot be parsed or cannot be written.
	 * MergeEngine catches RuntimeException around the merge run.
	 */
	public void postprocess(File f) throws RuntimeException {

		File application_template_file = new File(f.getAbsolutePath() + "/"
				+ APPLICATION_TEMPLATE);
		File application_template_file_backup = new File(
				application_template_file.getAbsoluteFile() + ".backup");
		Document application_template_doc = null;
		XMLOutputter xmlOutput = null;

		try {
			if (!application_template_file.exists()) {
				throw new FileNotFoundException(
						application_template_file.getAbsolutePath()
								+ " does not exist!");
			}

			SAXBuilder sb = new SAXBuilder();
			// do not resolve external entities or DTDs from package contents
			sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			application_template_doc = sb.build(application_template_file);

			Element root = application_template_doc.getRootElement();
			if (root != null) {
				// <rootElement>.<templateVersion>
				String templateVersion = null;
				Element templateVersion_element = root
						.getChild(TEMPLATEVERSION);
				if (templateVersion_element != null) {
					templateVersion  = templateVersion_element.getText();
					// For example, "2.6_HP1" becomes "2.6", and a version without "_" is kept as
					// is. If the templateVersion element is absent, templateVersion stays null and
					// the prereq elements below are left unchanged. An empty text stays empty and
					// is written into them.
					if (templateVersion != null  && ! templateVersion.equals("")) {
						// truncate the "_" suffix from templateVersion
						int underscore_index = templateVersion.indexOf("_");
						if (underscore_index != -1) {
							templateVersion = templateVersion.substring(0,
									underscore_index);
						}
					}
				}

				// maintenanceInfo
				Element maintenanceInfo_element = root
						.getChild(MAINTENANCEINFO);
				if (maintenanceInfo_element != null) {
					// maintenanceInfo.packageType, maintenanceInfo.prereqMinVersion, maintenanceInfo.prereqMaxVersion
					Element packageType_element = maintenanceInfo_element.getChild(PACKAGETYPE);
					Element prereqMinVersion_element = maintenanceInfo_element.getChild(PREREQMINVERSION);
					Element prereqMaxVersion_element = maintenanceInfo_element.getChild(PREREQMAXVERSION);
					
					// maintenanceInfo.packageType
					if (packageType_element != null) {
						packageType_element.setText(ApplicationTemplate.Type.FULL.name());
					}
					
					// maintenanceInfo.prereqMinVersion
					if (prereqMinVersion_element!=null && templateVersion != null) {
						prereqMinVersion_element.setText(templateVersion);
					}
					
					// maintenanceInfo.prereqMaxVersion
					if (prereqMaxVersion_element!=null && templateVersion != null) {
						prereqMaxVersion_element.setText(templateVersion);
					}
					
				}
			}
			// Once all elements are updated, backup and update the
			// application-template file
			if (application_template_file.exists()) {
				IOUtil.copyFile(application_template_file,
						application_template_file_backup);
				IOUtil.delete(application_template_file);
			}
			xmlOutput = new XMLOutputter();
			xmlOutput.setFormat(Format.getPrettyFormat());
			FileWriter writer = new FileWriter(
					application_template_file.getAbsoluteFile());
			try {
				xmlOutput.output(application_template_doc, writer);
			} finally {
				writer.close();
			}
		} catch (FileNotFoundException e) {
			// Only the message is kept; the original exception is not attached as the cause.
			throw new RuntimeException(e.getMessage());
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		} catch (JDOMException e) {
			throw new RuntimeException(e.getMessage());
		} 
		finally {
			// Clean up the backup
			if (application_template_file.exists() && application_template_file_backup.exists()) {
				IOUtil.delete(application_template_file_backup);
			}
		}
	}

}
