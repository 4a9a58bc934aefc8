<#-- GET /fileview?location=&pattern= (FileForm): searchParams, hostInfo, files -->
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>EchOS agent: files</title>
</head>
<body>
<#escape x as x?html>
<h1>EchOS agent: files</h1>
<p>Host: ${hostInfo.hostName!} (${hostInfo.hostAddress!})</p>
<form method="get" action="fileview">
  Folder: <input type="text" name="location" size="60" value="${searchParams.location!}">
  Pattern: <input type="text" name="pattern" size="15" value="${searchParams.pattern!}">
  <input type="submit" value="Search">
</form>
<#if searchParams.location?has_content>
<p>${files?size} file(s) matching ${searchParams.pattern!} under ${searchParams.location}</p>
<table border="1">
  <tr><th>Name</th><th>Path</th><th>Last modified</th><th>Size</th></tr>
<#list files as f>
  <tr>
    <td><a href="download?filename=${f.path?url('UTF-8')}">${f.name}</a></td>
    <td>${f.path}</td>
    <td>${f.lastModified!}</td>
    <td>${f.size?c}</td>
  </tr>
</#list>
</table>
</#if>
</#escape>
</body>
</html>
