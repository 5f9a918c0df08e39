/*
 * Keeps application settings in a static map that the whole program reads. initializeOptions must
 * run before any lookup. It reads conf/app.ini from the parent of the working directory and adds
 * the version entry.
 */
package db.cloud.backup.utils;

import db.cloud.backup.app.Main;

import java.io.File;
import java.util.Map;

public class Options {
	
	public static Map<String, String> options;
	
	public static Map<String, String> getOptions() {
		return options;
	}
	
	public static void setOptions(Map<String, String> options) {
		Options.options = options;
	}
	
	public static void initializeOptions() {
		System.out.println("~~~~~~ Initializing options ~~~~~~");
		String binPath = System.getProperty("user.dir");
		// If the working directory is C:\app\bin, this gives C:\app.
		String applicationPath = new File(binPath).getParentFile().getAbsolutePath();
		System.out.println("~~~~~~ Application Path : " + applicationPath + " ~~~~~~");
		PropertiesUtils propertiesUtils = new PropertiesUtils(applicationPath + File.separator + "conf" + File.separator + "app.ini");
		// The version is set before getAllProperties runs, so it is written to the loaded
		// properties and not read from the file.
		propertiesUtils.setProperty("application.version", Main.APPLICATION_VERSION);
		setOptions(propertiesUtils.getAllProperties());
		System.out.println("~~~~~~ Options loaded from the app.ini flie ~~~~~~");
	}
	
	
}
