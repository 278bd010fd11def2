import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Copies a file into the export path: a local folder or a remote share, which is first connected
 * with "net use" when a user name is given.
 */
public class NetworkShareFileCopy {

	private String remoteShare;
	private String userName;
	private String userPwd;

	public NetworkShareFileCopy(String remoteShare, String userName, String userPwd) {
		this.remoteShare = remoteShare;
		this.userName = userName;
		this.userPwd = userPwd;
	}

	public boolean copyFiles(File file) {
		try {
			if (userName != null && !connect()) {
				return false;
			}
			// When the file already stands in the export path (the default, the working folder),
			// Files.copy sees the same file and leaves it as it is.
			Files.copy(file.toPath(), new File(remoteShare, file.getName()).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			BaseOperation.LOGGER.log(Level.SEVERE, "Failed to copy " + file + " to " + remoteShare + ". " + e);
			return false;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	private boolean connect() throws IOException, InterruptedException {
		List<String> cmd = new ArrayList<String>();
		cmd.add("net");
		cmd.add("use");
		cmd.add(remoteShare);
		if (userPwd != null) {
			cmd.add(userPwd);
		}
		cmd.add("/user:" + userName);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) {
			BaseOperation.LOGGER.log(Level.SEVERE, output);
			return false;
		}
		return true;
	}
}
