/*
 * Renders a file-browser page listing the files found under a directory inside the agent's tasks
 * folder. The GET handler checks the optional location against the configured tasks root, then
 * calls search to collect the matching files. In every case it adds the search parameters, the
 * local host address and name, and the file list to the model for the filebrowser view. search
 * hands a filter to FileFinder, which walks the tree, then turns each plain file in the results
 * into a FileDetails with a formatted timestamp.
 */
package com.melnenix.echos.agent.web;

import com.melnenix.echos.agent.utils.config.HostConfigurationUtils;
import com.melnenix.echos.common.utils.LocalIPAddressDiscoverer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Show a Simple Web based File Browser
 */

@RequestMapping("/fileview/**")
@Controller
public class FileForm {
  private static final Logger logger = LoggerFactory.getLogger(FileForm.class);

  @RequestMapping(method = RequestMethod.GET)
  public String run(@RequestParam(required = false) String location,
      @RequestParam(required = false, defaultValue = "*.*") String pattern, ModelMap modelMap) throws IOException {

    List<FileDetails> list = new ArrayList<FileDetails>();
    // Without a location no search runs, and the page shows an empty list.
    if (location != null) {
      File rootDirFile = new File(location);
      String tasksRootDir = new File(HostConfigurationUtils.loadHostConfiguration().getAgentTasksRootDir()).getCanonicalPath();
      String rootDir = rootDirFile.getCanonicalPath();
      // Unlike the download check, this accepts the tasks root itself as well as anything below
      // it. The separator suffix keeps a sibling such as tasks2 from matching tasks.
      if (!rootDir.equals(tasksRootDir) && !rootDir.startsWith(tasksRootDir + File.separator)) {
        throw new RuntimeException("Root location is not in the agent's tasks folder. Location: " + location);
      }
      if (!rootDirFile.exists()) {
        throw new RuntimeException("Root location doesn't exist. Location: " + location);
      }
      if (!rootDirFile.isDirectory()) {
        throw new RuntimeException("Root location is not a dir. Location: " + location);
      }
      list = search(rootDirFile, pattern);
    }

    HostInfo hostInfo = new HostInfo();
    LocalIPAddressDiscoverer discoverer = new LocalIPAddressDiscoverer();
    InetAddress addr = discoverer.findInetAddress();
    hostInfo.setHostAddress(addr.getHostAddress());
    hostInfo.setHostName(addr.getHostName());

    SearchParams searchParams = new SearchParams();
    // A null location becomes an empty string, so the model holds no null search values.
    searchParams.setLocation(location != null ? location : "");
    searchParams.setPattern(pattern != null ? pattern : "*.*");
    modelMap.put("searchParams", searchParams);
    modelMap.put("hostInfo", hostInfo);
    modelMap.put("files", list);
    return "filebrowser";
  }

  private List<FileDetails> search(File rootDirFile, String pattern) {
    WildcardFileFilter wFileFilter = new WildcardFileFilter(pattern);
    // Every directory passes along with the names that match the wildcard, so the results may
    // include directories; the isFile test below drops them. With the default *.*, a name like
    // readme.txt matches but README does not.
    IOFileFilter fileOnlyFilter = FileFilterUtils.orFileFilter(DirectoryFileFilter.DIRECTORY, wFileFilter);

    FileFinder dirWalker = new FileFinder(fileOnlyFilter);
    try {
      dirWalker.walk(rootDirFile);
    } catch (IOException e) {
      throw new RuntimeException("Search failed. Location: " + rootDirFile.getAbsolutePath() + ", pattern: " + pattern
          + ".", e);
    }

    DateFormat df = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss zzz");
    Calendar cal = Calendar.getInstance();
    List<FileDetails> list = new ArrayList<FileDetails>();
    for (File f : dirWalker.getResults()) {
      if (f.isFile()) {
        FileDetails fd = new FileDetails();
        fd.setName(f.getName());
        fd.setPath(f.getAbsolutePath());
        // One Calendar and one DateFormat are created per call and reused for each file, and times
        // are rendered in the JVM's default time zone.
        cal.setTimeInMillis(f.lastModified());
        fd.setLastModified(df.format(cal.getTime()));
        fd.setSize(f.length());
        list.add(fd);
      }
    }

    return list;
  }
}
