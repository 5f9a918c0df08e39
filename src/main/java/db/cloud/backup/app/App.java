/*
 * Runs one full backup cycle: it gets a Drive client, makes sure the cloud Backup folder exists,
 * dumps and archives the database locally, syncs and trims the Drive copy, then reports the next
 * cron trigger. Main uses it both for the immediate first run and as the scheduled task, so each
 * run builds its own controllers.
 */
package db.cloud.backup.app;

import com.google.api.services.drive.Drive;

import db.cloud.backup.controller.BackupController;
import db.cloud.backup.controller.CloudController;
import db.cloud.backup.controller.DriveInitializer;
import db.cloud.backup.utils.CronUtils;
import db.cloud.backup.utils.View;

import java.io.IOException;

public class App implements Runnable {

	@Override
	public void run() {

		BackupController backupController = new BackupController();
		CloudController cloudController = new CloudController();

		System.out.println(View.writeStartEnd("START"));
		Drive drive = null;

		try {
			// Build a new authorized API client service.
			drive = DriveInitializer.getDriveService();
		} catch (IOException e1) {
			System.out.println("###### Cannot create Drive instance! ######");
		}

		System.out.println("~~~~~~ Check the drive connection and if Backup folder exists ~~~~~~");
		// Checking if folder exists.
		cloudController.getBackupFolderId(drive, "Backup");

		// The returned path is the expected .7z archive, which synchronizeDrive renames to include
		// its size before anything is uploaded.
		String backupFile = backupController.backupDatabase();
		cloudController.synchronizeDrive(drive, backupFile);
		CronUtils.getCronNextTrigger();

		System.out.println(View.writeStartEnd("END"));

	}

}
