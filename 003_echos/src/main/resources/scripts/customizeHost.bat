@echo off
rem Maps a CIFS file share on this Windows host (FileShareConfigProcessor, operation "customize").
rem The agent runs it from its folder with only these variables:
rem   fileshare_name  name of the share
rem   remote_url      the share: \\server\share (or //server/share)
rem   mount_point     the drive it is mapped to (Z:)
rem   writable        Windows maps the share with the rights the account has on it
rem   username, password  the account on the file server
rem The mapping is persistent: Windows connects it again at each logon.
if "%fileshare_name%"=="" goto usage
if "%remote_url%"=="" goto usage
if "%mount_point%"=="" goto usage
set share=%remote_url:/=\%
if exist %mount_point%\ net use %mount_point% /delete /y
net use %mount_point% "%share%" /user:"%username%" "%password%" /persistent:yes
if errorlevel 1 exit /b 1
echo file share %fileshare_name%: %share% at %mount_point%
exit /b 0
:usage
echo fileshare_name, remote_url and mount_point are required 1>&2
exit /b 2
