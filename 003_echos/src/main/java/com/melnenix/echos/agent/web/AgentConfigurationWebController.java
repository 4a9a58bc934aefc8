/*
 * Handles GET requests under /agentconfig by finding the local host's address and name, asking the
 * agent service for its host configuration, and rendering the agentconfig view with both. Host
 * information is put in the model before the agent call, so it is there whichever view is chosen.
 * On success the host properties and the compact flag, as doCompact, are added as well. A failed
 * response is shown through the requesterror view.
 */
package com.melnenix.echos.agent.web;

import com.melnenix.echos.agent.client.AgentService;
import com.melnenix.echos.agent.client.messages.EchosAgentResponse;
import com.melnenix.echos.agent.client.messages.GetHostConfiguration;
import com.melnenix.echos.agent.client.messages.GetHostConfigurationResponse;
import com.melnenix.echos.common.utils.LocalIPAddressDiscoverer;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Displays the current configuration of the agent.
 */
@RequestMapping("/agentconfig/**")
@Controller
public class AgentConfigurationWebController {
  private static final Logger logger = LoggerFactory.getLogger(AgentConfigurationWebController.class);

  @Autowired
  private AgentService agentService;

  @RequestMapping(method = RequestMethod.GET)
  public String run(@RequestParam(required = false) String location,
      @RequestParam(required = false, defaultValue = "*.*") String pattern,
      @RequestParam(required = false, defaultValue = "false") String compact,
      ModelMap modelMap) {

    GetHostConfiguration request = new GetHostConfiguration();

    HostInfo hostInfo = new HostInfo();
    LocalIPAddressDiscoverer discoverer = new LocalIPAddressDiscoverer();
    InetAddress addr = discoverer.findInetAddress();
    hostInfo.setHostAddress(addr.getHostAddress());
    // InetAddress.getHostName may do a reverse lookup of the discovered address, so this line can
    // wait on name resolution.
    hostInfo.setHostName(addr.getHostName());
    modelMap.put("hostInfo", hostInfo);

    EchosAgentResponse resp = agentService.execute(request);
    if (resp.isSuccessResponse()) {
      // A successful reply to GetHostConfiguration must be a GetHostConfigurationResponse, or this
      // cast throws ClassCastException.
      GetHostConfigurationResponse hcResp = (GetHostConfigurationResponse)resp;
      // Only the host properties are exposed to the view, not the whole response object.
      modelMap.put("hostProps", hcResp.getHostProperties());
      modelMap.put("doCompact", compact);
      return "agentconfig";
    }

    modelMap.put("errResponse", resp);
    return "requesterror";
  }
}
