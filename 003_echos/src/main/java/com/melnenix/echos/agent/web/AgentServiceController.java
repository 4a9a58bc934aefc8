/*
 * Accepts XML agent messages sent by POST under /agentservice and parses each into a request
 * object. It stamps the request with the caller's remote address and passes it to the agent
 * service. The response goes into the model under responseMessage for the agentServiceResponse
 * view, and ResponseMessageView reads a model attribute of that name and writes it back as XML.
 */
package com.melnenix.echos.agent.web;

import com.melnenix.echos.agent.client.AgentService;
import com.melnenix.echos.agent.client.messages.EchosAgentRequest;
import com.melnenix.echos.agent.client.messages.EchosAgentResponse;
import com.melnenix.echos.agent.client.messages.MessageMapping;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Handles agent messages.
 */
@RequestMapping("/agentservice/**")
@Controller
public class AgentServiceController {
  private static final Logger logger = Logger.getLogger(AgentServiceController.class);
  @Autowired
  private AgentService agentService;

  // used to tag each request with the caller's remote address
  @Autowired(required = true)
  private HttpServletRequest rqst;
  
  @RequestMapping(method = RequestMethod.POST)
  public String run(@RequestBody String requestMessage, ModelMap modelMap) {
    // Logs the entire raw request body at info level before it is parsed.
    logger.info(requestMessage);
    MessageMapping mapping = new MessageMapping();
    // A body whose XML maps to anything other than an EchosAgentRequest fails this cast with
    // ClassCastException.
    EchosAgentRequest request = (EchosAgentRequest) mapping.fromXML(requestMessage);
    // The connecting peer's address replaces whatever source host the XML carried, so the agent
    // sees where the request actually came from.
    request.setSourceSystemHost(rqst.getRemoteAddr());
    EchosAgentResponse responseMessage = agentService.execute(request);
    // The response goes into the model unchanged; turning it into XML is left to the view.
    modelMap.addAttribute("responseMessage", responseMessage);
    return "agentServiceResponse";
  }

}
