<#-- GET /agentconfig (AgentConfigurationWebController): hostInfo, hostProps, doCompact -->
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>EchOS agent: configuration</title>
</head>
<body>
<#escape x as x?html>
<h1>EchOS agent: configuration</h1>
<p>Host: ${hostInfo.hostName!} (${hostInfo.hostAddress!})</p>
<table border="1">
  <tr><th>Property</th><th>Value</th><th>Description</th></tr>
<#list hostProps as p>
  <tr><td>${p.name!}</td><td>${p.value!}</td><td>${p.description!}</td></tr>
</#list>
</table>
<ul>
  <li><a href="agentcommand?compact=true">Compact the template repository</a></li>
  <li><a href="fileview">Browse files</a></li>
</ul>
</#escape>
</body>
</html>
