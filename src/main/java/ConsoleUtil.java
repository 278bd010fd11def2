/*
 * Reads installation and configuration values from the Windows registry by running the "reg query"
 * command and parsing its text output. Each public getter keeps its value in an instance field of
 * one shared ConsoleUtil object and asks the matching private *_Reg method only while that field
 * still holds its unset value. Each *_Reg method starts a reg process with stderr merged into
 * stdout, scans the lines for "<value name>    <type>", and returns the trimmed text after that
 * marker. If no line matches, the method returns null or a fixed default path, and I/O failures
 * reach the getters as IOException.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Fields cache one value per getter; a field left null, or 0 for logHistoryFlag, means the next
 * call queries the registry again.
 */
public class ConsoleUtil {

	/**
	 * Lazily created in getInstance; the constructor is private, so that method is the only way to
	 * get an instance.
	 */
	private static ConsoleUtil INSTANCE = null;
	private String  udpAgentInstallPath = null;
	private String  udpRootInstallPath = null;
	private String asbuAgentInstallPath = null;
	private String asbuBaseInstallPath = null;
	private String udpHVMInstallPath = null;
	private String displayVersion = null;
	private String fromDate = null;
	private String toDate = null;
	/**
	 * Raw output lines from getDSPath_Reg, kept as returned and not parsed further.
	 */
	private String[] ds_path = null;
	private String  buildMajor = null;
	private String commonStorePath = null;
	/**
	 * Zero doubles as "not read yet", so a stored value of 0 never stops the registry from being
	 * queried again.
	 */
	private int logHistoryFlag = 0;
	private String dataRolePath = null;
	private String hashRolePath = null;
	private String indexRolePath = null;
	private String CA_LICInstallPath = null;	
	private ConsoleUtil() {	}


	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static ConsoleUtil getInstance() {
		if(INSTANCE == null) {
			INSTANCE = new ConsoleUtil();
		}
		return INSTANCE;
	}

	/**
	 * When the lookup finds no value or throws IOException, the field stays null, so each later
	 * call runs reg again until a value is found.
	 */
	public String getDisplayVersion() {
		if(displayVersion == null) {
			try {
				displayVersion = getDisplayVersion_Reg();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return displayVersion;
	}
	public String getBuildMajor() {
		if(buildMajor == null)
		{
			try {
				buildMajor = getBuildMajor_Reg();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return buildMajor;
	}	


	/**
	 * Returns null when reg printed nothing; otherwise it returns every line of the search output,
	 * including any header or blank lines.
	 */
	public String[] getDataStorePaths() {
		if(ds_path==null)
		{
			try {
				ds_path = getDSPath_Reg();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ds_path;
	}

	public String getCommStorePath(String dsPath) {
		// Both branches query again, so a stored value is never reused. Each call reflects the
		// dsPath passed in. An IOException or a missing value gives null.
		if(commonStorePath==null)
		{
			try {
				commonStorePath = getCommStorePath_Reg(dsPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else
		{
			try 
			{
				commonStorePath = getCommStorePath_Reg(dsPath);
			}catch (IOException e)
			{
				e.printStackTrace();
				commonStorePath = null;
			}

		}
		return commonStorePath;
	}

	/**
	 * Like getCommStorePath, this queries on every call and returns the last result, replacing the
	 * previous value. A dsPath that is null or has no backslash raises an unchecked exception in
	 * getDataRolePath_Reg, and the IOException handlers here do not catch it.
	 */
	public String getDataRolePath(String dsPath) {
		if(dataRolePath==null)
		{
			try {
				dataRolePath = getDataRolePath_Reg(dsPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else
		{
			try 
			{
				dataRolePath = getDataRolePath_Reg(dsPath);
			}catch (IOException e)
			{
				e.printStackTrace();
				dataRolePath = null;
			}

		}
		return dataRolePath;
	}
	
	/**
	 * Same refresh-on-every-call pattern as getDataRolePath, reading the HashRole subkey next to
	 * the given key.
	 */
	public String getHashRolePath(String dsPath) {
		if(hashRolePath==null)
		{
			try {
				hashRolePath = getHashRolePath_Reg(dsPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else
		{
			try 
			{
				hashRolePath = getHashRolePath_Reg(dsPath);
			}catch (IOException e)
			{
				e.printStackTrace();
				hashRolePath = null;
			}

		}
		return hashRolePath;
	}

	/**
	 * Same refresh-on-every-call pattern as getDataRolePath, reading the IndexRole subkey next to
	 * the given key.
	 */
	public String getIndexRolePath(String dsPath) {
		if(indexRolePath==null)
		{
			try {
				indexRolePath = getIndexRolePath_Reg(dsPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else
		{
			try 
			{
				indexRolePath = getIndexRolePath_Reg(dsPath);
			}catch (IOException e)
			{
				e.printStackTrace();
				indexRolePath = null;
			}

		}
		return indexRolePath;
	}
	
	/**
	 * Returns the raw string stored in the registry value; it is not parsed as a date.
	 */
	public String getFromDatePath() {
		if(fromDate==null)
		{
			try {
				fromDate = getFromDate_Reg();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return fromDate;
	}

	public String getToDatePath() {
		if(toDate==null)
		{
			try {
				toDate = getToDate_Reg();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return toDate;
	}

	public String getasbuAgentPath() {
		if(asbuAgentInstallPath==null)
		{
			try {
				asbuAgentInstallPath = getasbuAgentPath_Reg();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return asbuAgentInstallPath;
	}

	/**
	 * A NumberFormatException from parsing the hex text is unchecked and passes through this catch
	 * to the caller.
	 */
	public int getLogHistoryFlag() {
		if(logHistoryFlag==0)
		{
			try {
				logHistoryFlag = getlogHistoryFlagValue_Reg();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return logHistoryFlag;
	}	


	/**
	 * Reads the same RootPath value as getRootPath, but its helper rewrites the folder name before
	 * caching it.
	 */
	public String getUDPHVMPath()
	{
		if(udpHVMInstallPath == null) 
		{
			try {
				udpHVMInstallPath = getUDPHVMInstallPath_Reg();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return udpHVMInstallPath;
	}

	
	public String getCA_LicPath()
	{
		
		if(CA_LICInstallPath == null) 
		{
			try {
				CA_LICInstallPath = getCA_LICInstallPath_Reg();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return CA_LICInstallPath;
	}
	
	public String getasbuBasePath() {
		if(asbuBaseInstallPath==null)
		{
			try {
				asbuBaseInstallPath = getasbuBasePath_Reg();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return asbuBaseInstallPath;
	}

	/**
	 * Two fallbacks apply. An IOException caches the backslash default set below, while a run with
	 * no matching line caches the forward-slash default returned by getAgentPath_Reg.
	 */
	public String getAgentPath() {
		if(udpAgentInstallPath == null) {
			try {
				udpAgentInstallPath = getAgentPath_Reg();

			} catch (IOException e) {
				e.printStackTrace();
				udpAgentInstallPath = "C:\\Program Files\\Arcserve\\Unified Data Protection\\Engine\\";
			}

		}

		return udpAgentInstallPath;
	}

	/**
	 * Same fallback scheme as getAgentPath, without the Engine subfolder.
	 */
	public String getRootPath() {
		if(udpRootInstallPath == null) {
			try {
				udpRootInstallPath = getRootPath_Reg();

			} catch (IOException e) {
				e.printStackTrace();
				udpRootInstallPath = "C:\\Program Files\\Arcserve\\Unified Data Protection\\";
			}

		}

		return udpRootInstallPath;
	}
	
	/**
	 * Builds the engine folder from RootPath. For example, an output line "    RootPath    REG_SZ
	 * D:\Apps\Tool" gives "D:\Apps\Tool\Engine\".
	 */
	private String getAgentPath_Reg() throws IOException{


		String[] cmd = { "reg", "query", "HKEY_LOCAL_MACHINE\\SOFTWARE\\Arcserve\\Unified Data Protection",
				"/v", "RootPath", "/t", "REG_SZ" };

		// To execute the command and to get the output, need to execute the process
		Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();

		// With the error stream merged, a message from reg about a missing key arrives here as
		// ordinary lines that do not match the marker, so it leads to the fallback return.
		InputStream inputStream =proc.getInputStream();
		InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		String line;
		while((line = bufferedReader.readLine()) != null)
		{
			// The marker relies on reg separating the value name and the type with exactly four
			// spaces; with other spacing no line would match.
			String key = "RootPath    REG_SZ";
			if(line.contains(key)){
				// Skips past the marker and trims the padding. Any spaces inside the path itself
				// are kept, because only the ends are trimmed.
				String subPath = line.substring(line.indexOf(key) + key.length()).trim();
				subPath = subPath + "\\Engine\\";				
				bufferedReader.close();
				return subPath;
			}
		}
		bufferedReader.close();
		// Reached when no line matched, such as when the value is absent. This default uses
		// forward slashes, unlike the backslash default in getAgentPath.
		return "C:/Program Files/Arcserve/Unified Data Protection/Engine/";
	}
	
	/**
	 * Reads InstallPath under the Wow6432Node key and returns it unchanged, or null if it is not
	 * found.
	 */
	private String getCA_LICInstallPath_Reg() throws IOException{


				String[] cmd = { "reg", "query", "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Arcserve\\License",
						"/v", "InstallPath", "/t", "REG_SZ" };

				// To execute the command and to get the output, need to execute the process
				Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();

				InputStream inputStream =proc.getInputStream();
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String line;
				while((line = bufferedReader.readLine()) != null)
				{
					String key = "InstallPath    REG_SZ";
					if(line.contains(key)){
						String subPath = line.substring(line.indexOf(key) + key.length()).trim();
						bufferedReader.close();
						return subPath;
					}
				}
				bufferedReader.close();
				return null;
	}


	/**
	 * The caller-supplied path is used as the full registry key, so it must be a complete key name
	 * such as one taken from getDataStorePaths output.
	 */
	private String getCommStorePath_Reg(String path) throws IOException{


		// The argument array is passed to ProcessBuilder without a shell, so spaces in the key
		// name need no quoting.
		String[] cmd = { "reg", "query",path,
				"/v", "StorePath", "/t", "REG_SZ" };

		// To execute the command and to get the output, need to execute the process
		Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();

		InputStream inputStream =proc.getInputStream();
		InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		String line;
		while((line = bufferedReader.readLine()) != null)
		{
			String key = "StorePath    REG_SZ";
			if(line.contains(key)){
				String subPath = line.substring(line.indexOf(key) + key.length()).trim();
				bufferedReader.close();
				return subPath;
			}
		}
		bufferedReader.close();
		return null;

	}

	/**
	 * Reads Path from the DataRole subkey that sits beside the given key, sharing its parent.
	 */
	private String getDataRolePath_Reg(String path) throws IOException{
		
		// Drops the last key segment. For example, "HKLM\A\B\CommStore" becomes "HKLM\A\B", and
		// the next line makes it "HKLM\A\B\GDD\DataRole".
		path = path.substring(0, path.lastIndexOf("\\"));
		path = path + "\\GDD\\DataRole";
		String[] cmd = { "reg", "query",path,
				"/v", "Path", "/t", "REG_MULTI_SZ" };

		// To execute the command and to get the output, need to execute the process
		Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();

		InputStream inputStream =proc.getInputStream();
		InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		String line;
		while((line = bufferedReader.readLine()) != null)
		{
			// For a REG_MULTI_SZ value the whole text after the type label comes back as one
			// string; the individual entries are not split apart.
			String key = "Path    REG_MULTI_SZ";
			if(line.contains(key)){
				String subPath = line.substring(line.indexOf(key) + key.length()).trim();
				bufferedReader.close();
				return subPath;
			}
		}
		bufferedReader.close();
		return null;

	}
	/**
	 * Same steps as getDataRolePath_Reg, using the HashRole subkey.
	 */
	private String getHashRolePath_Reg(String path) throws IOException{


		path = path.substring(0, path.lastIndexOf("\\"));
		path = path + "\\GDD\\HashRole";
		String[] cmd = { "reg", "query",path,
				"/v", "Path", "/t", "REG_MULTI_SZ" };

		// To execute the command and to get the output, need to execute the process
		Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();

		InputStream inputStream =proc.getInputStream();
		InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		String line;
		while((line = bufferedReader.readLine()) != null)
		{
			String key = "Path    REG_MULTI_SZ";
			if(line.contains(key)){
				String subPath = line.substring(line.indexOf(key) + key.length()).trim();
				bufferedReader.close();
				return subPath;
			}
		}
		bufferedReader.close();
		return null;

	}
	/**
	 * Same steps as getDataRolePath_Reg, using the IndexRole subkey.
	 */
	private String getIndexRolePath_Reg(String path) throws IOException{
		path = path.substring(0, path.lastIndexOf("\\"));
		path = path + "\\GDD\\IndexRole";

		String[] cmd = { "reg", "query",path,
				"/v", "Path", "/t", "REG_MULTI_SZ" };

		// To execute the command and to get the output, need to execute the process
		Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();

		InputStream inputStream =proc.getInputStream();
		InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		String line;
		while((line = bufferedReader.readLine()) != null)
		{
			String key = "Path    REG_MULTI_SZ";
			if(line.contains(key)){
				String subPath = line.substring(line.indexOf(key) + key.length()).trim();
				bufferedReader.close();
				return subPath;
			}
		}
		bufferedReader.close();
		return null;

	}

	/**
	 * Runs a recursive search (/s) under the DataStore key for the text CommStore (/f) and
	 * collects every output line with no filtering.
	 */
	private String[] getDSPath_Reg() throws IOException{

		// Accumulates the lines in the order reg prints them; its array copy is what the method
		// returns.
		List<String> ds_paths_list = new ArrayList<String>();
		String[] cmd = { "reg", "query","HKEY_LOCAL_MACHINE\\SOFTWARE\\Arcserve\\Unified Data Protection\\Engine\\DataStore",
				"/f", "CommStore", "/s" };
		String[] dsPath = null;
		// To execute the command and to get the output, need to execute the process
		Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();

		InputStream inputStream =proc.getInputStream();
		InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		String line;
		while((line = bufferedReader.readLine()) != null)
		{
			// The array is rebuilt after each added line, so after the loop it holds every line
			// read; if there was no output it stays null.
			ds_paths_list.add(line);			
			dsPath = ds_paths_list.toArray(new String[ds_paths_list.size()]);
		}
		bufferedReader.close();
		return dsPath;

	}

	/**
	 * Returns the FromDate text as stored, or null when no line matches.
	 */
	private String getFromDate_Reg() throws IOException{


		String[] cmd = { "reg", "query", "HKEY_LOCAL_MACHINE\\SOFTWARE\\Arcserve\\Unified Data Protection\\Engine",
				"/v","FromDate", "/t", "REG_SZ" };

		// To execute the command and to get the output, need to execute the process
		Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();

		InputStream inputStream =proc.getInputStream();
		InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		String line;
		while((line = bufferedReader.readLine()) != null)
		{
			String key = "FromDate    REG_SZ";
			if(line.contains(key)){
				String date = line.substring(line.indexOf(key) + key.length()).trim();
				bufferedReader.close();
				return date;
			}
		}
		bufferedReader.close();
		return null;

	}

	/**
	 * Returns the ToDate text as stored, or null when no line matches.
	 */
	private String getToDate_Reg() throws IOException{


		String[] cmd = { "reg", "query", "HKEY_LOCAL_MACHINE\\SOFTWARE\\Arcserve\\Unified Data Protection\\Engine",
				"/v","ToDate", "/t", "REG_SZ" };

		// To execute the command and to get the output, need to execute the process
		Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();

		InputStream inputStream =proc.getInputStream();
		InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		String line;
		while((line = bufferedReader.readLine()) != null)
		{
			String key = "ToDate    REG_SZ";
			if(line.contains(key)){
				String date = line.substring(line.indexOf(key) + key.length()).trim();
				bufferedReader.close();
				return date;
			}
		}
		bufferedReader.close();
		return null;

	}

	/**
	 * Reads DisplayVersion under the Version subkey and returns the trimmed text, or null.
	 */
	private String getDisplayVersion_Reg() throws IOException{


		String[] cmd = { "reg", "query", "HKEY_LOCAL_MACHINE\\SOFTWARE\\Arcserve\\Unified Data Protection\\Engine\\Version",
				"/v","DisplayVersion", "/t", "REG_SZ" };

		// To execute the command and to get the output, need to execute the process
		Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();

		InputStream inputStream =proc.getInputStream();
		InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		String line;
		while((line = bufferedReader.readLine()) != null)
		{
			String key = "DisplayVersion    REG_SZ";
			if(line.contains(key)){
				String version = line.substring(line.indexOf(key) + key.length()).trim();
				bufferedReader.close();
				return version;
			}
		}
		bufferedReader.close();
		return null;

	}

	/**
	 * Returns the Build value as text and does not convert it to a number; null when absent.
	 */
	private String getBuildMajor_Reg() throws IOException{


		String[] cmd = { "reg", "query", "HKEY_LOCAL_MACHINE\\SOFTWARE\\Arcserve\\Unified Data Protection\\Engine\\Version",
				"/v","Build", "/t", "REG_SZ" };

		// To execute the command and to get the output, need to execute the process
		Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();

		InputStream inputStream =proc.getInputStream();
		InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		String line;
		while((line = bufferedReader.readLine()) != null)
		{
			String key = "Build    REG_SZ";
			if(line.contains(key)){
				String build = line.substring(line.indexOf(key) + key.length()).trim();
				bufferedReader.close();
				return build;
			}
		}
		bufferedReader.close();
		return null;

	}


	/**
	 * Takes RootPath and swaps every occurrence of one fixed folder-name substring for another. A
	 * value that contains the first name therefore yields the same path with the second name in
	 * its place.
	 */
	private String getUDPHVMInstallPath_Reg() throws IOException{

		String[] cmd = { "reg", "query", "HKEY_LOCAL_MACHINE\\SOFTWARE\\Arcserve\\Unified Data Protection",
				"/v", "RootPath", "/t", "REG_SZ" };

		// To execute the command and to get the output, need to execute the process
		Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();

		InputStream inputStream =proc.getInputStream();
		InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		String line;
		while((line = bufferedReader.readLine()) != null)
		{
			String key = "RootPath    REG_SZ";
			if(line.contains(key)){
				String subPath = line.substring(line.indexOf(key) + key.length()).trim();
				// The check before replace only controls whether the replacement runs; replace
				// would leave the string unchanged anyway when the text is absent.
				if (subPath.contains("Unified Data Protection"))
				{
					subPath = subPath.replace("Unified Data Protection", "UDP Host-Based VM Backup");
				}

				// Prints the computed path to standard output on each successful lookup; the
				// getter caches it, so this happens once per non-null result.
				System.out.println(subPath);

				bufferedReader.close();
				return subPath;
			}
		}
		bufferedReader.close();
		return null;
	}

	/**
	 * Declares NumberFormatException, which is unchecked, so malformed hex text reaches the caller
	 * of getLogHistoryFlag.
	 */
	private int getlogHistoryFlagValue_Reg() throws IOException,NumberFormatException{
		// Stays 0 when the value is missing, and that leaves getLogHistoryFlag free to query again
		// on a later call.
		int val = 0;


		String[] cmd = { "reg", "query", "HKEY_LOCAL_MACHINE\\SOFTWARE\\Arcserve\\Unified Data Protection\\Engine",
				"/v","SkipLogHistory", "/t", "REG_DWORD" };

		// To execute the command and to get the output, need to execute the process
		Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();

		InputStream inputStream =proc.getInputStream();
		InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		String line;
		while((line = bufferedReader.readLine()) != null)
		{
			String key = "SkipLogHistory    REG_DWORD";
			if(line.contains(key)){
				String hexValue = line.substring(line.indexOf(key) + key.length()).trim();		
				// REG_DWORD values are printed in hex with a 0x prefix
				hexValue = hexValue.startsWith("0x")?hexValue.substring(2):hexValue;
				// Parses in base 16. For example, "0x1" becomes "1" and then 1, and "0x10" becomes
				// "10" and then 16.
				val = Integer.parseInt(hexValue,16);
				
				bufferedReader.close();
				return val;
			}
		}
		bufferedReader.close();
		return val;

	}	


	/**
	 * Returns the trimmed RootPath text unchanged, with no subfolder appended.
	 */
	private String getRootPath_Reg() throws IOException{

		String[] cmd = { "reg", "query", "HKEY_LOCAL_MACHINE\\SOFTWARE\\Arcserve\\Unified Data Protection",
				"/v", "RootPath", "/t", "REG_SZ" };

		// To execute the command and to get the output, need to execute the process
		Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();

		InputStream inputStream =proc.getInputStream();
		InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		String line;
		while((line = bufferedReader.readLine()) != null)
		{
			String key = "RootPath    REG_SZ";
			if(line.contains(key)){
				String subPath = line.substring(line.indexOf(key) + key.length()).trim();				
				bufferedReader.close();
				return subPath;
			}
		}
		bufferedReader.close();
		// Fallback when no RootPath line matches, written with forward slashes like the engine
		// default.
		return "C:/Program Files/Arcserve/Unified Data Protection/";
	}

	/**
	 * Reads the Path value from a 64-bit view key, as there is no Wow6432Node segment, and returns
	 * null if it is absent.
	 */
	private String getasbuAgentPath_Reg() throws IOException{


		String[] cmd = { "reg", "query", "HKEY_LOCAL_MACHINE\\SOFTWARE\\ComputerAssociates\\CA ARCServe Backup\\ClientAgent\\Common",
				"/v", "Path", "/t", "REG_SZ" };

		// To execute the command and to get the output, need to execute the process
		Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();

		InputStream inputStream =proc.getInputStream();
		InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		String line;
		while((line = bufferedReader.readLine()) != null)
		{
			// This short marker could also appear at the end of longer value names, but because
			// the query names the single value Path, only that value's line is listed.
			String key = "Path    REG_SZ";
			if(line.contains(key)){
				String subPath = line.substring(line.indexOf(key) + key.length()).trim();
				bufferedReader.close();
				return subPath;
			}
		}
		bufferedReader.close();
		return null;
	}

	/**
	 * Reads HOME under the Wow6432Node key and returns the trimmed text, or null when no line
	 * matches.
	 */
	private String getasbuBasePath_Reg() throws IOException{


		String[] cmd = { "reg", "query", "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\ComputerAssociates\\CA ARCServe Backup\\Base\\Path",
				"/v", "HOME", "/t", "REG_SZ" };

		// To execute the command and to get the output, need to execute the process
		Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();

		InputStream inputStream =proc.getInputStream();
		InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		String line;
		while((line = bufferedReader.readLine()) != null)
		{
			String key = "HOME    REG_SZ";
			if(line.contains(key)){
				String subPath = line.substring(line.indexOf(key) + key.length()).trim();
				bufferedReader.close();
				return subPath;
			}
		}
		bufferedReader.close();
		return null;
	}	

	
}
