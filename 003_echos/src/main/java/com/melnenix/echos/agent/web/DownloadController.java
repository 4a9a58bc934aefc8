/*
 * Streams one file from the agent's tasks folder back to an HTTP client as an attachment. The GET
 * handler resolves the filename parameter and rejects it if it lies outside the configured tasks
 * root, is missing, is a directory or is empty. It then sets the download headers, copies the
 * bytes into the response stream, and closes both streams whether or not the copy succeeds.
 */
package com.melnenix.echos.agent.web;

import com.melnenix.echos.agent.utils.config.HostConfigurationUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Provides downloadable files/logs through the agent.
 */

@RequestMapping("/download/**")
@Controller
public class DownloadController {
  private static final Logger logger = LoggerFactory.getLogger(DownloadController.class);

  @RequestMapping(method = RequestMethod.GET)
  public String run(@RequestParam String filename, HttpServletResponse response) throws Exception {
    /** Begin Sanity Checks **/
    File file = new File(filename);
    File tasksRootDir = new File(HostConfigurationUtils.loadHostConfiguration().getAgentTasksRootDir());
    // Canonical paths resolve ".." and links before the comparison. The trailing separator stops a
    // sibling such as tasks2/x from passing as being under tasks, and it also rejects the root
    // itself.
    if (!file.getCanonicalPath().startsWith(tasksRootDir.getCanonicalPath() + File.separator)) {
      throw new RuntimeException("File is not in the agent's tasks folder. Filename: '" + filename + "'");
    }
    if (!file.exists()) {
      throw new RuntimeException("File doesn't exists. Filename: '" + filename + "'");
    }
    if (file.isDirectory()) {
      throw new RuntimeException("File is a directory. Filename: '" + filename + "'");
    }
    long fileSize = file.length();
    if (fileSize == 0) {
      throw new RuntimeException("File is empty. Filename: '" + filename + "'");
    }
    /** End Sanity Checks **/

    BufferedInputStream in = null;
    try {
      in = new BufferedInputStream(new FileInputStream(file));
      // set the response headers for file download
      response.setHeader("Content-Disposition", "attachment; filename=" + file.getName());
      response.setHeader("Content-Length", String.valueOf(fileSize));
      // FileCopyUtils copies until the end of the input, so the headers must be set before this
      // write commits the response.
      FileCopyUtils.copy(in, response.getOutputStream());
    } finally {
      IOUtils.closeQuietly(in);
      try {
        response.getOutputStream().flush();
        response.getOutputStream().close();
      } catch (Exception e) {
        logger.error("Failed to close response stream: ", e);
      }
    }
    // Returning null after writing the response tells Spring MVC that no view needs rendering.
    return null;
  }
}
