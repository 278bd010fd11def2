@echo off
rem Starts the agent support tool from this folder with the options given.
cd /d "%~dp0"
java -jar arcserveAgentSupport.jar %*
exit /b %ERRORLEVEL%
