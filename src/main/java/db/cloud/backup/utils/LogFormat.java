/*
 * Wraps a log message between equals-sign banners for console output.
 */
package db.cloud.backup.utils;

public class LogFormat {
	
	public static String log(String aLogText) {
		return "=============== " + aLogText + " ===============";
	}
		

}
