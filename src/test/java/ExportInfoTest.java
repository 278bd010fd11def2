/*
 * Each test runs the exporter as a separate process against an install tree laid out fresh under a
 * temporary root, then checks the exit code, the console text and the entries of the bundle it
 * wrote. The registry list gathers the lines a test wants the child to see, and run rewrites the
 * registry file on every call, so lines added before a run take effect for it. The bundle is
 * decrypted with the KeyUtil key and read into a sorted map from entry name to text. Tests that
 * run twice call clearBundles in between because arcZip requires exactly one bundle in the tool
 * folder.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.cli.Options;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * Runs ExportInfo.main in a child JVM against a stand-in install (the Windows commands come from
 * stubs/bin, which the build puts first on PATH), then reads the bundle it made.
 */
class ExportInfoTest {

  /**
   * RootPath under this key locates the udp folder; ENGINE_KEY holds the per-test settings such as
   * SkipLogHistory, FromDate and ToDate.
   */
  private static final String UDP_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Arcserve\\Unified Data Protection";
  private static final String ENGINE_KEY = UDP_KEY + "\\Engine";

  /**
   * JUnit gives every test its own empty folder, so install trees and bundles never carry over
   * between tests.
   */
  @TempDir
  Path root;
  Path udp;
  Path engine;
  Path tool;
  /**
   * Lines in the layout of reg query output: a key line, indented name, type and value lines, and
   * a blank line closing the block.
   */
  List<String> registry = new ArrayList<>();
  /**
   * Combined stdout and stderr of the last run, also used as the message of failed assertions.
   */
  String output;

  @BeforeEach
  void layOutInstall() throws IOException {
    // The tool folder is the child's working directory, so bundles and the plain zip land there.
    udp = root.resolve("Unified Data Protection");
    engine = udp.resolve("Engine");
    tool = engine.resolve("BIN/Support");
    Files.createDirectories(engine.resolve("Logs"));
    Files.createDirectories(tool);
    write(engine.resolve("logs/Agent.log"), "agent started");
    write(engine.resolve("logs/Jobs/Job1.log"), "job 1 done");
    write(engine.resolve("logs/LogHistory/Old.log"), "history");
    write(engine.resolve("Configuration/BackupConfiguration.xml"), "<config><port>8014</port></config>");
    write(engine.resolve("TOMCAT/logs/catalina.log"), "tomcat started");
    write(udp.resolve("Common/Apache/logs/access.log"), "GET /");
    write(udp.resolve("Common/Tomcat/bin/java_1.mdmp"), "dump");
    write(root.resolve("License/ca.olf"), "licence");
    write(root.resolve("UDP Host-Based VM Backup/hbbu.log"), "vm backup");
    // Where backslash is not a path separator, Path.resolve takes this whole string as one
    // relative name under tool.
    write(tool.resolve("C:\\Windows\\System32\\winevt\\Logs/Microsoft-Windows-Hyper-V-VMMS-Admin.evtx"), "vmms");
    // The License key's InstallPath points at the folder whose files are expected under CA_LIC.
    registry.addAll(Arrays.asList(UDP_KEY, "    RootPath    REG_SZ    " + udp, "",
        "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Arcserve\\License",
        "    InstallPath    REG_SZ    " + root.resolve("License"), ""));
  }

  @Test
  void helpAndWrongCommandLinePrintUsageAndMakeNoBundle() throws Exception {
    // -help exits with 0 and the usage text must name every option.
    assertEquals(0, run("-help"));
    assertTrue(output.contains("usage: arcserveAgentSupport.bat [OPTIONS]"), output);
    for (String option : new String[] {"-path", "-user", "-pass", "-xmlConfig", "-agentPath", "-keepFile"}) {
      assertTrue(output.contains(option), option);
    }
    // An unknown option also exits with 0, printing the parse error before the usage; bundleFiles
    // then proves that neither a zip nor an arcZIP was made.
    assertEquals(0, run("-nosuch"));
    assertTrue(output.contains("Unrecognized option: -nosuch") && output.contains("usage:"), output);
    assertEquals(0, bundleFiles().length);
  }

  @Test
  void exportBundlesEverySourceEncryptedAndDeletesThePlainZip() throws Exception {
    // SkipLogHistory of 0 lets the LogHistory folder into the bundle.
    registry.addAll(Arrays.asList(ENGINE_KEY, "    SkipLogHistory    REG_DWORD    0x0", ""));
    assertEquals(0, run("-agentPath", engine.toString()));
    Map<String, String> bundle = bundle();
    assertTrue(bundle.get("SystemInformation/Registry.log").contains("RootPath    REG_SZ    " + udp));
    for (String log : new String[] {"NetworkInfo.log", "TaskListInfo.log", "VSSCommand.log", "FltmcInfo.log",
        "NETUSE.log", "WmicQfeList.log", "ScQuery.log"}) {
      assertTrue(bundle.containsKey("SystemInformation/" + log), log);
    }
    // Event logs and the system summary carry a prefix before their suffix, so exactly three names
    // must match by suffix.
    assertTrue(bundle.keySet().stream().filter(name -> name.matches(
        "SystemInformation/.*_(System\\.evtx|Application\\.evtx|SYSSUM\\.NFO)")).count() == 3, bundle.keySet()::toString);
    // write added the trailing newline, so the copied log reads back as "agent started\n".
    assertEquals("agent started\n", bundle.get("agentLogs/Agent.log"));
    for (String entry : new String[] {"agentLogs/Jobs/Job1.log", "agentLogs/LogHistory/Old.log",
        "tomcatLogs/catalina.log", "apacheLogs/access.log", "tomcatCrashDumps/java_1.mdmp", "CA_LIC/ca.olf",
        "UDP Host-Based VM Backup/hbbu.log", "hyperVEventViewerFiles/Microsoft-Windows-Hyper-V-VMMS-Admin.evtx",
        "agentConfig/BackupConfiguration.xml", "log/DebugDiag.log"}) {
      assertTrue(bundle.containsKey(entry), entry);
    }
    assertTrue(bundle.get("agentLogs/EngineDirectoryBrowse.log").contains("Configuration"));
    // Without -keepFile the plain zip is removed once the encrypted copy exists.
    assertFalse(Files.exists(tool.resolve("arcserveSupport.zip")));

    // a folder under each name the bundle may take in the next minute: encryption cannot write it
    clearBundles();
    // The encrypted name is host, "_agent-" and a timestamp to the second, so a folder for each of
    // the next 60 seconds blocks every name the run can pick within run's 60-second limit.
    String host = InetAddress.getLocalHost().getHostName();
    for (int i = 0; i < 60; i++) {
      Files.createDirectories(tool.resolve(host + "_agent-"
          + LocalDateTime.now().plusSeconds(i).format(DateTimeFormatter.ofPattern("yyyy.MM.dd.HH.mm.ss")) + ".arcZIP"));
    }
    // Encryption failure exits with 1, skips the closing message and leaves the plain zip behind.
    assertEquals(1, run("-agentPath", engine.toString()));
    assertTrue(output.contains("Failed to encrypt data.") && !output.contains("Please send"), output);
    assertTrue(Files.exists(tool.resolve("arcserveSupport.zip")));
  }

  @Test
  void registryDataStoresSkipLogHistoryAndBackupProductLogs() throws Exception {
    // One data store with a CommStore StorePath and three GDD role Path values; each folder holds
    // a single file whose name must show up in that folder's browse log.
    String store = ENGINE_KEY + "\\DataStore\\DS1";
    registry.addAll(Arrays.asList(ENGINE_KEY, "    SkipLogHistory    REG_DWORD    0x1", "",
        store + "\\CommStore", "    StorePath    REG_SZ    " + folder("common store", "common.dat"), ""));
    for (String role : new String[] {"DataRole", "HashRole", "IndexRole"}) {
      registry.addAll(Arrays.asList(store + "\\GDD\\" + role,
          "    Path    REG_MULTI_SZ    " + folder(role + " folder", role + ".dat"), ""));
    }
    // folder returns the LOG folder, so getParent gives the product folder that Path and HOME
    // hold.
    registry.addAll(Arrays.asList(
        "HKEY_LOCAL_MACHINE\\SOFTWARE\\ComputerAssociates\\CA ARCServe Backup\\ClientAgent\\Common",
        "    Path    REG_SZ    " + folder("client agent", "LOG/agent.log").getParent(), "",
        "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\ComputerAssociates\\CA ARCServe Backup\\Base\\Path",
        "    HOME    REG_SZ    " + folder("base", "LOG/base.log").getParent(), ""));
    assertEquals(0, run("-agentPath", engine.toString()));
    Map<String, String> bundle = bundle();
    assertTrue(bundle.get("agentLogs/CommonStorePathDirectoryBrowse.log").contains("common.dat"));
    for (String role : new String[] {"DataRole", "HashRole", "IndexRole"}) {
      assertTrue(bundle.get("agentLogs/" + role + "PathDirectoryBrowse.log").contains(role + ".dat"), role);
    }
    assertTrue(bundle.containsKey("asbuAgentLogs/agent.log") && bundle.containsKey("asbuBaseLogs/base.log"));
    // SkipLogHistory of 1 keeps any entry with LogHistory in its name out of the bundle.
    assertFalse(bundle.keySet().stream().anyMatch(name -> name.contains("LogHistory")), bundle.keySet()::toString);
  }

  @Test
  void registryDateRangeKeepsOnlyFilesModifiedInIt() throws Exception {
    // With the range read from the registry, Agent.log lies inside it, the Jobs folder is dated
    // before it and catalina.log after it; Job1.log keeps its own current time, so its absence
    // shows the test expects the folder's date to exclude it.
    registry.addAll(Arrays.asList(ENGINE_KEY, "    FromDate    REG_SZ    01/01/2020 00:00:00",
        "    ToDate    REG_SZ    12/31/2020 23:59:59", ""));
    touch(engine.resolve("logs/Agent.log"), 2020);
    touch(engine.resolve("logs/Jobs"), 2019);
    touch(engine.resolve("TOMCAT/logs/catalina.log"), 2021);
    assertEquals(0, run("-agentPath", engine.toString()));
    Map<String, String> bundle = bundle();
    assertTrue(bundle.containsKey("agentLogs/Agent.log"));
    assertFalse(bundle.containsKey("agentLogs/Jobs/Job1.log"));
    assertFalse(bundle.containsKey("tomcatLogs/catalina.log"));
  }

  @Test
  void configurationFilesAreCollectedWithTheirSecretsMasked() throws Exception {
    Path config = engine.resolve("Configuration");
    // The test expects names containing "password" in any case, whether attribute or element, to
    // be masked, while user and destination keep their values.
    write(config.resolve("BackupConfiguration.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<backup user=\"admin\" Password=\"hunter2\">\n  <userPassword>s3cret</userPassword>\n"
        + "  <destination>D:\\backups</destination>\n</backup>\n");
    write(config.resolve("Policy/policy1.xml"), "<policy><password>p</password><name>daily</name></policy>");
    // Files that are not XML are copied unchanged even when their text holds a secret.
    write(config.resolve("notes.txt"), "password=kept as is");
    assertEquals(0, run("-agentPath", engine.toString()));
    Map<String, String> bundle = bundle();
    Element backup = parse(bundle.get("agentConfig/BackupConfiguration.xml"));
    assertEquals("******", backup.getAttribute("Password"));
    assertEquals("admin", backup.getAttribute("user"));
    assertEquals("******", text(backup, "userPassword"));
    assertEquals("D:\\backups", text(backup, "destination"));
    Element policy = parse(bundle.get("agentConfig/Policy/policy1.xml"));
    assertEquals("******", text(policy, "password"));
    assertEquals("daily", text(policy, "name"));
    assertEquals("password=kept as is\n", bundle.get("agentConfig/notes.txt"));

    clearBundles();
    // The unclosed root makes parsing fail, so ProcessConfigurationFile returns null and the file
    // is left out while the run still exits with 0.
    write(config.resolve("VMConfiguration/broken.xml"), "<vm><password>leaked</password>");
    assertEquals(0, run("-agentPath", engine.toString()));
    assertFalse(bundle().containsKey("agentConfig/VMConfiguration/broken.xml"));
  }

  @Test
  void xmlConfigSetsEventLogDetailDateRangeAndNoEncrypt() throws Exception {
    touch(engine.resolve("logs/Agent.log"), 2020);
    // advancedLogCollection 0 adds the Level filter to the System event log query; the spaces
    // around ToDate check that processConfigXMLFile trims values.
    write(root.resolve("diag.xml"), "<diag><advancedLogCollection>0</advancedLogCollection>"
        + "<FromDate>01/01/2020 00:00:00</FromDate><ToDate> 12/31/2020 23:59:59 </ToDate></diag>");
    assertEquals(0, run("-agentPath", engine.toString(), "-xmlConfig", root.resolve("diag.xml").toString()));
    Map<String, String> bundle = bundle();
    assertTrue(systemEventLog(bundle).contains("Level=1 or Level=2"));
    assertTrue(bundle.containsKey("agentLogs/Agent.log"));
    assertFalse(bundle.containsKey("tomcatLogs/catalina.log"));

    clearBundles();
    // advancedLogCollection 1 drops the Level filter, and the presence of an empty noEncrypt
    // element means no arcZIP, so only the plain zip is read.
    write(root.resolve("diag.xml"), "<diag><advancedLogCollection>1</advancedLogCollection><noEncrypt/></diag>");
    assertEquals(0, run("-agentPath", engine.toString(), "-xmlConfig", root.resolve("diag.xml").toString()));
    assertEquals(0, tool.toFile().list((dir, name) -> name.endsWith(".arcZIP")).length);
    bundle = read(new FileInputStream(tool.resolve("arcserveSupport.zip").toFile()));
    assertFalse(systemEventLog(bundle).contains("Level="));

    clearBundles();
    // A missing file makes processConfigXMLFile return false after setting advancedLogCollection
    // to 0, so the run exits with 0 and keeps the filtered query.
    assertEquals(0, run("-agentPath", engine.toString(), "-xmlConfig", root.resolve("missing.xml").toString()));
    assertTrue(systemEventLog(bundle()).contains("Level=1 or Level=2"));
  }

  @Test
  void bundleIsCopiedToTheExportPathOrTheCopyFailureIsReported() throws Exception {
    Path export = Files.createDirectories(root.resolve("export"));
    assertEquals(0, run("-agentPath", engine.toString(), "-path", export.toString()));
    String name = arcZip().getName();
    // The reported target joins the export path and the bundle name with a backslash.
    assertTrue(output.contains(export + "\\" + name), output);
    assertTrue(Files.isRegularFile(export.resolve(name)));

    // Copying into a folder that does not exist fails inside copyFiles and the run exits with 2.
    assertEquals(2, run("-agentPath", engine.toString(), "-path", root.resolve("missing").toString()));
    assertTrue(output.contains("Failed to copy file to remote share."), output);

    Path share = Files.createDirectories(root.resolve("share"));
    // With a user name copyFiles first runs net use, then copies; the share must then hold the
    // bundle and nothing else.
    assertEquals(0, run("-agentPath", engine.toString(), "-path", share.toString(), "-user", "backup", "-pass", "pw"));
    assertEquals(1, share.toFile().list().length);
  }

  @Test
  void keepFileKeepsThePlainZipBesideTheEncryptedOne() throws Exception {
    assertEquals(0, run("-agentPath", engine.toString(), "-keepFile"));
    assertTrue(read(new FileInputStream(tool.resolve("arcserveSupport.zip").toFile())).containsKey("log/DebugDiag.log"));
    assertTrue(arcZip().isFile());
  }

  /**
   * Starts the JVM of the current java.home with a class path of the compiled classes plus the
   * commons-cli location, and fails the test if the child is still running after 60 seconds.
   */
  private int run(String... args) throws Exception {
    Path registryFile = root.resolve("registry.txt");
    Files.write(registryFile, registry);
    List<String> cmd = new ArrayList<>(Arrays.asList(
        Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
        location(ExportInfo.class) + File.pathSeparator + location(Options.class), "ExportInfo"));
    cmd.addAll(Arrays.asList(args));
    ProcessBuilder builder = new ProcessBuilder(cmd).directory(tool.toFile()).redirectErrorStream(true);
    builder.environment().put("REG_DATA", registryFile.toString());
    Process process = builder.start();
    output = new String(process.getInputStream().readAllBytes());
    assertTrue(process.waitFor(60, TimeUnit.SECONDS));
    return process.exitValue();
  }

  private Map<String, String> bundle() throws Exception {
    // The transformation and key must match what the exporter used for the arcZIP to read back as
    // a zip stream.
    Cipher cipher = Cipher.getInstance("DES");
    cipher.init(Cipher.DECRYPT_MODE, KeyUtil.getKey());
    return read(new CipherInputStream(new FileInputStream(arcZip()), cipher));
  }

  private File arcZip() {
    // Matches host, "_agent-", digits and dots, then ".arcZIP"; the assertion fails with the run's
    // output when there is not exactly one.
    File[] bundles = tool.toFile().listFiles((dir, name) -> name.matches(".+_agent-[0-9.]+\\.arcZIP"));
    assertEquals(1, bundles.length, output);
    return bundles[0];
  }

  private File[] bundleFiles() {
    // Covers both ".arcZIP", by its "ZIP" ending, and the plain ".zip".
    return tool.toFile().listFiles((dir, name) -> name.endsWith("ZIP") || name.endsWith(".zip"));
  }

  private void clearBundles() {
    for (File file : bundleFiles()) {
      file.delete();
    }
  }

  private static Map<String, String> read(InputStream in) throws IOException {
    Map<String, String> entries = new TreeMap<>();
    try (ZipInputStream zip = new ZipInputStream(in)) {
      // Each entry's bytes become text in the default charset; the TreeMap keeps names sorted for
      // readable failure messages.
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
        entries.put(entry.getName(), new String(zip.readAllBytes()));
      }
    }
    return entries;
  }

  private static String systemEventLog(Map<String, String> bundle) {
    // get throws when no entry ends with "_System.evtx", failing the test.
    return bundle.entrySet().stream().filter(e -> e.getKey().endsWith("_System.evtx")).findFirst().get().getValue();
  }

  private Path folder(String name, String file) throws IOException {
    // The file may sit in subfolders, as in "LOG/agent.log", and its parent folder is what is
    // returned.
    write(root.resolve(name).resolve(file), name);
    return root.resolve(name).resolve(file).getParent();
  }

  private static void write(Path file, String text) throws IOException {
    Files.createDirectories(file.getParent());
    Files.writeString(file, text + (text.endsWith("\n") ? "" : "\n"));
  }

  private static void touch(Path file, int year) throws IOException {
    // Noon in mid-year local time keeps the time-zone shift from moving the date into another
    // year.
    Files.setLastModifiedTime(file, FileTime.from(
        LocalDateTime.of(year, 6, 15, 12, 0).atZone(ZoneId.systemDefault()).toInstant()));
  }

  private static String location(Class<?> type) throws Exception {
    // The code source is the class folder or jar, turned from a URI into a file system path for
    // the class path.
    return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
  }

  private static Element parse(String xml) throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new java.io.ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
  }

  private static String text(Element parent, String tag) {
    return parent.getElementsByTagName(tag).item(0).getTextContent();
  }
}
