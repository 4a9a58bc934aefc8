@echo off
rem Removes the mapping of a file share that customizeHost.bat set up (FileShareConfigProcessor,
rem operation "uncustomize"). The agent runs it from its folder with only these variables:
rem   fileshare_name  name of the share
rem   mount_point     the drive it is mapped to (Z:)
if "%fileshare_name%"=="" goto usage
if "%mount_point%"=="" goto usage
net use %mount_point% /delete /y
if errorlevel 1 exit /b 1
echo file share %fileshare_name%: %mount_point% removed
exit /b 0
:usage
echo fileshare_name and mount_point are required 1>&2
exit /b 2
