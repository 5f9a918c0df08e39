/*
 * Builds console strings with a different marker for each kind: info, error, indented process
 * output, and start/end banners.
 */
package db.cloud.backup.utils;

public class View {

	public static String writeInfo(String logtext){
		return "~~~~~~ " + logtext + " ~~~~~~";
	}
	
	public static String writeError(String errorMsg){
		return "######## " + errorMsg + " ########";
	}
	
	public static String writeProcessStream(String logtext){
		return "    ------ " + logtext;
	}
	
	/**
	 * Newlines before and after set the banner apart from nearby output.
	 */
	public static String writeStartEnd(String logtext){
		return "\n-----=====##### " + logtext + " #####=====-----" + "\n";
	}
}
