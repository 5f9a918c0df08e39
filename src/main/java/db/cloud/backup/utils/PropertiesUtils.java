/*
 * Loads a Java properties file, such as conf/app.ini, and hands its entries out as a map of
 * strings. Entries set here change only the loaded copy, never the file.
 */
package db.cloud.backup.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PropertiesUtils {

	private final Properties properties = new Properties();

	public PropertiesUtils(String path) {
		try (InputStream in = new FileInputStream(path)) {
			properties.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void setProperty(String key, String value) {
		properties.setProperty(key, value);
	}

	public Map<String, String> getAllProperties() {
		Map<String, String> all = new HashMap<String, String>();
		for (String key : properties.stringPropertyNames()) {
			all.put(key, properties.getProperty(key));
		}
		return all;
	}
}
