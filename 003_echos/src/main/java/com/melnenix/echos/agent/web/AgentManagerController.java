/*
 * Handles GET requests under /agentmanager by logging a shutdown message and ending the whole JVM,
 * which stops the agent and anything else running in the same process.
 */
package com.melnenix.echos.agent.web;

import com.melnenix.echos.agent.client.AgentService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@RequestMapping("/agentmanager/**")
@Controller
public class AgentManagerController {
  private static final Logger logger = Logger.getLogger(AgentManagerController.class);

  @Autowired
  private AgentService agentService;

  @RequestMapping(method = RequestMethod.GET)
  public String run(@RequestParam String requestMessage, ModelMap modelMap) {
    // The message is logged before exiting so that the log records why the process stopped.
    logger.info("shutting service down...");
    // requestMessage is a required parameter, so a request without it is rejected by Spring before
    // this line runs. System.exit does not return normally, so the null below only fills the
    // String return type.
    System.exit(-1);
    return null;
  }

}
