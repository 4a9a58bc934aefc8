/*
 * Handles GET requests under /agentcommand. When the compact parameter parses as true, it asks the
 * agent service to compact its repository. It then renders the agentcommand view or the
 * requesterror view, depending on whether the response reports success.
 */
package com.melnenix.echos.agent.web;

import com.melnenix.echos.agent.client.AgentService;
import com.melnenix.echos.agent.client.messages.CompactRepositoryRequest;
import com.melnenix.echos.agent.client.messages.EchosAgentResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Provides a generic web interface to sending commands to the agent.
 */
@RequestMapping("/agentcommand/**")
@Controller
public class AgentCommandWebController {
  private static final Logger logger = LoggerFactory.getLogger(AgentCommandWebController.class);

  @Autowired
  private AgentService agentService;

  /**
   * Executes a compact repository request.
   */
  @RequestMapping(method = RequestMethod.GET)
  public String run(@RequestParam(required = false, defaultValue = "false") String compact, ModelMap modelMap) {
    // Starts from a freshly built response, so when no compaction is asked for, the success check
    // below runs against that object's default state.
    EchosAgentResponse resp = new EchosAgentResponse();
    // Boolean.valueOf ignores case and returns false for anything but "true", so "TRUE" triggers
    // compaction while "yes" or "1" do not.
    if (Boolean.valueOf(compact)) {
      resp = agentService.execute(new CompactRepositoryRequest());
    }

    if (resp.isSuccessResponse()) {
      modelMap.put("doCompact", compact);
      return "agentcommand";
    }

    // On failure the whole response object goes to the error view under errResponse.
    modelMap.put("errResponse", resp);
    return "requesterror";
  }

}
