/*
 * Builds a diagnostic archive for a Windows backup agent. doDeal turns the Properties into
 * absolute folder paths held in fields, opens one ZipOutputStream on DBGFILE in the working
 * directory, and then calls a fixed sequence of collectors that each add entries to that stream.
 * Some collectors run Windows commands through executeCmd into temporary log files in the working
 * directory, then zip and delete those files. Others walk folders through zipFiles and doZipFile,
 * and configuration files first pass through a ConfigFilesUpdater. When FromDate and ToDate are
 * both set, the log collectors keep only top-level entries modified inside that range; the
 * finished archive is then optionally encrypted into RAWFILE, copied to the export share, and
 * reduced to an exit code.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
 * The whole collection runs inside doDeal. The path fields below stay null until doDeal assigns
 * them, so every collector must be called after that point in doDeal, never on its own beforehand.
 */
public class ExportInfo extends BaseOperation {
	/**
	 * doDeal sets these from agentPath (logs, TOMCAT/logs, Configuration and BIN) and from
	 * rootPath (the Common/... folders), always as absolute paths; arcserveCCIFolder is the BIN
	 * path plus a Windows-style \CCI suffix.
	 */
	private String arcserveLog;
	private String tomcatLog;
	private String apacheLog;
	private String tomcatBinFolder;
	private String arcserveConfig;
	private String arcserveCCIFolder;
	private String binFolder;
	/**
	 * These hold the raw FromDate and ToDate strings. The filtered collectors are used only when
	 * both are non-null, and each of them parses both values with the pattern MM/dd/yyyy HH:mm:ss.
	 */
	private String fromDate;
	private String toDate;
	/**
	 * doDeal sets these from whether the keepfile and noEncrypt keys exist in the Properties; the
	 * values stored under those keys are never read.
	 */
	private boolean keepTmpFile = false;
	private boolean noEncrypt = false;
	protected String BaseColFormat = "-n";
	/**
	 * Each is set to the LOG subfolder of asbuAgentPath or asbuBasePath just before the matching
	 * collector reads it, and only when that property exists.
	 */
	private String asbuAgentLog;
	private String asbuBaseLog;
	/**
	 * collectConfigurationFiles creates this before calling any process* helper, and those helpers
	 * call it without a null check, so they only work when reached from that method.
	 */
	private ConfigFilesUpdater updater;
	/**
	 * collectRegistryInfo queries this key recursively with reg query /s.
	 */
	private String arcserveReg = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Arcserve";
	private String CA_lic_folder;
	/**
	 * These are the parts of the encrypted archive name: <host
	 * name>_agent-<yyyy.MM.dd.HH.mm.ss>.arcZIP.
	 */
	private static String agentZipFileInfix = "_agent-";
	private static String agentZipFileExtension = ".arcZIP";
	/**
	 * This is the Windows event log folder that collectHyperVEventViewerFiles scans; doDeal stores
	 * its absolute form in hvEVTFolder.
	 */
	private static String hyperVevtVwrFilesPath = "C:\\Windows\\System32\\winevt\\Logs";
	/**
	 * These are static fields, yet doDeal assigns them on each run, so they hold the values of the
	 * most recent run.
	 */
	private static String hvEVTFolder;
	private static String UDPHostBasedVMFolder;

	/**
	 * Prints the epoch milliseconds before and after the run, then ends the JVM with the value
	 * returned by deal as the process exit code.
	 */
	public static void main(String[] args) throws IOException,
			InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException {
		System.out.println(System.currentTimeMillis());
		int iResult = new ExportInfo().deal(args);
		System.out.println(System.currentTimeMillis());
		System.exit(iResult);
	}

	@Override
	protected boolean isDebug() {
		return true;
	}

	/**
	 * Resolves the local host name through InetAddress. The name is used in RAWFILE and in the
	 * event log and NFO file names, so an unresolvable host throws UnknownHostException out of
	 * those callers.
	 */
	public String getHostName() throws UnknownHostException {
		InetAddress iAddress = InetAddress.getLocalHost();
		String hostName = iAddress.getHostName();
		LOGGER.log(Level.INFO, "HostName:" + hostName);
		return hostName;
	}

	/**
	 * Cuts off the last path component, ignoring one trailing separator. With '\' as separator,
	 * "C:\a\b\" has length 7: lastIndexOf searches back from index 5, finds '\' at 4, and returns
	 * "C:\a". "C:\a\b" searches from 5 and also gives "C:\a". A path without any separator gets -1
	 * from lastIndexOf, and substring then throws StringIndexOutOfBoundsException.
	 */
	public static String getParentDirPath(String fileOrDirPath) {
		boolean endsWithSlash = fileOrDirPath.endsWith(File.separator);
		return fileOrDirPath.substring(
				0,
				fileOrDirPath.lastIndexOf(File.separatorChar,
						endsWithSlash ? fileOrDirPath.length() - 2
								: fileOrDirPath.length() - 1));
	}

	/**
	 * Builds a NetworkShareFileCopy for the share and credentials and returns its copyFiles
	 * result. doDeal turns a false result into exit code 2.
	 */
	protected boolean copyFile(String userName, String userPwd,
			String remoteShare, File file) {
		NetworkShareFileCopy fileCopy = new NetworkShareFileCopy(remoteShare,
				userName, userPwd);
		return fileCopy.copyFiles(file);
	}

	/**
	 * Passes the same Properties object to ConfigFilesUpdater.processConfigXMLFile. doDeal only
	 * logs a false result and goes on collecting.
	 */
	protected boolean ProcessDiagConfigXML(String xmlPath, Properties prop) {

		return ConfigFilesUpdater.processConfigXMLFile(xmlPath, prop);
	}

	@Override
	protected int doDeal(Properties prop) {
		int iResult = 1;
		boolean bResult = false;
		String xmlPath = null;
		// A relative xmlPath resolves against the working directory.
		if (prop.getProperty("xmlPath") != null) {
			xmlPath = new File(prop.getProperty("xmlPath")).getAbsolutePath();
		}
		LOGGER.log(Level.INFO, "XML File path is " + xmlPath);

		if (xmlPath != null) {

			if (!ProcessDiagConfigXML(xmlPath, prop)) {
				LOGGER.log(Level.INFO, "Failed to get xml path details.");
			}
		}
		// Without an XML file the event log collector exports whole logs, because it reads "1"
		// here. The key has to exist before collectEventLogs runs, since that method calls equals
		// on the value it reads.
		if (xmlPath == null) {
			prop.put("advancedLogCollection", "1");
		}
		// exportPath, CA_lic_path and udpHVMPath are preconditions: new File(null) throws
		// NullPointerException, and none of the catches in this method handles that exception.
		String dbgExportPath = new File(prop.getProperty("exportPath"))
				.getAbsolutePath();
		String userName = prop.getProperty("usrName");
		String userPwd = prop.getProperty("usrPass");
		String CA_lic_path = prop.getProperty("CA_lic_path");
		String udpHVMPath = prop.getProperty("udpHVMPath");

		try {
			String homePath = prop.getProperty("agentPath");
			String rootPath = prop.getProperty("rootPath");
			fromDate = prop.getProperty("FromDate");
			toDate = prop.getProperty("ToDate");
			apacheLog = new File(rootPath, "Common/Apache/logs")
					.getAbsolutePath();
			tomcatBinFolder = new File(rootPath, "Common/Tomcat/bin")
					.getAbsolutePath();
			tomcatLog = new File(homePath, "TOMCAT/logs").getAbsolutePath();
			arcserveLog = new File(homePath, "logs").getAbsolutePath();
			CA_lic_folder = new File(CA_lic_path).getAbsolutePath();
			hvEVTFolder = new File(hyperVevtVwrFilesPath).getAbsolutePath();
			UDPHostBasedVMFolder = new File(udpHVMPath).getAbsolutePath();
			arcserveConfig = new File(homePath, "Configuration")
					.getAbsolutePath();
			binFolder = new File(homePath, "BIN").getAbsolutePath();
			arcserveCCIFolder = binFolder + "\\CCI";
			keepTmpFile = prop.containsKey("keepfile");
			noEncrypt = prop.containsKey("noEncrypt");
			LOGGER.log(Level.INFO, "EXPORT EXECUTION STARTED:");
			// RAWFILE is a bare relative name, so the encrypted file is written to the working
			// directory, the same folder as targetFolder.
			String timeStamp = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss")
					.format(new Date());
			RAWFILE = getHostName() + agentZipFileInfix + timeStamp
					+ agentZipFileExtension;
			// targetFolder is the working directory. The temporary command logs created by the
			// collectors are relative names, so they land in this folder too.
			File targetFolder = new File(System.getProperty("user.dir"));
			targetFolder.mkdirs();
			// Everything below writes into this single stream, and the entries appear in the
			// archive in the order the collectors are called.
			FileOutputStream outputStream = new FileOutputStream(new File(
					targetFolder, DBGFILE));
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
					outputStream));
			// Each collector failure is only logged and the run continues. A thrown
			// UnknownHostException or ParseException instead skips every remaining step, the
			// stream closing included.
			if (!collectVSSLogs(out)) {
				LOGGER.log(Level.SEVERE,
						"Error while collecting the VSS configuration information.");
			}
			if (!collectHyperVEventViewerFiles(out)) {
				LOGGER.log(Level.SEVERE,
						"Error while collecting the HyperV Event Viewer Files.");
			}
			if (!collectRegistryInfo(out)) {
				LOGGER.log(Level.SEVERE,
						"Error while collecting the registry information.");
			}
			if (!collectNetWorkInfo(out)) {
				LOGGER.log(Level.SEVERE,
						"Error while collecting the network information.");
			}
			if (!collectTaskListInfo(out)) {
				LOGGER.log(Level.SEVERE,
						"Error while collecting the task list information.");
			}
			if (!collectfltmcInfo(out)) {
				LOGGER.log(Level.SEVERE,
						"Error while collecting the fltmc information.");
			}
			if (!collectNetUseInfo(out)) {
				LOGGER.log(Level.SEVERE,
						"Error while collecting the net use information.");
			}
			if (!collectWmicQfeListInfo(out)) {
				LOGGER.log(Level.SEVERE,
						"Error while collecting the wmic qfe list information.");
			}
			if (!ScQueryInfo(out)) {
				LOGGER.log(Level.SEVERE,
						"Error while collecting the sc query information.");
			}
			// Only the events of levels 1 and 2 are exported when advancedLogCollection is "0";
			// when it is "1", the whole System and Application logs are exported.
			if (!collectEventLogs(out, prop)) {
				LOGGER.log(Level.SEVERE,
						"Error while collecting the event log files.");
			}
			if (!collectDirectoryBrowseInfo(out, prop)) {
				LOGGER.log(Level.SEVERE,
						"Error while collecting the directory browse of Engine folder.");
			}
			if (!collectTomcatCrashdumpFiles(out)) {
				LOGGER.log(Level.SEVERE,
						"Error while collecting the tomcat crash dump files.");
			}
			// This step creates the updater that the process* helpers depend on. Any exception
			// inside it is caught there and reported as false.
			if (!collectConfigurationFiles(out, prop)) {
				LOGGER.log(Level.SEVERE,
						"Error while collecting the configuration files.");
			}
			if (!collectCA_LICFolder(out, prop)) {
				LOGGER.log(Level.SEVERE,
						"Error while collecting the CA LIC files.");
			}
			if(!collectUDPHostBasedVMFolder(out,prop)) {
				LOGGER.log(Level.SEVERE,
						"Error while collecting the UDP Host Based VM Backup folder.");
			}
			// The date filter is used only when both bounds are present. With just one of them
			// set, this falls back to the unfiltered collectors in the else branch.
			if ((fromDate != null) && (toDate != null)) {
				if (!collectCCILogFiles(out, fromDate, toDate)) {
					LOGGER.log(Level.SEVERE,
							"Error while collecting the CCI information.");
				}
				if (!collectUDPLogFile(out, prop, fromDate, toDate)) {
					LOGGER.log(Level.SEVERE,
							"Error while collecting the agent log files.");
				}
				if (!collectApacheLogFiles(out, fromDate, toDate)) {
					LOGGER.log(Level.SEVERE,
							"Error while collecting the Apache logs files.");
				}
				// homePath is reused here. asbuAgentLog has to be assigned before
				// collectasbuAgentLogFile runs, because that method reads the field rather than
				// taking a parameter.
				homePath = prop.getProperty("asbuAgentPath");
				if (homePath != null) {
					asbuAgentLog = new File(homePath, "LOG").getAbsolutePath();
					if (!collectasbuAgentLogFile(out, fromDate, toDate)) {
						LOGGER.log(Level.SEVERE,
								"Error while collecting the asbu agent log files.");
					}
				}
				homePath = prop.getProperty("asbuBasePath");
				if (homePath != null) {
					asbuBaseLog = new File(homePath, "LOG").getAbsolutePath();
					if (!collectasbuBaseLogFile(out, fromDate, toDate)) {
						LOGGER.log(Level.SEVERE,
								"Error while collecting the asbu base log files.");
					}
				}

			} else {
				if (!collectCCILogFiles(out)) {
					LOGGER.log(Level.SEVERE,
							"Error while collecting the CCI information.");
				}
				if (!collectUDPLogFile(out, prop)) {
					LOGGER.log(Level.SEVERE,
							"Error while collecting the agent log files.");
				}
				if (!collectApacheLogFiles(out)) {
					LOGGER.log(Level.SEVERE,
							"Error while collecting the Apache logs files.");
				}
				homePath = prop.getProperty("asbuAgentPath");
				if (homePath != null) {
					asbuAgentLog = new File(homePath, "LOG").getAbsolutePath();
					if (!collectasbuAgentLogFile(out)) {
						LOGGER.log(Level.SEVERE,
								"Error while collecting the asbu agent log files.");
					}
				}
				homePath = prop.getProperty("asbuBasePath");
				if (homePath != null) {
					asbuBaseLog = new File(homePath, "LOG").getAbsolutePath();
					if (!collectasbuBaseLogFile(out)) {
						LOGGER.log(Level.SEVERE,
								"Error while collecting the asbu base log files.");
					}
				}

			}
			// The handler is detached and closed before DebugDiag.log is read, so messages logged
			// after this point no longer pass through it.
			LOGGER.removeHandler(fileHandler);
			fileHandler.close();
			File debugDiagLog = new File("../../Logs/DebugDiag.log");
			// bResult, and through it the exit code, depends only on whether this last entry was
			// written.
			bResult = doZipFile(out, debugDiagLog, "log/DebugDiag.log");
			debugDiagLog.delete();

			// The stream must be closed before encryption. Closing writes the end of the zip, and
			// encryptRawFile reads the finished DBGFILE back from disk.
			out.close();
			// When zipping DebugDiag.log failed, nothing is encrypted or copied, and the else
			// branch still prints the plain archive path.
			if (bResult && !noEncrypt) {
				System.out.println("Encrypting data...");
				if (!encryptRawFile(new File(targetFolder, DBGFILE), new File(
						RAWFILE))) {
					System.out.println("Failed to encrypt data.");
					return 1;
				}

				System.out.println("Please send below file to support:\n\t"
						+ dbgExportPath + "\\" + RAWFILE);
				// The copy runs only after encryption succeeded. A failed copy sets iResult to 2,
				// and the final mapping below keeps 2 because it only rewrites the value 1.
				if (!copyFile(userName, userPwd, dbgExportPath, new File(
						RAWFILE))) {
					System.out
							.println("Failed to copy file to remote share.");
					bResult = false;
					iResult = 2;
				}

				// The plain archive is deleted only on the encrypt-and-copy path, and only if
				// keepfile was not requested.
				if (!keepTmpFile)
					new File(targetFolder, DBGFILE).delete();
			} else {
				System.out.println("Create export file done:\n\t"
						+ new File(targetFolder, DBGFILE).getAbsolutePath());
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
			LOGGER.log(Level.SEVERE, "UnknownHostException in doDeal." + e);
		} catch (IOException e) {
			e.printStackTrace();
			LOGGER.log(Level.SEVERE, "IOException in doDeal." + e);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Maps the outcome to the exit code. For example, encryption and copy both succeed:
		// iResult stays 1 and bResult is true, giving 0. The copy fails: iResult is already 2 and
		// is returned unchanged.
		if (iResult == 1) {
			if (bResult) {
				iResult = 0;
			} else {
				iResult = 1;
			}
		}
		return iResult;
	}

	/**
	 * Zips every file in hvEVTFolder whose name contains any of the three substrings, under
	 * hyperVEventViewerFiles/. It always returns true, and zip failures are only logged by
	 * doZipFile.
	 */
	private boolean collectHyperVEventViewerFiles(ZipOutputStream out) {
		boolean bResult = true;
		File evtVwrFolder = new File(hvEVTFolder);
		File[] evtVwrFiles = evtVwrFolder.listFiles();
		if (evtVwrFiles != null) {
			for (int i = 0; i < evtVwrFiles.length; i++) {
				File file = evtVwrFiles[i];
				if (file.getName().contains("Hyper-V-Hypervisor")
						|| file.getName().contains("Hyper-V-VMMS")
						|| file.getName().contains("Hyper-V-Integration")) {
					LOGGER.log(Level.INFO, "Collect event viewer files " + file.getName());
					doZipFile(out, file, "hyperVEventViewerFiles/"
							+ file.getName());
				}
			}
		}
		return bResult;
	}

	/**
	 * Zips the files in the apacheLog folder whose names end in "log" (case-sensitive, with no dot
	 * required), under apacheLogs/. It always returns true.
	 */
	protected boolean collectApacheLogFiles(ZipOutputStream out)
			throws ParseException {
		boolean bResult = true;
		File apacheLogFolder = new File(apacheLog);
		File[] apacheLogs = apacheLogFolder.listFiles();
		if (apacheLogs != null) {
			for (int i = 0; i < apacheLogs.length; i++) {
				File file = apacheLogs[i];
				if (file.getName().endsWith("log")) {
					LOGGER.log(Level.INFO, "Collect log " + file.getName());
					doZipFile(out, file, "apacheLogs/" + file.getName());
				}
			}
		}
		return bResult;
	}
	/**
	 * Zips every direct child of CA_lic_folder under CA_LIC/ with no name filter. A subdirectory
	 * cannot be opened as a FileInputStream, so doZipFile only logs it, and the method still
	 * returns true.
	 */
	protected boolean collectCA_LICFolder(ZipOutputStream out,Properties prop)
			throws ParseException {
		boolean bResult = true;
		File caLICFolder = new File(CA_lic_folder);
		File[] caLICFolderFiles = caLICFolder.listFiles();
		if (caLICFolderFiles != null) {
			for (int i = 0; i < caLICFolderFiles.length; i++) {
				File file = caLICFolderFiles[i];
				LOGGER.log(Level.INFO, "Collect CA_LIC files " + file.getName());
				doZipFile(out, file, "CA_LIC/" + file.getName());
			}
		}
		return bResult;
	}

	/**
	 * This is the date-filtered version of the collector above. A ParseException from either bound
	 * propagates to doDeal and ends the collection there.
	 */
	protected boolean collectApacheLogFiles(ZipOutputStream out,
			String fromDate, String toDate) throws ParseException {
		boolean bResult = true;
		// SimpleDateFormat parses in the default time zone, which makes the bounds comparable with
		// File.lastModified milliseconds.
		Date d1 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse(fromDate);
		Date d2 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse(toDate);
		long from = d1.getTime();
		long to = d2.getTime();
		File apacheLogFolder = new File(apacheLog);
		File[] apacheLogs = apacheLogFolder.listFiles();
		if (apacheLogs != null) {
			for (int i = 0; i < apacheLogs.length; i++) {
				File file = apacheLogs[i];
				long lastModifiedDate = file.lastModified();
				// Both bounds are inclusive. A file modified exactly at fromDate or toDate is
				// kept.
				if ((from <= lastModifiedDate) && (to >= lastModifiedDate)) {
					if (file.getName().endsWith("log")) {
						LOGGER.log(Level.INFO, "Collect log " + file.getName());
						doZipFile(out, file, "apacheLogs/" + file.getName());
					}
				}
			}
		}
		return bResult;
	}

	/**
	 * Zips the files in the tomcatBinFolder folder whose names end in "mdmp", under
	 * tomcatCrashDumps/. It always returns true.
	 */
	protected boolean collectTomcatCrashdumpFiles(ZipOutputStream out)
			throws ParseException {
		boolean bResult = true;
		File tomcatbinFolder = new File(tomcatBinFolder);
		File[] tomcatCrashdumps = tomcatbinFolder.listFiles();
		if (tomcatCrashdumps != null) {
			for (int i = 0; i < tomcatCrashdumps.length; i++) {
				File file = tomcatCrashdumps[i];
				if (file.getName().endsWith("mdmp")) {
					LOGGER.log(Level.INFO,
							"Collect crash dump file " + file.getName());
					doZipFile(out, file, "tomcatCrashDumps/" + file.getName());
				}
			}
		}
		return bResult;
	}

	/**
	 * Encrypts while reading: the CipherInputStream runs each block of rawData through getCipher's
	 * cipher, and the loop copies the result into targetPath. Both streams are closed by
	 * try-with-resources. Every failure is logged and returns false, which makes doDeal return 1.
	 */
	private boolean encryptRawFile(File rawData, File targetPath) {
		try (CipherInputStream bis = new CipherInputStream(new FileInputStream(
					rawData), getCipher());
				BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(targetPath))) {

			byte[] buf = new byte[8192];
			int len;
			while ((len = bis.read(buf)) > 0) {
				os.write(buf, 0, len);
			}
			return true;
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			LOGGER.log(Level.SEVERE,
					"InvalidKeyException in encrypting raw file." + e);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			LOGGER.log(Level.SEVERE,
					"FileNotFoundException in encrypting raw file." + e);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			LOGGER.log(Level.SEVERE,
					"NoSuchAlgorithmException in encrypting raw file." + e);
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			LOGGER.log(Level.SEVERE,
					"NoSuchPaddingException in encrypting raw file." + e);
		} catch (IOException e) {
			e.printStackTrace();
			LOGGER.log(Level.SEVERE, "IOException in encrypting raw file." + e);
		}
		return false;

	}

	/**
	 * Opens the file in append mode for each call, creating it if missing, and writes one line. A
	 * relative filename resolves against the working directory. It returns false only on
	 * IOException.
	 */
	public boolean appendLineToFile(String filename, String content) {
		try {
			PrintWriter out = new PrintWriter(new BufferedWriter(
					new FileWriter(filename, true)));
			out.println(content);
			out.close();
			return true;
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "some exception in reading cmd output" + e);
			return false;

		}

	}

	/**
	 * Runs the command, appends its standard output and then its standard error to logName, and
	 * returns true whenever the process could be started and read. A non-zero exit code is only
	 * logged. Any exception, including a null cmd, returns false.
	 */
	public boolean executeCmd(String cmd, String logName) {
		LOGGER.log(Level.INFO, "cmd is: " + cmd);
		Process p = null;

		try {
			// Runtime.exec splits cmd on whitespace and starts the program directly, without a
			// shell. That is why directory listings are issued as cmd /c dir.
			p = Runtime.getRuntime().exec(cmd);
			BufferedReader cmdInput = new BufferedReader(new InputStreamReader(
					p.getInputStream()));
			BufferedReader cmdError = new BufferedReader(new InputStreamReader(
					p.getErrorStream()));
			String cmdout = "";
			try {
				// logName is checked after each readLine. With a null logName the loop stops after
				// the first read and nothing is written; callers pass null when the command writes
				// its own output file.
				while (((cmdout = cmdInput.readLine()) != null) && logName != null) {
					// lines mentioning passwords are kept out of the output file
					if (!cmdout.contains("Password")) {
						appendLineToFile(logName, cmdout);

					}
				}
			} catch (Exception err) {
				LOGGER.log(Level.SEVERE, "Exception in reading cmd output"
						+ err);
				return false;
			}
			// Standard error is read only after standard output has ended, so its lines always
			// follow the stdout lines in logName.
			try {
				while (((cmdout = cmdError.readLine()) != null) && logName != null) {
					appendLineToFile(logName, cmdout);
				}
			} catch (Exception error) {
				LOGGER.log(Level.SEVERE, "Exception in reading cmd output"
						+ error);
				return false;
			}

			// waitFor blocks until the process ends. Its exit value is logged but does not change
			// the return value.
			if (p.waitFor() != 0) {
				LOGGER.log(Level.SEVERE, "exitvalue: " + p.exitValue());
			}
			cmdInput.close();
			cmdError.close();
			p.getOutputStream().close();

			return true;

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in executing process" + e);
			return false;
		}

	}

	/**
	 * Exports the System and Application event logs with wevtutil into <host>_System.evtx and
	 * <host>_Application.evtx in the working directory, zips them under SystemInformation/, and
	 * deletes them.
	 */
	protected boolean collectEventLogs(ZipOutputStream out, Properties prop) {
		LOGGER.log(Level.INFO, "Collecting Event logs...");
		boolean bResult = false;
		try {
			String Event_System_Log = getHostName() + "_" + "System.evtx";
			String Event_App_Log = getHostName() + "_" + "Application.evtx";
			File SystemEvt = new File(Event_System_Log);
			File ApplicationEvt = new File(Event_App_Log);
			String SystemLogCollector = null;
			String ApplicationLogCollector = null;
			// Any earlier export is deleted first so that the new export starts from a fresh file.
			if (SystemEvt.exists())
				SystemEvt.delete();
			if (ApplicationEvt.exists()) {
				ApplicationEvt.delete();
			}
			// The key must hold "0" or "1". Any other value leaves both commands null; executeCmd
			// then returns false and both exports are reported as failed.
			if (prop.get("advancedLogCollection").equals("0")) {
				SystemLogCollector = "wevtutil epl System "
						+ "\"/q:*[System[(Level=1 or Level=2)]]\" "
						+ Event_System_Log;
				ApplicationLogCollector = "wevtutil epl Application "
						+ "\"/q:*[System[(Level=1 or Level=2)]]\" "
						+ Event_App_Log;
			}
			if (prop.get("advancedLogCollection").equals("1")) {
				SystemLogCollector = "wevtutil epl System " + Event_System_Log;
				ApplicationLogCollector = "wevtutil epl Application "
						+ Event_App_Log;
			}

			// wevtutil writes the .evtx file itself, so no output capture is needed, and the zip
			// step runs only if the command returned true.
			if (executeCmd(SystemLogCollector, null)
					&& doZipFile(out, SystemEvt, "SystemInformation/"
							+ Event_System_Log)) {
				bResult = true;
			} else {
				bResult = false;
				LOGGER.log(Level.SEVERE, "Failed to collect the system event logs.");
			}
			// This assignment overwrites the System result, so the method returns the outcome of
			// the Application export; a System failure shows up only in the log.
			if (executeCmd(ApplicationLogCollector, null)
					&& doZipFile(out, ApplicationEvt, "SystemInformation/"
							+ Event_App_Log)) {
				bResult = true;

			} else {
				bResult = false;
				LOGGER.log(Level.SEVERE, "Failed to collect applilcation event logs.");
			}
			// The exported files are removed after zipping whether or not zipping worked, so no
			// .evtx files remain in the working directory.
			if (SystemEvt.exists())
				SystemEvt.delete();
			if (ApplicationEvt.exists())
				ApplicationEvt.delete();

		} catch (UnknownHostException e) {
			LOGGER.log(Level.SEVERE, "UnknownHostException in collecting Event Logs"
					+ e);
			e.printStackTrace();
		}

		return bResult;

	}

	/**
	 * Passes every file of sourceFolder/<folder> through the updater with the VMConfiguration.xml
	 * template. Each returned copy is zipped as parentFolder/<folder>/<original name> and then
	 * deleted.
	 */
	protected boolean processVMConfigurationFiles(ZipOutputStream out,
			String sourceFolder, File folderName, String parentFolder) {
		LOGGER.log(Level.INFO, "Processing config files for folder "
				+ folderName.getAbsolutePath());
		boolean bResult = true;
		File newFileName;

		String currentPath = sourceFolder + "/" + folderName.getName();
		File arcserveFolder = new File(currentPath);
		File[] arcserveFlds = arcserveFolder.listFiles();
		if (arcserveFlds != null) {
			// The loop checks bResult, so the first file that fails to convert or zip stops this
			// folder.
			for (int i = 0; i < arcserveFlds.length && bResult; i++) {
				File vmFile = arcserveFlds[i];
				newFileName = updater.ProcessConfigurationFile(vmFile,
						"VMConfiguration.xml");

				// A null from the updater counts as a failure for this folder.
				if (newFileName != null) {
					bResult = doZipFile(out, newFileName, parentFolder + "/"
							+ folderName.getName() + "/" + vmFile.getName());
					newFileName.delete();
				} else {
					bResult = false;
				}
			}
		}
		return bResult;
	}

	protected boolean processVSBFiles(ZipOutputStream out, String sourceFolder,
			File folderName, String parentFolder) {
		LOGGER.log(Level.INFO, "Processing config files for folder "
				+ folderName.getAbsolutePath());
		boolean bResult = true;
		File newFileName;

		String currentPath = sourceFolder + "/" + folderName.getName();
		File arcserveFolder = new File(currentPath);
		File[] arcserveFlds = arcserveFolder.listFiles();
		if (arcserveFlds != null) {
			for (int i = 0; i < arcserveFlds.length && bResult; i++) {
				File file = arcserveFlds[i];
				if (file.getName().toLowerCase().contains("-heartbeat-job.xml")) {
					newFileName = updater.ProcessConfigurationFile(file,
							"Heartbeat.xml");

					if (newFileName != null) {
						bResult = doZipFile(out, newFileName, parentFolder
								+ "/" + folderName.getName() + "/"
								+ file.getName());
						newFileName.delete();
						// The continue skips the plain copy at the bottom, so a converted file is
						// never stored twice.
						continue;
					} else {
						// After a null conversion the flag is false, but control falls through to
						// the plain copy at the bottom, whose result replaces it.
						bResult = false;
					}
				}
				if (file.getName().toLowerCase().contains("-replication-job.xml")) {
					newFileName = updater.ProcessConfigurationFile(file,
							"Replication.xml");

					if (newFileName != null) {
						bResult = doZipFile(out, newFileName, parentFolder
								+ "/" + folderName.getName() + "/"
								+ file.getName());
						newFileName.delete();
						continue;
					} else {
						bResult = false;
					}
				}
				if (file.getName().toLowerCase().contains("-alter-job.xml")) {
					newFileName = updater.ProcessConfigurationFile(file,
							"Alter.xml");

					if (newFileName != null) {
						bResult = doZipFile(out, newFileName, parentFolder
								+ "/" + folderName.getName() + "/"
								+ file.getName());
						newFileName.delete();
						continue;
					} else {
						bResult = false;
					}
				}
				if (file.getName().toLowerCase().contains("-failover-job.xml")) {
					newFileName = updater.ProcessConfigurationFile(file,
							"Failover.xml");

					if (newFileName != null) {
						bResult = doZipFile(out, newFileName, parentFolder
								+ "/" + folderName.getName() + "/"
								+ file.getName());
						newFileName.delete();
						continue;
					} else {
						bResult = false;
					}
				}
				// This stores the file unchanged when no job suffix matched or when a conversion
				// returned null.
				bResult = doZipFile(out, file, parentFolder + "/"
						+ folderName.getName() + "/" + file.getName());

			}
		}
		return bResult;
	}

	/**
	 * Files whose names contain backup_ or cifscopy_ in any case go through the CIFSBackup.xml
	 * template. All other files of the folder are zipped unchanged.
	 */
	protected boolean processCIFSFiles(ZipOutputStream out,
			String sourceFolder, File folderName, String parentFolder) {
		LOGGER.log(Level.INFO, "Processing config files for folder "
				+ folderName.getAbsolutePath());
		boolean bResult = true;
		File newFileName;

		String currentPath = sourceFolder + "/" + folderName.getName();
		File arcserveFolder = new File(currentPath);
		File[] arcserveFlds = arcserveFolder.listFiles();
		if (arcserveFlds != null) {
			for (int i = 0; i < arcserveFlds.length && bResult; i++) {
				File file = arcserveFlds[i];
				if (file.getName().toLowerCase().contains("backup_")
						|| file.getName().contains("Backup_")
						|| file.getName().toLowerCase().contains("cifscopy_")
						|| file.getName().contains("CIFSCopy_")) {

					newFileName = updater.ProcessConfigurationFile(file,
							"CIFSBackup.xml");

					if (newFileName != null) {
						bResult = doZipFile(out, newFileName, parentFolder
								+ "/" + folderName.getName() + "/"
								+ file.getName());
						newFileName.delete();
						continue;
					} else {
						bResult = false;
					}
				}

				bResult = doZipFile(out, file, parentFolder + "/"
						+ folderName.getName() + "/" + file.getName());

			}
		}
		return bResult;
	}

	/**
	 * Files whose names contain backup_ or office365copy_ in any case go through the
	 * Office365Backup.xml template. All other files are zipped unchanged.
	 */
	protected boolean processOffice365Files(ZipOutputStream out,
			String sourceFolder, File folderName, String parentFolder) {
		LOGGER.log(Level.INFO, "Processing config files for folder "
				+ folderName.getAbsolutePath());
		boolean bResult = true;
		File newFileName;

		String currentPath = sourceFolder + "/" + folderName.getName();
		File arcserveFolder = new File(currentPath);
		File[] arcserveFlds = arcserveFolder.listFiles();
		if (arcserveFlds != null) {
			for (int i = 0; i < arcserveFlds.length && bResult; i++) {
				File file = arcserveFlds[i];
				if (file.getName().toLowerCase().contains("backup_")
						|| file.getName().contains("Backup_")
						|| file.getName().toLowerCase()
								.contains("office365copy_")
						|| file.getName().contains("Office365Copy_")) {
					newFileName = updater.ProcessConfigurationFile(file,
							"Office365Backup.xml");

					if (newFileName != null) {
						bResult = doZipFile(out, newFileName, parentFolder
								+ "/" + folderName.getName() + "/"
								+ file.getName());
						newFileName.delete();
						continue;
					} else {
						bResult = false;
					}
				}

				bResult = doZipFile(out, file, parentFolder + "/"
						+ folderName.getName() + "/" + file.getName());

			}
		}
		return bResult;
	}

	/**
	 * Files whose names contain backup_ or sharepointcopy_ in any case go through the
	 * SharePointBackup.xml template. All other files are zipped unchanged.
	 */
	protected boolean processSharePointFiles(ZipOutputStream out,
			String sourceFolder, File folderName, String parentFolder) {
		LOGGER.log(Level.INFO, "Processing config files for folder "
				+ folderName.getAbsolutePath());
		boolean bResult = true;
		File newFileName;

		String currentPath = sourceFolder + "/" + folderName.getName();
		File arcserveFolder = new File(currentPath);
		File[] arcserveFlds = arcserveFolder.listFiles();
		if (arcserveFlds != null) {
			for (int i = 0; i < arcserveFlds.length && bResult; i++) {
				File file = arcserveFlds[i];
				if (file.getName().toLowerCase().contains("backup_")
						|| file.getName().contains("Backup_")
						|| file.getName().toLowerCase()
								.contains("sharepointcopy_")
						|| file.getName().contains("SharePointCopy_")) {
					newFileName = updater.ProcessConfigurationFile(file,
							"SharePointBackup.xml");

					if (newFileName != null) {
						bResult = doZipFile(out, newFileName, parentFolder
								+ "/" + folderName.getName() + "/"
								+ file.getName());
						newFileName.delete();
						continue;
					} else {
						bResult = false;
					}
				}

				bResult = doZipFile(out, file, parentFolder + "/"
						+ folderName.getName() + "/" + file.getName());

			}
		}
		return bResult;
	}

	/**
	 * Only the Scheduled subfolder is read. Files containing assuredrecovery- in any case are
	 * converted with AssuredRecovery.xml, and every entry sits under
	 * parentFolder/<folder>/Scheduled/.
	 */
	protected boolean processAssuredRecoveryFiles(ZipOutputStream out,
			String sourceFolder, File folderName, String parentFolder) {
		LOGGER.log(Level.INFO, "Processing config files for folder "
				+ folderName.getAbsolutePath() + "/Scheduled");
		boolean bResult = true;
		File newFileName;

		// Any files placed directly in the folder itself, outside Scheduled, are not collected.
		String currentPath = sourceFolder + "/" + folderName.getName()
				+ "/Scheduled";
		File arcserveFolder = new File(currentPath);
		File[] arcserveFlds = arcserveFolder.listFiles();
		if (arcserveFlds != null) {
			for (int i = 0; i < arcserveFlds.length && bResult; i++) {
				File file = arcserveFlds[i];
				if (file.getName().toLowerCase().contains("assuredrecovery-")
						|| file.getName().contains("AssuredRecovery-")) {
					newFileName = updater.ProcessConfigurationFile(file,
							"AssuredRecovery.xml");

					if (newFileName != null) {
						bResult = doZipFile(out, newFileName, parentFolder
								+ "/" + folderName.getName() + "/Scheduled"
								+ "/" + file.getName());
						newFileName.delete();
						continue;
					} else {
						bResult = false;
					}
				}

				bResult = doZipFile(out, file, parentFolder + "/"
						+ folderName.getName() + "/Scheduled" + "/"
						+ file.getName());

			}
		}
		return bResult;
	}

	/**
	 * Files containing datastore_ in any case go through the DataStore.xml template. All other
	 * files of the folder are zipped unchanged.
	 */
	protected boolean processDataStoreFiles(ZipOutputStream out,
			String sourceFolder, File folderName, String parentFolder) {
		LOGGER.log(Level.INFO, "Processing config files for folder "
				+ folderName.getAbsolutePath());
		boolean bResult = true;
		File newFileName;

		String currentPath = sourceFolder + "/" + folderName.getName();
		File arcserveFolder = new File(currentPath);
		File[] arcserveFlds = arcserveFolder.listFiles();
		if (arcserveFlds != null) {
			for (int i = 0; i < arcserveFlds.length && bResult; i++) {
				File file = arcserveFlds[i];
				if (file.getName().toLowerCase().contains("datastore_")
						|| file.getName().contains("DataStore_")) {
					newFileName = updater.ProcessConfigurationFile(file,
							"DataStore.xml");

					if (newFileName != null) {
						bResult = doZipFile(out, newFileName, parentFolder
								+ "/" + folderName.getName() + "/"
								+ file.getName());
						newFileName.delete();
						continue;
					} else {
						bResult = false;
					}
				}

				bResult = doZipFile(out, file, parentFolder + "/"
						+ folderName.getName() + "/" + file.getName());

			}
		}
		return bResult;
	}

	/**
	 * Every file of the folder goes through the RPSPolicy.xml template, with no name filter. The
	 * first null conversion or failed zip stops the loop.
	 */
	protected boolean processPolicyFiles(ZipOutputStream out,
			String sourceFolder, File folderName, String parentFolder) {
		LOGGER.log(Level.INFO, "Processing config files for folder "
				+ folderName.getAbsolutePath());
		boolean bResult = true;
		File newFileName;

		String currentPath = sourceFolder + "/" + folderName.getName();
		File arcserveFolder = new File(currentPath);
		File[] arcserveFlds = arcserveFolder.listFiles();
		if (arcserveFlds != null) {
			for (int i = 0; i < arcserveFlds.length && bResult; i++) {
				File file = arcserveFlds[i];

				newFileName = updater.ProcessConfigurationFile(file,
						"RPSPolicy.xml");

				if (newFileName != null) {
					bResult = doZipFile(out, newFileName, parentFolder + "/"
							+ folderName.getName() + "/" + file.getName());
					newFileName.delete();
				} else {
					bResult = false;
				}
			}
		}
		return bResult;
	}

	/**
	 * Zips the top level of the arcserveConfig folder under agentConfig/. Known subfolder names go
	 * to their process* helper; other subfolders are copied whole. Known top-level XML files are
	 * converted through the updater before zipping.
	 */
	protected boolean collectConfigurationFiles(ZipOutputStream out,
			Properties prop) {
		boolean bResult = true;
		try {
			// This must come before the loop, because every process* helper called below
			// dereferences the updater.
			updater = new ConfigFilesUpdater("DiagnoseConfig.ini");

			File arcserveCfgFolder = new File(arcserveConfig);
			File[] arcserveCfg = arcserveCfgFolder.listFiles();
			File newFileName;

			if (arcserveCfg != null) {
				// The scan stops at the first entry that fails, so the remaining configuration
				// files are not collected.
				for (int i = 0; i < arcserveCfg.length && bResult; i++) {
					File file = arcserveCfg[i];

					if (file.isDirectory()) {

						// Directory names are matched exactly and case-sensitively. A folder named
						// "policy" therefore falls through to the generic copy at the bottom.
						if (file.getName().contentEquals("VMConfiguration")) {
							bResult = processVMConfigurationFiles(out,
									arcserveConfig, file, "agentConfig");
						} else if (file.getName().contentEquals("Policy")) {
							bResult = processPolicyFiles(out, arcserveConfig,
									file, "agentConfig");
						} else if (file.getName().contentEquals("CIFS")) {
							bResult = processCIFSFiles(out, arcserveConfig,
									file, "agentConfig");
						} else if (file.getName().contentEquals("AFJobQueue")) {
							bResult = processVSBFiles(out, arcserveConfig, file,
									"agentConfig");
						} else if (file.getName().contentEquals("Office365")) {
							bResult = processOffice365Files(out, arcserveConfig,
									file, "agentConfig");
						} else if (file.getName().contentEquals("SharePoint")) {
							bResult = processSharePointFiles(out, arcserveConfig,
									file, "agentConfig");
						} else if (file.getName().contentEquals(
								"AssuredRecovery")) {
							bResult = processAssuredRecoveryFiles(out,
									arcserveConfig, file, "agentConfig");
						}
						else if (file.getName().contentEquals("DataStore")) {
							bResult = processDataStoreFiles(out,
									arcserveConfig, file, "agentConfig");
						} else {
							// collectLog is false, so every file in the subtree is kept, not only
							// the log files.
							bResult = zipFiles(out, arcserveConfig, file,
									"agentConfig", false);
						}
					} else {

						// Each check is a lowercase substring test. A converted file continues the
						// loop; a null conversion falls through to the next checks and finally to
						// the plain copy.
						if (file.getName().toLowerCase()
								.contains("storageappliancedetails.xml")) {
							newFileName = updater
									.ProcessConfigurationFile(file,
											"StorageApplianceDetails.xml");
							if (newFileName != null) {
								bResult = doZipFile(out, newFileName,
										"agentConfig/" + file.getName());
								newFileName.delete();
								continue;
							} else {
								bResult = false;
							}
						}

						if (file.getName().toLowerCase()
								.contains("backupconfiguration.xml")) {
							newFileName = updater
									.ProcessConfigurationFile(file,
											"BackupConfiguration.xml");
							if (newFileName != null) {
								bResult = doZipFile(out, newFileName,
										"agentConfig/" + file.getName());
								newFileName.delete();
								continue;
							} else {
								bResult = false;
							}
						}
						if (file.getName().toLowerCase()
								.contains("remoterpsconfiguration.xml")) {
							newFileName = updater
									.ProcessConfigurationFile(file,
											"RemoteRPSConfiguration.xml");
							if (newFileName != null) {
								bResult = doZipFile(out, newFileName,
										"agentConfig/" + file.getName());
								newFileName.delete();
								continue;
							} else {
								bResult = false;
							}
						}

						if (file.getName().toLowerCase()
								.contains("archiveconfiguration.xml")) {
							newFileName = updater
									.ProcessConfigurationFile(file,
											"ArchiveConfiguration.xml");
							if (newFileName != null) {
								bResult = doZipFile(out, newFileName,
										"agentConfig/" + file.getName());
								newFileName.delete();
								continue;
							} else {
								bResult = false;
							}
						}
						if (file.getName()
								.toLowerCase()
								.contains("archivesourcedeleteconfiguration.xml")) {
							newFileName = updater
									.ProcessConfigurationFile(file,
											"ArchiveSourceDeleteConfiguration.xml");
							if (newFileName != null) {
								bResult = doZipFile(out, newFileName,
										"agentConfig/" + file.getName());
								newFileName.delete();
								continue;
							} else {
								bResult = false;
							}
						}
						if (file.getName()
								.toLowerCase()
								.contains("scheduledexportconfiguration.xml")) {
							newFileName = updater.ProcessConfigurationFile(
									file, "ScheduledExportConfiguration.xml");
							if (newFileName != null) {
								bResult = doZipFile(out, newFileName,
										"agentConfig/" + file.getName());
								newFileName.delete();
								continue;
							} else {
								bResult = false;
							}
						}
						if (file.getName().toLowerCase()
								.contains("preferencesconfiguration.xml")) {
							newFileName = updater
									.ProcessConfigurationFile(file,
											"PreferencesConfiguration.xml");
							if (newFileName != null) {
								bResult = doZipFile(out, newFileName,
										"agentConfig/" + file.getName());
								newFileName.delete();
								continue;
							} else {
								bResult = false;
							}
						}

						// Top-level files that match none of the names are stored unchanged.
						bResult = doZipFile(out, file, "agentConfig/"
								+ file.getName());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			bResult = false;
		}

		return bResult;

	}

	/**
	 * Writes the vssadmin listings of writers, providers and volumes into VSSCommand.log, each
	 * after its own header line, then zips the file to SystemInformation/ and deletes it.
	 */
	protected boolean collectVSSLogs(ZipOutputStream out) {
		boolean bResult = false;
		LOGGER.log(Level.INFO, "Collecting VSS logs...");

		// The old file is deleted first because appendLineToFile and executeCmd only ever append.
		File vssCommandOutPut = new File("VSSCommand.log");
		if (vssCommandOutPut.exists())
			vssCommandOutPut.delete();

		appendLineToFile(vssCommandOutPut.getName(), "\n\n Status of  VSS Writers: ");
		if (!executeCmd("vssadmin list writers", vssCommandOutPut.getName())) {
			LOGGER.log(Level.SEVERE, "Error while running \"vssadmin list writers\"..."
					);
		}

		appendLineToFile(vssCommandOutPut.getName(), "\n\n Status of  VSS Providers:");
		if (!executeCmd("vssadmin list providers", vssCommandOutPut.getName())) {
			LOGGER.log(
					Level.SEVERE, "Error while running \"vssadmin list providers\"..."
					);
		}

		
		appendLineToFile(vssCommandOutPut.getName(), "\n\n Status of  VSS Volumes:");
		if (!executeCmd("vssadmin list volumes", vssCommandOutPut.getName())) {
			LOGGER.log(Level.SEVERE, "Error while running \"vssadmin list volumes\"..."
			);
		}

		// The result depends only on zipping the file. A failed vssadmin run still leaves its
		// header in the log.
		bResult = doZipFile(out, vssCommandOutPut,
				"SystemInformation/VSSCommand.log");
		vssCommandOutPut.delete();
		return bResult;
	}

	/**
	 * Collects ipconfig /all, the local host name and address, and netstat -abo into
	 * NetworkInfo.log, in that order, then zips the file and deletes it.
	 */
	protected boolean collectNetWorkInfo(ZipOutputStream out) {
		boolean bResult = false;
		LOGGER.log(Level.INFO, "Collecting Network Info...");

		File networkOutPut = new File("NetworkInfo.log");
		if (networkOutPut.exists())
			networkOutPut.delete();
		if (!executeCmd("ipconfig /all", networkOutPut.getName())) {
			LOGGER.log(Level.SEVERE, "Error while running \"ipconfig /all\"..."
					);
		}

		// A host that cannot be resolved only skips these four lines; netstat still runs.
		try {
			InetAddress inetAddress = InetAddress.getLocalHost();
			appendLineToFile(networkOutPut.getName(), "");
			appendLineToFile(networkOutPut.getName(), "NS Lookup::");
			appendLineToFile(networkOutPut.getName(), "Host: " +
					inetAddress.getHostName());
			appendLineToFile(networkOutPut.getName(),"IP Address: " +
					inetAddress.getHostAddress());
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		if (!executeCmd("netstat -abo", networkOutPut.getName())) {
			LOGGER.log(Level.SEVERE, "Error while running \"netstat -abo\"..."
					);
		}
		bResult = doZipFile(out, networkOutPut,
				"SystemInformation/NetworkInfo.log");
		networkOutPut.delete();
		return bResult;
	}

	/**
	 * Appends three tasklist variants to TaskListInfo.log and zips it, then exports msinfo32
	 * output to <host>_SYSSUM.NFO and zips that too.
	 */
	protected boolean collectTaskListInfo(ZipOutputStream out)
			throws UnknownHostException {
		boolean bResult = false;

		LOGGER.log(Level.INFO, "Collecting task list info logs...");

		File taskOutPut = new File("TaskListInfo.log");
		if (taskOutPut.exists())
			taskOutPut.delete();

		appendLineToFile(taskOutPut.getName(), "\n\n tasklist /M Output:");
		if (executeCmd("tasklist /M", taskOutPut.getName())) {

		}

		appendLineToFile(taskOutPut.getName(), "\n\n tasklist Output:");
		if (executeCmd("tasklist", taskOutPut.getName())) {

		}

		appendLineToFile(taskOutPut.getName(), "\n\n tasklist /SVC Output:");
		if (executeCmd("tasklist /SVC", taskOutPut.getName())) {

		}
		// This result is overwritten below, so the method reports only the msinfo32 step.
		bResult = doZipFile(out, taskOutPut,
				"SystemInformation/TaskListInfo.log");
		taskOutPut.delete();

		String NFO_FileName = getHostName() + "_" + "SYSSUM.NFO";
		// msinfo32 /nfo writes the file itself, so executeCmd gets a null log name.
		String SystemInfoCollector = "msinfo32 /nfo " + NFO_FileName;

		File SystemInfo = new File(NFO_FileName);
		if (SystemInfo.exists())
			SystemInfo.delete();

		if (executeCmd(SystemInfoCollector, null)
				&& doZipFile(out, SystemInfo, "SystemInformation/"
						+ NFO_FileName)) {
			bResult = true;
		} else {
			bResult = false;
			LOGGER.log(Level.SEVERE, "Failed to collect SystemInformation.");
		}

		// The NFO file is deleted even when the export or the zip failed.
		SystemInfo.delete();
		return bResult;
	}

	/**
	 * Appends the fltmc, fltmc filters and fltmc instances output to FltmcInfo.log, each after a
	 * header line. Command failures are ignored, and the result comes from the zip step.
	 */
	protected boolean collectfltmcInfo(ZipOutputStream out)
			throws UnknownHostException {
		boolean bResult = false;

		LOGGER.log(Level.INFO, "Collecting fltmc information ...");

		File fltmcOutPut = new File("FltmcInfo.log");
		if (fltmcOutPut.exists())
			fltmcOutPut.delete();

		appendLineToFile(fltmcOutPut.getName(), "\n\nfltmc Output:");
		if (executeCmd("fltmc", fltmcOutPut.getName())) {

		}

		appendLineToFile(fltmcOutPut.getName(), "\n\nfltmc filters Output:");
		if (executeCmd("fltmc filters", fltmcOutPut.getName())) {

		}

		appendLineToFile(fltmcOutPut.getName(), "\n\nfltmc instances Output:");
		if (executeCmd("fltmc instances", fltmcOutPut.getName())) {

		}
		bResult = doZipFile(out, fltmcOutPut, "SystemInformation/FltmcInfo.log");
		fltmcOutPut.delete();

		return bResult;
	}

	/**
	 * Stores the NET USE output, after a header, in NETUSE.log under SystemInformation/. Only the
	 * zip result is returned.
	 */
	protected boolean collectNetUseInfo(ZipOutputStream out)
			throws UnknownHostException {
		boolean bResult = false;

		LOGGER.log(Level.INFO, "Collecting net use information ...");

		File netUseOutPut = new File("NETUSE.log");
		if (netUseOutPut.exists())
			netUseOutPut.delete();

		appendLineToFile(netUseOutPut.getName(), "\n\nNET USE Output:");
		if (executeCmd("NET USE", netUseOutPut.getName())) {

		}
		bResult = doZipFile(out, netUseOutPut, "SystemInformation/NETUSE.log");
		netUseOutPut.delete();
		return bResult;
	}

	/**
	 * Stores the wmic qfe list output in WmicQfeList.log under SystemInformation/. Only the zip
	 * result is returned.
	 */
	protected boolean collectWmicQfeListInfo(ZipOutputStream out)
			throws UnknownHostException {
		boolean bResult = false;

		LOGGER.log(Level.INFO, "Collecting wmic qfe list information ...");

		File wmicOutPut = new File("WmicQfeList.log");
		if (wmicOutPut.exists())
			wmicOutPut.delete();

		appendLineToFile(wmicOutPut.getName(), "\n\nwmic qfe list Output:");
		if (executeCmd("wmic qfe list", wmicOutPut.getName())) {

		}
		bResult = doZipFile(out, wmicOutPut,
				"SystemInformation/WmicQfeList.log");
		wmicOutPut.delete();

		return bResult;
	}

	/**
	 * Lists every service, then three specific services, into ScQuery.log. The space after
	 * "state=" is part of the sc syntax, and only the zip result is returned.
	 */
	protected boolean ScQueryInfo(ZipOutputStream out)
			throws UnknownHostException {
		boolean bResult = false;

		LOGGER.log(Level.INFO, "Collecting sc query information ...");

		File scQueryOutPut = new File("ScQuery.log");
		if (scQueryOutPut.exists())
			scQueryOutPut.delete();

		appendLineToFile(scQueryOutPut.getName(), "\n\nsc query state= all Output:");
		if (executeCmd("sc query state= all", scQueryOutPut.getName())) {

		}

		appendLineToFile(scQueryOutPut.getName(), "\n\nsc query afstorhba Output:");
		if (executeCmd("sc query afstorhba", scQueryOutPut.getName())) {

		}

		appendLineToFile(scQueryOutPut.getName(), "\n\nsc query arcflashvoldrv Output:");
		if (executeCmd("sc query arcflashvoldrv", scQueryOutPut.getName())) {

		}

		appendLineToFile(scQueryOutPut.getName(), "\n\nsc query Afflt Output:");
		if (executeCmd("sc query Afflt", scQueryOutPut.getName())) {

		}

		bResult = doZipFile(out, scQueryOutPut, "SystemInformation/ScQuery.log");
		scQueryOutPut.delete();

		return bResult;
	}

	/**
	 * Writes recursive dir listings of agentPath and of each configured role path into separate
	 * logs under agentLogs/. The return value is the zip result of the last log produced.
	 */
	protected boolean collectDirectoryBrowseInfo(ZipOutputStream out,
			Properties prop) throws UnknownHostException {
		boolean bResult = false;

		LOGGER.log(Level.INFO, "Collecting directory browse information of Engine folder...");

		File engineBrowseOutPut = new File("EngineDirectoryBrowse.log");
		if (engineBrowseOutPut.exists())
			engineBrowseOutPut.delete();

		// The path is wrapped in quotes so that cmd /c dir /s treats a path with spaces as one
		// argument.
		String agentPath = "\"" + prop.getProperty("agentPath") + "\"";

		appendLineToFile(engineBrowseOutPut.getName(),
				"\n\n directory browse of Engine folder Output: " + agentPath);
		String cmd = "cmd /c dir /s " + agentPath;
		if (executeCmd(cmd, engineBrowseOutPut.getName())) {

		}
		bResult = doZipFile(out, engineBrowseOutPut,
				"agentLogs/EngineDirectoryBrowse.log");
		engineBrowseOutPut.delete();

		if ((prop.getProperty("commonStorePath") != null)) {

			LOGGER.log(Level.INFO, "Collecting Directory browse information for common store folders of RPS...");
			File commonStoreBrowseOutPut = new File("CommonStorePathDirectoryBrowse.log");
			if (commonStoreBrowseOutPut.exists())
				commonStoreBrowseOutPut.delete();

			// commonStorePath is a comma-separated list, and each item is listed on its own. For
			// example, "D:\a,E:\b" runs cmd /c dir /s "D:\a" and then cmd /c dir /s "E:\b", both
			// appending to the same file.
			String[] CSPValues = prop.getProperty("commonStorePath").split(",");
			for (int i = 0; i < CSPValues.length; i++) {
				String commonStorePath = "\"" + CSPValues[i] + "\"";
				String cmd1 = "cmd /c dir /s " + commonStorePath;
				if (executeCmd(cmd1, commonStoreBrowseOutPut.getName())) {

				}

				// Here the header line is written after the listing it names, unlike the agentPath
				// header above.
				appendLineToFile(
						commonStoreBrowseOutPut.getName(),
						"\n\n directory browse of CommonStore folder Output: "
								+ commonStorePath);
			}

			bResult = doZipFile(out, commonStoreBrowseOutPut,
					"agentLogs/CommonStorePathDirectoryBrowse.log");
			commonStoreBrowseOutPut.delete();

		}
		if (prop.getProperty("dataRolePath") != null) {
			LOGGER.log(Level.INFO, "Collecting directory browse information for DataRolePath folder of RPS...");
			File dataRoleBrowseOutPut = new File("DataRolePathDirectoryBrowse.log");
			if (dataRoleBrowseOutPut.exists())
				dataRoleBrowseOutPut.delete();

			String[] DRPValues = prop.getProperty("dataRolePath").split(",");
			for (int i = 0; i < DRPValues.length; i++) {
				// Items containing the text null are skipped. A list such as "D:\d,null" lists
				// only D:\d.
				if (!DRPValues[i].contains("null")) {
					String dataRolePath = "\"" + DRPValues[i] + "\"";
					String cmd1 = "cmd /c dir /s " + dataRolePath;
					if (executeCmd(cmd1, dataRoleBrowseOutPut.getName())) {

					}

					appendLineToFile(
							dataRoleBrowseOutPut.getName(),
							"\n\n directory browse of DataRolePath folder Output: "
									+ dataRolePath);
				}
			}

			bResult = doZipFile(out, dataRoleBrowseOutPut,
					"agentLogs/DataRolePathDirectoryBrowse.log");
			dataRoleBrowseOutPut.delete();

		}
		if (prop.getProperty("hashRolePath") != null) {
			LOGGER.log(Level.INFO, "Collecting directory browse information for HashRolePath folders of RPS...");
			File hashRoleBrowseOutPut = new File("HashRolePathDirectoryBrowse.log");
			if (hashRoleBrowseOutPut.exists())
				hashRoleBrowseOutPut.delete();

			String[] HRPValues = prop.getProperty("hashRolePath").split(",");
			for (int i = 0; i < HRPValues.length; i++) {
				if (!HRPValues[i].contains("null")) {
					String hashRolePath = "\"" + HRPValues[i] + "\"";
					String cmd1 = "cmd /c dir /s " + hashRolePath;
					if (executeCmd(cmd1, hashRoleBrowseOutPut.getName())) {

					}
					appendLineToFile(
							hashRoleBrowseOutPut.getName(),
							"\n\n directory browse of HashRolePath folder Output: "
									+ hashRolePath);
				}

			}

			bResult = doZipFile(out, hashRoleBrowseOutPut,
					"agentLogs/HashRolePathDirectoryBrowse.log");
			hashRoleBrowseOutPut.delete();

		}
		if (prop.getProperty("indexRolePath") != null) {
			LOGGER.log(Level.INFO, "Collecting directory browse information for IndexRolePath folders of RPS...");
			File indexRoleBrowseOutPut = new File("IndexRolePathDirectoryBrowse.log");
			if (indexRoleBrowseOutPut.exists())
				indexRoleBrowseOutPut.delete();

			String[] IRPValues = prop.getProperty("indexRolePath").split(",");
			for (int i = 0; i < IRPValues.length; i++) {
				if (!IRPValues[i].contains("null")) {
					String indexRolePath = "\"" + IRPValues[i] + "\"";
					String cmd1 = "cmd /c dir /s " + indexRolePath;
					if (executeCmd(cmd1, indexRoleBrowseOutPut.getName())) {

					}
					appendLineToFile(
							indexRoleBrowseOutPut.getName(),
							"\n\n directory browse of IndexRolePath Output: "
									+ indexRolePath);
				}

			}

			bResult = doZipFile(out, indexRoleBrowseOutPut,
					"agentLogs/IndexRolePathDirectoryBrowse.log");
			indexRoleBrowseOutPut.delete();

		}
		// When none of the role properties is set, this is the result of the engine folder
		// listing.
		return bResult;
	}

	/**
	 * Runs reg query on arcserveReg recursively into Registry.log. The file is zipped only if the
	 * command ran, and it is deleted in both cases.
	 */
	protected boolean collectRegistryInfo(ZipOutputStream out) {
		boolean bResult = false;
		LOGGER.log(Level.INFO, "Collecting Registry Information...");
		File regCommandOutPut = new File("Registry.log");
		if (regCommandOutPut.exists())
			regCommandOutPut.delete();

		if (executeCmd("reg query " + arcserveReg + " /s",
				regCommandOutPut.getName()))
			bResult = doZipFile(out, regCommandOutPut,
					"SystemInformation/Registry.log");
		regCommandOutPut.delete();
		return bResult;
	}

	/**
	 * Zips the direct *log files of asbuBaseLog and the *log files of every subfolder tree, under
	 * asbuBaseLogs/. It stops at the first failure.
	 */
	protected boolean collectasbuBaseLogFile(ZipOutputStream out)
			throws ParseException {
		boolean bResult = true;
		File arcserveLogFolder = new File(asbuBaseLog);
		File[] arcserveLogs = arcserveLogFolder.listFiles();
		if (arcserveLogs != null) {
			for (int i = 0; i < arcserveLogs.length && bResult; i++) {
				File file = arcserveLogs[i];
				if (file.isDirectory()) {
					bResult = zipFiles(out, asbuBaseLog, file, "asbuBaseLogs",
							true);

				} else if (file.getName().toLowerCase().endsWith("log")) {

					bResult = doZipFile(out, file, "asbuBaseLogs/"
							+ file.getName());
				}
			}
		}
		return bResult;
	}

	/**
	 * The range test applies to top-level entries only. A subfolder modified in range has all of
	 * its log files zipped, whatever their own modification times.
	 */
	protected boolean collectasbuBaseLogFile(ZipOutputStream out,
			String fromDate, String toDate) throws ParseException {
		boolean bResult = true;
		Date d1 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse(fromDate);
		Date d2 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse(toDate);
		long from = d1.getTime();
		long to = d2.getTime();
		File arcserveLogFolder = new File(asbuBaseLog);
		File[] arcserveLogs = arcserveLogFolder.listFiles();
		if (arcserveLogs != null) {
			for (int i = 0; i < arcserveLogs.length && bResult; i++) {
				File file = arcserveLogs[i];
				long lastModifiedDate = file.lastModified();
				if ((from <= lastModifiedDate) && (to >= lastModifiedDate)) {

					if (file.isDirectory()) {
						bResult = zipFiles(out, asbuBaseLog, file,
								"asbuBaseLogs", true);

					} else if (file.getName().toLowerCase().endsWith("log")) {
						bResult = doZipFile(out, file, "asbuBaseLogs/"
								+ file.getName());
					}
				}
			}
		}
		return bResult;
	}

	/**
	 * Same walk as collectasbuBaseLogFile, over asbuAgentLog, with entries under asbuAgentLogs/.
	 */
	protected boolean collectasbuAgentLogFile(ZipOutputStream out)
			throws ParseException {
		boolean bResult = true;
		File arcserveLogFolder = new File(asbuAgentLog);
		File[] arcserveLogs = arcserveLogFolder.listFiles();
		if (arcserveLogs != null) {
			for (int i = 0; i < arcserveLogs.length && bResult; i++) {
				File file = arcserveLogs[i];
				if (file.isDirectory()) {
					bResult = zipFiles(out, asbuAgentLog, file,
							"asbuAgentLogs", true);

				} else if (file.getName().toLowerCase().endsWith("log")) {

					bResult = doZipFile(out, file, "asbuAgentLogs/"
							+ file.getName());
				}
			}
		}
		return bResult;
	}

	/**
	 * This is the date-filtered form of the agent walk. As in the base version, only top-level
	 * modification times are compared with the bounds.
	 */
	protected boolean collectasbuAgentLogFile(ZipOutputStream out,
			String fromDate, String toDate) throws ParseException {
		boolean bResult = true;
		Date d1 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse(fromDate);
		Date d2 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse(toDate);
		long from = d1.getTime();
		long to = d2.getTime();
		File arcserveLogFolder = new File(asbuAgentLog);
		File[] arcserveLogs = arcserveLogFolder.listFiles();
		if (arcserveLogs != null) {
			for (int i = 0; i < arcserveLogs.length && bResult; i++) {
				File file = arcserveLogs[i];
				long lastModifiedDate = file.lastModified();
				if ((from <= lastModifiedDate) && (to >= lastModifiedDate)) {

					if (file.isDirectory()) {
						bResult = zipFiles(out, asbuAgentLog, file,
								"asbuAgentLogs", true);

					} else if (file.getName().toLowerCase().endsWith("log")) {
						bResult = doZipFile(out, file, "asbuAgentLogs/"
								+ file.getName());
					}
				}
			}
		}
		return bResult;
	}
	/**
	 * Zips the whole top level of UDPHostBasedVMFolder under "UDP Host-Based VM Backup/". The loop
	 * does not stop on failure, so the method returns the result of the last entry.
	 */
	protected boolean collectUDPHostBasedVMFolder(ZipOutputStream out,Properties prop) {
		boolean bResult = true;
		File udpHVMFolder = new File(UDPHostBasedVMFolder);
		File[] udpHVMFolderFiles = udpHVMFolder.listFiles();
		if (udpHVMFolderFiles != null) {
			for (int i = 0; i < udpHVMFolderFiles.length; i++) {
				File file = udpHVMFolderFiles[i];
				if(file.isDirectory())
				{
					// Files directly inside each top-level subfolder are all kept. Deeper levels
					// pass through zipFiles with collectLog true and keep only *log files.
					bResult = zipFilesOfUDPHVM(out, UDPHostBasedVMFolder, file,
						"UDP Host-Based VM Backup", true);
				}
				else
				{
					bResult = doZipFile(out, file, "UDP Host-Based VM Backup/" + file.getName());
				}
			}
		}
		return bResult;
	}

	/**
	 * Zips the agent logs folder under agentLogs/ and then the *log files of tomcatLog under
	 * tomcatLogs/. Only the agent log part can stop early or set the returned flag.
	 */
	protected boolean collectUDPLogFile(ZipOutputStream out, Properties prop)
			throws ParseException {
		File dumpActivityLog = new File("dumpActivityLog.log");
		if (dumpActivityLog.exists())
			dumpActivityLog.delete();
		if (!executeCmd(binFolder +
				"\\CmdUtil.exe /db /dump /actlog", dumpActivityLog.getName())) {
			LOGGER.log(
					Level.SEVERE, "Error while dumping activity log from SQLLite DB\"..."
					);
		}
		if (dumpActivityLog.exists())
			dumpActivityLog.delete();

		boolean bResult = true;
		File arcserveLogFolder = new File(arcserveLog);
		File[] arcserveLogs = arcserveLogFolder.listFiles();
		if (arcserveLogs != null) {
			for (int i = 0; i < arcserveLogs.length && bResult; i++) {
				File file = arcserveLogs[i];
				// Subfolders whose names lack LogHistory are copied recursively, keeping only *log
				// files. LogHistory folders depend on the SkipLogHistory value in the branch
				// below.
				if (file.isDirectory() && !file.getName().contains("LogHistory")) {
					bResult = zipFiles(out, arcserveLog, file, "agentLogs",
							true);

				} else if (file.isDirectory() && file.getName().contains("LogHistory") && prop.get("SkipLogHistory").equals(0)) {
					LOGGER.log(Level.INFO, "Collecting log history");
					bResult = zipFiles(out, arcserveLog, file, "agentLogs",
							true);
					
				}
				else if (file.getName().toLowerCase().endsWith("log")) {
						bResult = doZipFile(out, file, "agentLogs/"
								+ file.getName());
					
					
				}
				// This check follows the zip branch above, so a .destcollect.log file is added to
				// the archive before it is deleted from disk.
				if (file.getName().toLowerCase().endsWith(".destcollect.log")) {
					{
						
						file.delete();
					}

				}

			}
		}

		// Zip failures in this loop are only logged by doZipFile and do not affect the returned
		// value.
		File tomcatLogFolder = new File(tomcatLog);
		File[] tomcatLogs = tomcatLogFolder.listFiles();
		if (tomcatLogs != null) {
			for (int i = 0; i < tomcatLogs.length; i++) {
				File file = tomcatLogs[i];
				if (file.getName().endsWith("log")) {
					LOGGER.log(Level.INFO, "Collect log " + file.getName());
					doZipFile(out, file, "tomcatLogs/" + file.getName());
				}
			}
		}
		return bResult;
	}

	/**
	 * This is the date-filtered version of collectUDPLogFile. The same inclusive bounds apply to
	 * the agent entries and to the tomcatLog files.
	 */
	protected boolean collectUDPLogFile(ZipOutputStream out, Properties prop,
			String fromDate, String toDate) throws ParseException {
		File dumpActivityLog = new File("dumpActivityLog.log");
		if (dumpActivityLog.exists())
			dumpActivityLog.delete();
		if (!executeCmd(binFolder +
				"\\CmdUtil.exe /db /dump /actlog", dumpActivityLog.getName())) {
			LOGGER.log(
					Level.SEVERE, "Error while dumping activity log from SQLLite DB\"..."
					);
		}
		if (dumpActivityLog.exists())
			dumpActivityLog.delete();

		Date d1 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse(fromDate);
		Date d2 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse(toDate);
		long from = d1.getTime();
		long to = d2.getTime();
		boolean bResult = true;

		File arcserveLogFolder = new File(arcserveLog);
		File[] arcserveLogs = arcserveLogFolder.listFiles();
		if (arcserveLogs != null) {
			for (int i = 0; i < arcserveLogs.length && bResult; i++) {
				File file = arcserveLogs[i];
				long lastModifiedDate = file.lastModified();
				if ((from <= lastModifiedDate) && (to >= lastModifiedDate)) {
					if (file.isDirectory() && !file.getName().contains("LogHistory")) {
						bResult = zipFiles(out, arcserveLog, file, "agentLogs",
								true);

					} else if (file.isDirectory() && file.getName().contains("LogHistory") && prop.get("SkipLogHistory").equals(0)) {
						
						LOGGER.log(Level.INFO, "Collecting log history");
						bResult = zipFiles(out, arcserveLog, file, "agentLogs",
								true);
						
					}
					else if (file.getName().toLowerCase().endsWith("log")) {
							bResult = doZipFile(out, file, "agentLogs/"
									+ file.getName());
						

					}
					if (file.getName().toLowerCase()
							.endsWith(".destcollect.log")) {
						{
							
							file.delete();
						}

					}
				}
			}
		}

		File tomcatLogFolder = new File(tomcatLog);
		File[] tomcatLogs = tomcatLogFolder.listFiles();
		if (tomcatLogs != null) {
			for (int i = 0; i < tomcatLogs.length; i++) {
				File file = tomcatLogs[i];
				long lastModifiedDate = file.lastModified();
				if ((from <= lastModifiedDate) && (to >= lastModifiedDate)) {
					if (file.getName().endsWith("log")) {
						LOGGER.log(Level.INFO, "Collect log " + file.getName());
						doZipFile(out, file, "tomcatLogs/" + file.getName());
					}
				}
			}
		}
		return bResult;
	}

	/**
	 * Zips the "log" subfolder (any case) of one plugin, keeping *log files. For plugin P
	 * containing log\a.log, the entry becomes \CCI\P/log/a.log, because the prefix uses
	 * backslashes and zipFiles joins with '/'.
	 */
	protected boolean collectPluginLog(File pluginFolder, ZipOutputStream out,
			String pluginName) {
		boolean bResult = true;
		File[] plugins = pluginFolder.listFiles();
		if (plugins != null) {
			for (int i = 0; i < plugins.length && bResult; i++) {
				File file = plugins[i];
				if (file.isDirectory()
						&& file.getName().toLowerCase().contentEquals("log")) {
					bResult = zipFiles(out, pluginFolder.getAbsolutePath(),
							file, "\\CCI" + "\\" + pluginName, true);
				}
			}
		}
		return bResult;
	}

	/**
	 * Calls collectPluginLog for every subfolder of the plugin folder, with the subfolder's name
	 * as the plugin name. It stops at the first failure.
	 */
	protected boolean collectPluginDetails(File pluginFolder,
			ZipOutputStream out) {
		boolean bResult = true;
		File[] plugins = pluginFolder.listFiles();
		if (plugins != null) {
			for (int i = 0; i < plugins.length && bResult; i++) {
				File file = plugins[i];
				if (file.isDirectory()) {
					bResult = collectPluginLog(file, out, file.getName());
				}
			}
		}
		return bResult;
	}

	/**
	 * In arcserveCCIFolder, a subfolder named "log" (any case) is zipped under \CCI/log/, and a
	 * subfolder named "plugin" is handed to collectPluginDetails. Other entries are ignored.
	 */
	protected boolean collectCCILogFiles(ZipOutputStream out)
			throws ParseException {
		boolean bResult = true;
		File arcserveLogFolder = new File(arcserveCCIFolder);
		File[] arcserveLogs = arcserveLogFolder.listFiles();
		if (arcserveLogs != null) {
			for (int i = 0; i < arcserveLogs.length && bResult; i++) {
				File file = arcserveLogs[i];
				if (file.isDirectory()) {
					if (file.getName().toLowerCase().contentEquals("log")) {
						bResult = zipFiles(out, arcserveCCIFolder, file, "\\CCI",
								true);
					}

					if (file.getName().toLowerCase().contentEquals("plugin")) {
						bResult = collectPluginDetails(file, out);
					}
				}

			}
		}
		return bResult;
	}

	/**
	 * This is the date-filtered version of the method above. The "log" and "plugin" folders are
	 * collected only if their own modification time falls in range.
	 */
	protected boolean collectCCILogFiles(ZipOutputStream out, String fromDate,
			String toDate) throws ParseException {
		Date d1 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse(fromDate);
		Date d2 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse(toDate);
		long from = d1.getTime();
		long to = d2.getTime();
		boolean bResult = true;
		File arcserveLogFolder = new File(arcserveCCIFolder);
		File[] arcserveLogs = arcserveLogFolder.listFiles();
		if (arcserveLogs != null) {
			for (int i = 0; i < arcserveLogs.length && bResult; i++) {
				File file = arcserveLogs[i];
				long lastModifiedDate = file.lastModified();
				if ((from <= lastModifiedDate) && (to >= lastModifiedDate)) {
					if (file.isDirectory()) {
						if (file.getName().toLowerCase().contentEquals("log")) {
							bResult = zipFiles(out, arcserveCCIFolder, file,
									"\\CCI", true);
						}

						if (file.getName().toLowerCase().contentEquals("plugin")) {
							bResult = collectPluginDetails(file, out);
						}
					}
				}
			}
		}
		return bResult;
	}

	/**
	 * Recursively zips folderName under parentFolder. Each level of recursion appends the folder
	 * name to the prefix, so parentFolder "agentLogs" with folder A/B/x.log gives the entry
	 * agentLogs/A/B/x.log. The scan stops at the first failure.
	 */
	private boolean zipFiles(ZipOutputStream out, String sourceFolder,
			File folderName, String parentFolder, boolean collectLog) {
		LOGGER.log(Level.INFO, "Collecting logs for folder "
				+ folderName.getAbsolutePath());
		boolean bResult = true;
		String currentPath = folderName.getAbsolutePath();
		File arcserveFolder = new File(currentPath);
		File[] arcserveFlds = arcserveFolder.listFiles();
		if (arcserveFlds != null) {
			for (int i = 0; i < arcserveFlds.length && bResult; i++) {
				File file = arcserveFlds[i];
				if (file.isDirectory()) {
					bResult = zipFiles(out, sourceFolder, file, parentFolder
							+ "/" + folderName.getName(), collectLog);

				} else {
					// With collectLog true, only names ending in "log" in any case are kept, with
					// no dot required; with false, every file is kept.
					if ((!collectLog) || file.getName().toLowerCase().endsWith("log"))
						bResult = doZipFile(out, file, parentFolder + "/"
								+ folderName.getName() + "/" + file.getName());
				}

			}
		}
		return bResult;
	}
	
	/**
	 * Like zipFiles, except that files at this first level are kept without the log-name filter.
	 * Subfolders delegate to zipFiles, where collectLog applies.
	 */
	private boolean zipFilesOfUDPHVM(ZipOutputStream out, String sourceFolder,
			File folderName, String parentFolder, boolean collectLog) {
		LOGGER.log(Level.INFO, "Collecting logs for folder "
				+ folderName.getAbsolutePath());
		boolean bResult = true;
		String currentPath = folderName.getAbsolutePath();
		File arcserveFolder = new File(currentPath);
		File[] arcserveFlds = arcserveFolder.listFiles();
		if (arcserveFlds != null) {
			for (int i = 0; i < arcserveFlds.length && bResult; i++) {
				File file = arcserveFlds[i];
				if (file.isDirectory()) {
					bResult = zipFiles(out, sourceFolder, file, parentFolder
							+ "/" + folderName.getName(), collectLog);

				} else {
					
						bResult = doZipFile(out, file, parentFolder + "/"
								+ folderName.getName() + "/" + file.getName());
				}

			}
		}
		return bResult;
	}

	@Override
	protected void mergeCmdLine(CommandLine cmdline, Properties prop) {
		super.mergeCmdLine(cmdline, prop);
		if (cmdline.hasOption("agentPath")) {
			prop.put("agentPath", cmdline.getOptionValue("agentPath"));
		}
		if (cmdline.hasOption("keepFile")) {
			prop.put("keepfile", true);
		}

	}

	@Override
	@SuppressWarnings("static-access")
	protected Options getOption() {
		Options options = super.getExportOption();
		OptionBuilder.withDescription("agentPath (Agent install folder, replaces the one read from the registry)");
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create("agentPath"));
		options.addOption("keepFile", false, "keep arcserveSupport.zip beside the encrypted file");
		return options;
	}

	/**
	 * Opens the file and passes it to the stream overload, with the file's modification time as
	 * the entry time. A missing file or a directory fails here with IOException, which is logged
	 * and returns false.
	 */
	public static boolean doZipFile(ZipOutputStream out, File file, String name) {
		try (FileInputStream inputStream = new FileInputStream(file)) {
			return doZipFile(out, inputStream, name, file.lastModified());
		} catch (IOException e) {
			e.printStackTrace();
			LOGGER.log(Level.SEVERE, "IOException in zipping file " + name + "." + e);
			return false;
		}

	}

	/**
	 * Writes one entry named name and copies the whole stream into it, 8192 bytes at a time. The
	 * entry is closed so that the next putNextEntry starts cleanly, and any IOException is logged
	 * and returns false.
	 */
	private static boolean doZipFile(ZipOutputStream out,
			InputStream inputStream, String name, long lastModifiedDateTime) {

		byte[] buf = new byte[8192];
		ZipEntry ze = new ZipEntry(name);
		ze.setTime(lastModifiedDateTime);

		try {
			// ZipOutputStream rejects a second entry with the same name by throwing ZipException.
			// Such a duplicate is therefore logged and reported as false.
			out.putNextEntry(ze);
			BufferedInputStream bis = new BufferedInputStream(inputStream);
			int len;
			while ((len = bis.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			bis.close();
			out.closeEntry();
			inputStream.close();

			return true;
		} catch (IOException e) {
			e.printStackTrace();
			LOGGER.log(Level.SEVERE, "IOException in zipping file " + name + "." + e);

		}
		return false;
	}

	/**
	 * Returns a new cipher on each call, initialised for encryption with KeyUtil.getKey(). The
	 * plain "DES" name leaves the mode and padding to the provider's defaults.
	 */
	protected Cipher getCipher() throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException {
		Cipher cipherEncrypt = Cipher.getInstance("DES");
		cipherEncrypt.init(Cipher.ENCRYPT_MODE, KeyUtil.getKey());
		return cipherEncrypt;
	}

	@Override
	protected String getCmdSynx() {
		return "arcserveAgentSupport.bat [OPTIONS]";
	}

}
