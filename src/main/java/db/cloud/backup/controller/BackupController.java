/*
 * Produces a compressed local backup of a Firebird database and keeps the archive folder in shape.
 * backupDatabase sets the order: files that do not follow the naming rule are purged, the Firebird
 * management API writes a timestamped .fdb, the .fdb is packed into .7z by an external 7z.exe and
 * then removed, and files past the retention period are deleted. All settings come from the static
 * Options map, and paths are joined with the platform's file separator.
 */
package db.cloud.backup.controller;

import db.cloud.backup.utils.Options;
import db.cloud.backup.utils.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.firebirdsql.management.BackupManager;
import org.firebirdsql.management.FBBackupManager;

public class BackupController {

	public String backupDatabase() {

		String backupPath = Options.options.get("application.archive");
		deleteLeftovers(backupPath);
		String backupFileName = createFdbBackup(backupPath);
		createArchiveFromBackupFile(backupPath + File.separator +backupFileName);
		// application.days.to.keep must be an integer string, because Integer.valueOf throws
		// NumberFormatException for anything else.
		deleteOldBackups(backupPath, Integer.valueOf(Options.options.get("application.days.to.keep")));
		// The path is rebuilt from the name createFdbBackup returned, and nothing checks that the
		// archive exists.
		return backupPath + File.separator +backupFileName+".7z";

	}

	public String createFdbBackup(String backupPath) {

	
		String host = Options.options.get("pharmacy.db.host");
		String databasePath = Options.options.get("pharmacy.db_file_path");
		String pharmacyName = Options.options.get("pharmacy.name");

		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());
		String backupFileName = pharmacyName+"@" + timeStamp + ".fdb";

		BackupManager backupManager = new FBBackupManager();

		backupManager.setHost(host);
		// Port 3050 is the Firebird default; the host, the login and the database path come from options.
		backupManager.setPort(3050);
		backupManager.setUser(Options.options.get("pharmacy.db.user"));
		backupManager.setPassword(Options.options.get("pharmacy.db.password"));
		backupManager.setLogger(System.out);
		backupManager.setVerbose(false);
		backupManager.setDatabase(databasePath);
		backupManager.setBackupPath(backupPath + File.separator +backupFileName);

		
		System.out.println("~~~~~~ Starting backup to gbak ~~~~~~");
		
		// Plain backup
		try {
			// A failed backup is only printed, and the file name is still returned, so the later
			// steps run against a file that may not exist.
			backupManager.backupDatabase();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return backupFileName;
	}

	/**
	 * Runs 7z with the add command to create backupFile.7z, then deletes the uncompressed file
	 * only when 7z exits with status 0. If the process cannot start, the exception skips the
	 * deletion.
	 */
	private void createArchiveFromBackupFile(String backupFile) {

		System.out.println("~~~~~~ Staring 7zip.exe ~~~~~~");

		String sevenZipPath = Options.options.get("application.path") + File.separator + "lib" + File.separator + "7z.exe";

		System.out.println(View.writeInfo("7zip path: " + sevenZipPath));

		try {
			if (executeProcess(sevenZipPath, "a", backupFile + ".7z", backupFile) == 0) {
				FileUtils.deleteQuietly(new File(backupFile));
			}
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * A file is kept only if it has a .7z extension, splits into exactly three @ parts, has a
	 * numeric middle part, and its third part starts with a valid yyyyMMdd_HHmmss stamp. Each
	 * check deletes on its own, so a file that fails several checks is deleted quietly more than
	 * once.
	 */
	private void deleteLeftovers(String backupPath) {
	
		System.out.println("~~~~~~ Delete leftovers if any ~~~~~~");

		File [] files = new File(backupPath).listFiles();
			
		for (File file : files) {
			// Delete the files that are not archive or do not meet the file
			// naming format requerements - "pharmacyName@fileSize@YYYYMMDD_hhmmss"
			// In case of false format
			// the deletion of older files might happen despite the check if space is over
			// actual size on the drive.
			// It is better to delete the uploaded files on the drive manually than deleting
			// them with the program by mistake!
			
			if (!(FilenameUtils.isExtension(file.getName(), "7z"))) {
				System.out.println("Delete leftover with name: "+ file.getName());
				FileUtils.deleteQuietly(file);
			}
			
			if (!(file.getName().split("@").length == 3)) {
				System.out.println("Delete leftover with name: "+ file.getName());
				FileUtils.deleteQuietly(file);
			}
			
			if((file.getName().split("@").length == 3)) {
				
				if (!(NumberUtils.isParsable(file.getName().split("@")[1]))) {
					System.out.println("Delete leftover with name: "+ file.getName());	
					FileUtils.deleteQuietly(file);
				}
				
				if (!(isValidFormat("yyyyMMdd_HHmmss", StringUtils.left(file.getName().split("@")[2], 15)))) {
					System.out.println("Delete leftover with name: "+ file.getName());
					FileUtils.deleteQuietly(file);
				}
				
				if (!(file.getName().split("@")[0].length() >= 1 &&
						file.getName().split("@")[1].length() >= 1 &&
						file.getName().split("@")[2].length() >= 1 )) {
					System.out.println("Delete leftover with name: "+ file.getName());
					FileUtils.deleteQuietly(file);
						}
			}
		}

	}

	/**
	 * Parses the value and formats it back. The value counts as valid only when this round trip
	 * reproduces it exactly, which rejects lenient parses such as a month of 13 that
	 * SimpleDateFormat rolls into the next year. A parse failure prints a message and returns
	 * false.
	 */
	private boolean isValidFormat(String format, String value) {
		Date date = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			date = sdf.parse(value);
			if (!value.equals(sdf.format(date))) {
				date = null;
			}
		} catch (ParseException ex) {
			System.out.println("Unparsable date in the file name");
		}
		if (date != null) {
			return true;
		}
		return false;
	}

	/**
	 * Prints non-blank stdout lines through View, then all stderr lines, then waits for the
	 * process to exit and returns its exit code. stdout is read to its end before stderr is
	 * touched.
	 */
	private int executeProcess(String... commands) throws IOException, InterruptedException {

		Process process = new ProcessBuilder(commands).start();

		BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
		BufferedReader stdError = new BufferedReader(new InputStreamReader(process.getErrorStream()));

		String s = null;
		while ((s = stdInput.readLine()) != null) {
			if (!s.equals("")) {
				System.out.println(View.writeProcessStream(s.trim()));
			}
		}

		while ((s = stdError.readLine()) != null) {
			System.out.println(s);
		}

		stdError.close();
		stdInput.close();
		return process.waitFor();
	}

	/**
	 * Deletes every entry in the folder, not just archives, whose last-modified time is before now
	 * minus daysToKeep days. For example, 7 gives a cutoff seven days back, and 0 removes anything
	 * older than the current moment.
	 */
	private void deleteOldBackups(String backupPath, int daysToKeep) {

		File backupDir = new File(backupPath);

		File[] files = backupDir.listFiles();
		daysToKeep = -1 * daysToKeep;
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, daysToKeep);
		Date daysAgo = cal.getTime();

		System.out.println("~~~~~~ Delete * before " + daysAgo + " ~~~~~~");

		for (File file : files) {
			if (FileUtils.isFileOlder(file, daysAgo)) {
				FileUtils.deleteQuietly(file);
			}
		}
	}
}
