import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Masks secrets in collected configuration files, by the names listed per kind of file in an ini
 * resource, and reads the XML file given with -xmlConfig.
 */
public class ConfigFilesUpdater {

	private static final String MASK = "******";
	/** ini section name to the lower-case names to mask */
	private Map<String, List<String>> maskedNames = new HashMap<String, List<String>>();

	public ConfigFilesUpdater(String iniName) throws IOException {
		InputStream iniStream = ConfigFilesUpdater.class.getResourceAsStream(iniName);
		if (iniStream == null) {
			throw new IOException(iniName + " resource not found");
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(iniStream,
				StandardCharsets.UTF_8));
		List<String> names = null;
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.startsWith("[") && line.endsWith("]")) {
				names = new ArrayList<String>();
				maskedNames.put(line.substring(1, line.length() - 1), names);
			} else if (names != null && !line.isEmpty() && !line.startsWith(";")) {
				names.add(line.toLowerCase());
			}
		}
		reader.close();
	}

	/**
	 * Returns a temporary copy of the XML file with the secrets of the section masked, or null
	 * when the file cannot be read or parsed. The caller deletes the copy.
	 */
	public File ProcessConfigurationFile(File file, String section) {
		List<String> names = maskedNames.getOrDefault(section, new ArrayList<String>());
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
			NodeList elements = doc.getElementsByTagName("*");
			for (int i = 0; i < elements.getLength(); i++) {
				Element element = (Element) elements.item(i);
				if (isMasked(element.getTagName(), names)) {
					element.setTextContent(MASK);
				}
				NamedNodeMap attributes = element.getAttributes();
				for (int j = 0; j < attributes.getLength(); j++) {
					if (isMasked(attributes.item(j).getNodeName(), names)) {
						attributes.item(j).setNodeValue(MASK);
					}
				}
			}
			doc.setXmlStandalone(true);
			File copy = File.createTempFile("config", ".xml");
			OutputStream out = new FileOutputStream(copy);
			try {
				TransformerFactory.newInstance().newTransformer()
						.transform(new DOMSource(doc), new StreamResult(out));
			} finally {
				out.close();
			}
			return copy;
		} catch (Exception e) {
			BaseOperation.LOGGER.log(Level.SEVERE, "Failed to process configuration file "
					+ file.getAbsolutePath() + "." + e);
			return null;
		}
	}

	private static boolean isMasked(String name, List<String> names) {
		for (String maskedName : names) {
			if (name.toLowerCase().contains(maskedName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Puts the trimmed text of each child element of the file's root into prop under its tag
	 * name, after advancedLogCollection = 0. Returns false when the file cannot be read or parsed.
	 */
	public static boolean processConfigXMLFile(String xmlPath, Properties prop) {
		prop.put("advancedLogCollection", "0");
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File(xmlPath)).getDocumentElement();
			for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					prop.put(node.getNodeName(), node.getTextContent().trim());
				}
			}
			return true;
		} catch (Exception e) {
			BaseOperation.LOGGER.log(Level.SEVERE, "Failed to read " + xmlPath + "." + e);
			return false;
		}
	}
}
