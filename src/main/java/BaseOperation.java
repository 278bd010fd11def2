/*
 * Runs a command-line operation in fixed stages. deal loads config.properties into one Properties
 * object, adds paths read from the ConsoleUtil singleton and attaches a debug log file. It then
 * parses the arguments with commons-cli, merges the options into the same Properties and passes it
 * to the subclass's doDeal. Subclasses must supply doDeal and getCmdSynx, and can override
 * isDebug, checkArg and getOption. The static LOGGER and fileHandler are shared by every instance.
 * runCmd lets subclasses start external processes, read all their output and fail when the exit
 * code is non-zero.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.crypto.NoSuchPaddingException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

@SuppressWarnings({"javadoc"})
public abstract class BaseOperation {

  protected static String RAWFILE = "";

  /** zipped file name */
  protected String DBGFILE = "arcserveSupport.zip";

  /** Log file handler */
  protected static Handler fileHandler = null;

  // Static, so any handler added in deal stays attached to this logger for as long as the class is
  // loaded.
  protected static final Logger LOGGER = Logger.getLogger(BaseOperation.class.getName());

  /**
   * Debug flag; when true, commands and their output are logged
   * 
   * @return true if debug
   */
  protected boolean isDebug() {
    // With the default false, runCmd logs neither the command nor its output.
    return false;
  }

  /**
   * Load configuration, set up the log file, parse the command line and run the operation
   * 
   * @param args parameter from command line
   * @throws IOException failed
   */
  public int deal(String[] args) throws IOException, InvalidKeyException, NoSuchAlgorithmException,
      NoSuchPaddingException {

    // Config values, ConsoleUtil defaults and command-line options all go into this one object. A
    // later put replaces an earlier value under the same key.
    Properties prop_Config = new Properties();

    try {
      // BaseOperation has no package, so this relative resource name resolves at the classpath
      // root.
      InputStream configStream = BaseOperation.class.getResourceAsStream("config.properties");
      if (configStream == null) {
        // Throwing here means a missing resource takes the same fallback path as a failed read.
        throw new IOException("config.properties resource not found");
      }
      prop_Config.load(configStream);
      configStream.close();
      // Runs after the file load, so ConsoleUtil values replace same-named keys from the bundled
      // file.
      loadDefaultValue(prop_Config);
      // set up the debug log file
      Formatter simpleFormatter = new SimpleFormatter();
      // The path is resolved against the working directory. If the handler cannot be opened, the
      // catch below runs after the defaults are already loaded and reads the working-directory
      // config.properties over them.
      fileHandler = new FileHandler("../../Logs/DebugDiag.log");
      fileHandler.setFormatter(simpleFormatter);
      fileHandler.setLevel(Level.ALL);
      LOGGER.addHandler(fileHandler);
      LOGGER.setLevel(Level.ALL);
    } catch (IOException e) {
      // Falls back to config.properties in the current working directory. If that file is also
      // absent, FileNotFoundException leaves deal.
      try (FileInputStream fis = new FileInputStream("config.properties")) {
        prop_Config.load(fis);
      }
    }
    // Help output, a parse error or a failed checkArg all return 0 here without calling doDeal.
    if (!dealCmdLine(args, prop_Config))
      return 0;

    return doDeal(prop_Config);
  }

  // Properties is a Hashtable, and a Hashtable rejects null values, so each optional value below
  // is checked before put and a null simply leaves its key unset.
  protected void loadDefaultValue(Properties prop) {

    ArrayList<String> commonStorePaths_list = new ArrayList<String>();
    ArrayList<String> dataRolePaths_list = new ArrayList<String>();
    ArrayList<String> hashRolePaths_list = new ArrayList<String>();
    ArrayList<String> indexRolePaths_list = new ArrayList<String>();

    String agentPath = ConsoleUtil.getInstance().getAgentPath();
    String toDate = ConsoleUtil.getInstance().getToDatePath();
    String fromDate = ConsoleUtil.getInstance().getFromDatePath();
    String[] dataStorePaths = ConsoleUtil.getInstance().getDataStorePaths();
    String CA_lic_path = ConsoleUtil.getInstance().getCA_LicPath();
    // Stored below as an Integer object. get returns it, but getProperty returns null for
    // non-String values.
    int iSkipLogHistory = ConsoleUtil.getInstance().getLogHistoryFlag();
    String rootPath = ConsoleUtil.getInstance().getRootPath();
    String asbuAgentPath = ConsoleUtil.getInstance().getasbuAgentPath();
    String asbuBasePath = ConsoleUtil.getInstance().getasbuBasePath();
    String udpHVMPath = ConsoleUtil.getInstance().getUDPHVMPath();

    // Starts at index 1, so the first entry is never examined. Only entries containing "CommStore"
    // contribute, and an array of length 0 or 1 leaves all four lists empty.
    for (int i = 1; i < dataStorePaths.length; i++) {
      String dsPath = dataStorePaths[i];
      if (dsPath.contains("CommStore")) {
        // The four lists grow together, so index k in each list comes from the same data store
        // entry.
        commonStorePaths_list.add(ConsoleUtil.getInstance().getCommStorePath(dsPath));
        // get dataRole path
        dataRolePaths_list.add(ConsoleUtil.getInstance().getDataRolePath(dsPath));
        // get hashRole path
        hashRolePaths_list.add(ConsoleUtil.getInstance().getHashRolePath(dsPath));
        // get indexRole path
        indexRolePaths_list.add(ConsoleUtil.getInstance().getIndexRolePath(dsPath));
      }
    }

    // Joins with commas and no trailing comma. For example, ["A","B"] becomes "A,B" and an empty
    // list becomes "", which the check below leaves unset.
    StringBuilder cspath = new StringBuilder();
    for (int j = 0; j < commonStorePaths_list.size(); j++) {
      cspath.append(commonStorePaths_list.get(j));
      if (j != commonStorePaths_list.size() - 1) {
        cspath.append(",");
      }
    }
    String commonStorePath = cspath.toString();

    // Same comma join as above, for the data role paths.
    StringBuilder drpath = new StringBuilder();
    for (int j = 0; j < dataRolePaths_list.size(); j++) {
      drpath.append(dataRolePaths_list.get(j));
      if (j != dataRolePaths_list.size() - 1) {
        drpath.append(",");
      }
    }
    String dataRolePath = drpath.toString();

    // Same comma join, for the hash role paths.
    StringBuilder hrpath = new StringBuilder();
    for (int j = 0; j < hashRolePaths_list.size(); j++) {
      hrpath.append(hashRolePaths_list.get(j));
      if (j != hashRolePaths_list.size() - 1) {
        hrpath.append(",");
      }
    }
    String hashRolePath = hrpath.toString();

    // Same comma join, for the index role paths.
    StringBuilder irpath = new StringBuilder();
    for (int j = 0; j < indexRolePaths_list.size(); j++) {
      irpath.append(indexRolePaths_list.get(j));
      if (j != indexRolePaths_list.size() - 1) {
        irpath.append(",");
      }
    }
    String indexRolePath = irpath.toString();

    LOGGER.log(Level.INFO, "Load Agent install path " + agentPath);

    prop.put("agentPath", agentPath);

    if (asbuAgentPath != null) {
      prop.put("asbuAgentPath", asbuAgentPath);
    }
    prop.put("SkipLogHistory", iSkipLogHistory);

    if (asbuBasePath != null) {
      prop.put("asbuBasePath", asbuBasePath);
    }

    if (rootPath != null) {
      prop.put("rootPath", rootPath);
    }

    if (fromDate != null) {
      prop.put("FromDate", fromDate);
    }

    if (toDate != null) {
      prop.put("ToDate", toDate);
    }

    // The key stays unset when no data store entry matched "CommStore".
    if (commonStorePath != null && (!commonStorePath.isEmpty())) {
      prop.put("commonStorePath", commonStorePath);
    }

    if (dataRolePath != null && (!dataRolePath.isEmpty())) {
      prop.put("dataRolePath", dataRolePath);
    }

    if (hashRolePath != null && (!hashRolePath.isEmpty())) {
      prop.put("hashRolePath", hashRolePath);
    }

    if (indexRolePath != null && (!indexRolePath.isEmpty())) {
      prop.put("indexRolePath", indexRolePath);
    }

    if (udpHVMPath != null) {
      prop.put("udpHVMPath", udpHVMPath);
    }

    if (CA_lic_path != null) {
      prop.put("CA_lic_path", CA_lic_path);
    }
  }

  /**
   * Run the operation with the loaded Properties
   * 
   * @return result of the operation
   */
  protected abstract int doDeal(Properties prop) throws IOException, InvalidKeyException,
      NoSuchAlgorithmException, NoSuchPaddingException;

  /**
   * Parse command line and load into Properties
   * 
   * @param args parameter from command line
   * @param prop load into Properties
   */
  protected boolean dealCmdLine(String[] args, Properties prop) {
    CommandLine cmdline = null;
    try {
      cmdline = parseArgs(args);
      // Help is checked before checkArg, so -help prints usage even when other arguments would
      // fail validation.
      if (cmdline.hasOption("help")) {
        printHelp(getCmdSynx());
        return false;
      }
      if (!checkArg(cmdline)) {
        printHelp(getCmdSynx());
        return false;
      }
    } catch (ParseException e) {
      // The parse error goes to stderr and the log before the usage text is printed.
      System.err.println(e.getMessage());
      LOGGER.log(Level.SEVERE, e.getMessage());
      printHelp(getCmdSynx());
      return false;
    }
    // Reached only when parsing succeeded, so cmdline is non-null here.
    mergeCmdLine(cmdline, prop);
    return true;
  }

  /**
   * Return command line synax message
   * 
   * @return correct message
   */
  protected abstract String getCmdSynx();

  /**
   * Check command line arguments
   * 
   * @param cmdline return from parseArgs function
   * @return true if arguments are correctly set
   */
  protected boolean checkArg(CommandLine cmdline) {
    // By default, any arguments that parse are accepted.
    return true;
  }

  /**
   * Merge command line to Properties
   * 
   * @param cmdline return from parseArgs function
   * @param prop load into Properties
   */
  protected void mergeCmdLine(CommandLine cmdline, Properties prop) {

    // Runs after the config and default loading, so these values replace keys of the same name
    // that came from config.properties.
    if (cmdline.hasOption("xmlConfig")) {
      prop.put("xmlPath", cmdline.getOptionValue("xmlConfig"));
    }
    if (cmdline.hasOption("path")) {
      prop.put("exportPath", cmdline.getOptionValue("path"));
    }
    else {
      // exportPath is always set. Without -path, it is the JVM's working directory.
      prop.put("exportPath", System.getProperty("user.dir"));
    }
    
    if (cmdline.hasOption("user")) {
      prop.put("usrName", cmdline.getOptionValue("user"));
    }
    
    if (cmdline.hasOption("pass")) {
      prop.put("usrPass", cmdline.getOptionValue("pass"));
    }
  }

  /**
   * Print help information to console
   * 
   * @param cmd command
   */
  protected void printHelp(String cmd) {
    HelpFormatter formatter = new HelpFormatter();
    // Help lists the same options that parseArgs uses, so an override of getOption changes both.
    Options options = getOption();
    formatter.printHelp(cmd, options);
  }

  /**
   * Return expected command line option
   * 
   * @return expected option
   */
  @SuppressWarnings("static-access")
  protected Options getOption() {
    Options options = new Options();

    options.addOption("help", false, "print help");
    // OptionBuilder keeps its settings in static fields and create resets them, so each
    // description and hasArg call must come directly before the create it belongs to.
    OptionBuilder.withDescription("export path (Can be a remote share)");
    OptionBuilder.hasArg();
    options.addOption(OptionBuilder.create("path"));
    OptionBuilder.withDescription("usrName (If export path is a remote share, user name to access it)");
    OptionBuilder.hasArg();
    options.addOption(OptionBuilder.create("user"));
    OptionBuilder.withDescription("usrPass (If export path is a remote share, user password to access it)");
    OptionBuilder.hasArg();
    options.addOption(OptionBuilder.create("pass"));
    OptionBuilder.withDescription("xmlConfigurationFile (Optional)");
    OptionBuilder.hasArg();
    options.addOption(OptionBuilder.create("xmlConfig"));

    return options;

  }
  
  @SuppressWarnings("static-access")
  protected Options getExportOption() {
    // Builds the same five options as getOption.
    Options options = new Options();

    options.addOption("help", false, "print help");
    OptionBuilder.withDescription("export path (Can be a remote share)");
    OptionBuilder.hasArg();
    options.addOption(OptionBuilder.create("path"));
    OptionBuilder.withDescription("usrName (If export path is a remote share, user name to access it)");
    OptionBuilder.hasArg();
    options.addOption(OptionBuilder.create("user"));
    OptionBuilder.withDescription("usrPass (If export path is a remote share, user password to access it)");
    OptionBuilder.hasArg();
    options.addOption(OptionBuilder.create("pass"));
    OptionBuilder.withDescription("xmlConfigurationFile (Optional)");
    OptionBuilder.hasArg();
    options.addOption(OptionBuilder.create("xmlConfig"));

    return options;
  }

  @SuppressWarnings("static-access")
  protected Options getImportOption() {
    // Builds only help and a path option that takes one argument.
    Options options = new Options();

    options.addOption("help", false, "print help");
    OptionBuilder.withDescription("path where the content needs to be unzipped");
    OptionBuilder.hasArg();
    options.addOption(OptionBuilder.create("path"));
    
    return options;
  }


  /**
   * Parse command line
   * 
   * @param args from main function
   * @return parsed command line
   * @throws ParseException parse failed
   */
  protected CommandLine parseArgs(String[] args) throws ParseException {
    // Options are matched by the names given to create, for example "-path \\\\host\\share -user
    // name".
    CommandLineParser parser = new GnuParser();

    return parser.parse(getOption(), args);
  }

  /**
   * Run command
   * 
   * @param cmd command with arguments in String list
   * @throws IOException run failed
   */
  protected void runCmd(List<String> cmd) throws IOException {
    // A null workdir leaves the child in the current working directory.
    runCmd(cmd, null);
  }

  /**
   * Run command
   * 
   * @param cmd command with arguments in String list
   * @param workdir working directory
   * @throws IOException run failed
   */
  protected void runCmd(List<String> cmd, File workdir) throws IOException {
    if (isDebug()) {
      LOGGER.log(Level.INFO, "Running cmd:\n" + cmd);
    }

    Process p = null;
    // Merging stderr into stdout lets the single read loop below drain both streams, so the child
    // cannot block on a full error pipe.
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
    if (workdir != null) {
      pb.directory(workdir);
    }
    p = pb.start();

    InputStream inputStream = p.getInputStream();
    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
    String line;
    try (BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
      // Output is read to the end even when it is not logged, which keeps the process from
      // stalling on a full pipe.
      while ((line = bufferedReader.readLine()) != null) {
        if (isDebug()) {
          LOGGER.log(Level.INFO, line);
        }
      }
    }
    // the output may end before the process has exited
    try {
      p.waitFor();
    } catch (InterruptedException e) {
      // Restores the interrupt flag before wrapping the exception, so callers can still see the
      // interruption.
      Thread.currentThread().interrupt();
      throw new IOException(e);
    }
    // Any non-zero exit code raises, including the negative codes of a crashed process.
    if (p.exitValue() != 0) {
      // Unchecked, so it is not declared by runCmd or deal. The message carries the code, for
      // example "exitValue 1".
      throw new RuntimeException("exitValue " + p.exitValue());
    }
  }
}
