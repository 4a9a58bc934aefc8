<#-- the agent's answer to a page's request was an error (AgentCommandWebController,
     AgentConfigurationWebController): errResponse -->
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>EchOS agent: request failed</title>
</head>
<body>
<#escape x as x?html>
<h1>EchOS agent: request failed</h1>
<table border="1">
  <tr><th>Status</th><td>${errResponse.responseStatus!}</td></tr>
  <tr><th>Error code</th><td>${(errResponse.errorCode)!}</td></tr>
  <tr><th>Message</th><td>${errResponse.responseStatusMessage!}</td></tr>
  <tr><th>Time</th><td>${(errResponse.responseTimestamp?datetime)!}</td></tr>
</table>
<p><a href="agentconfig">Agent configuration</a></p>
</#escape>
</body>
</html>
