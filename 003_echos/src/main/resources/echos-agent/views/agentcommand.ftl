<#-- GET /agentcommand[?compact=true] (AgentCommandWebController): doCompact -->
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>EchOS agent: commands</title>
</head>
<body>
<#escape x as x?html>
<h1>EchOS agent: commands</h1>
<#if doCompact == "true">
<p>The template repository was compacted.</p>
</#if>
<ul>
  <li><a href="agentcommand?compact=true">Compact the template repository</a></li>
  <li><a href="agentconfig">Agent configuration</a></li>
  <li><a href="fileview">Browse files</a></li>
</ul>
</#escape>
</body>
</html>
