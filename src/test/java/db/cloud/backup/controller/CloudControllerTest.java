/*
 * The Drive side against the Drive stand-in that the setup starts (stubs/drive_stub.py), through
 * DriveInitializer and CloudController as App joins them. Each test starts on an emptied Drive.
 */
package db.cloud.backup.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.api.services.drive.Drive;

import db.cloud.backup.utils.Options;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Before every test the settings are reloaded, application.archive points at a fresh temporary
 * folder, and every listed Drive file is deleted. The tests then call CloudController directly and
 * check the result through driveFiles and the local folder. Together they cover finding the backup
 * folder, tagging and uploading an archive, freeing space by quota, trashing what is gone locally,
 * and calls to an address that cannot be reached.
 */
class CloudControllerTest {

	@TempDir
	Path archive;

	Drive drive;

	CloudController cloudController = new CloudController();

	@BeforeEach
	void emptyDrive() throws IOException {
		Options.initializeOptions();
		Options.options.put("application.archive", archive.toString());
		drive = DriveInitializer.getDriveService();
		for (com.google.api.services.drive.model.File file : drive.files().list().execute().getFiles()) {
			// delete removes a file for good rather than trashing it, so driveFiles, which
			// includes trashed files, starts every test empty.
			drive.files().delete(file.getId()).execute();
		}
	}

	private File archive(String name, int bytes) throws IOException {
		byte[] content = new byte[bytes];
		new Random().nextBytes(content);
		return Files.write(archive.resolve(name), content).toFile();
	}

	/** Name to Drive file, trashed ones included. */
	private Map<String, com.google.api.services.drive.model.File> driveFiles() throws IOException {
		Map<String, com.google.api.services.drive.model.File> files = new HashMap<>();
		for (com.google.api.services.drive.model.File file : drive.files().list().execute().getFiles()) {
			// Keys are names, so a name listed twice keeps only the last file returned.
			files.put(file.getName(), file);
		}
		return files;
	}

	@Test
	void backupFolderIsCreatedSharedAndFoundAgain() throws IOException {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Sharing a newly created folder prints its permission ID, so the output is captured, and
		// the finally restores it even on failure.
		System.setOut(new PrintStream(printed));
		String folderId;
		try {
			folderId = cloudController.getBackupFolderId(drive, "Backup");
		} finally {
			System.setOut(out);
		}
		assertEquals(folderId, driveFiles().get("Backup").getId());
		assertTrue(printed.toString().contains("Permission ID: "), printed.toString());
		// A second lookup must return the same id and create nothing, which the single-entry count
		// confirms.
		assertEquals(folderId, cloudController.getBackupFolderId(drive, "Backup"));
		assertEquals(1, driveFiles().size());
	}

	@Test
	void newArchiveIsTaggedWithItsSizeAndUploadedOnce() throws IOException {
		// 3 * 1024 * 1024 + 10 = 3,145,738 bytes, which the next lines expect to become the size
		// tag 3 in the renamed file.
		archive("pharmacy@20261216_120000.fdb.7z", 3 * 1024 * 1024 + 10);
		cloudController.setFileNameForDrive(archive.resolve("pharmacy@20261216_120000.fdb.7z").toString());
		assertTrue(archive.resolve("pharmacy@3@20261216_120000.fdb.7z").toFile().exists());
		cloudController.syncFiles(drive, "Backup", archive.toString());
		// A second sync must upload nothing new, so Drive holds just two entries: the folder and
		// the archive.
		cloudController.syncFiles(drive, "Backup", archive.toString());
		Map<String, com.google.api.services.drive.model.File> files = driveFiles();
		assertEquals(2, files.size());
		// The archive's first parent must be the Backup folder, not the Drive root.
		assertEquals(files.get("Backup").getId(), files.get("pharmacy@3@20261216_120000.fdb.7z").getParents().get(0));
	}

	@Test
	void oldestArchiveGoesWhenTheQuotaIsPassed() throws IOException {
		String folderId = cloudController.getBackupFolderId(drive, "Backup");
		// The tags sum to 14000 and the limit is 12000, so only the archive dated earliest in its
		// name (20260101, tag 4000) must go, though it was uploaded second. Each file holds only
		// 10 bytes, so clearSpace has to weigh the tags.
		for (String name : new String[] { "pharmacy@7000@20260301_000000.fdb.7z", "pharmacy@4000@20260101_000000.fdb.7z",
				"pharmacy@3000@20260201_000000.fdb.7z" }) {
			cloudController.uploadFile(false, folderId, archive(name, 10), drive);
		}
		cloudController.clearSpace(drive, 12000);
		assertFalse(driveFiles().containsKey("pharmacy@4000@20260101_000000.fdb.7z"));
		assertFalse(archive.resolve("pharmacy@4000@20260101_000000.fdb.7z").toFile().exists());
		// Drive keeps the folder and two archives, and the local copy of the removed archive is
		// deleted too.
		assertEquals(3, driveFiles().size());
		assertEquals(2, archive.toFile().list().length);
	}

	@Test
	void archiveGoneLocallyIsTrashedOnDrive() throws IOException {
		archive("pharmacy@2@20261214_000000.fdb.7z", 10);
		archive("pharmacy@2@20261215_000000.fdb.7z", 10);
		cloudController.syncFiles(drive, "Backup", archive.toString());
		Files.delete(archive.resolve("pharmacy@2@20261214_000000.fdb.7z"));
		cloudController.moveUnsyncedFilesToTrash(drive, archive.toString());
		// The file is marked trashed, not deleted, which is why driveFiles lists trashed files.
		assertTrue(driveFiles().get("pharmacy@2@20261214_000000.fdb.7z").getTrashed());
		assertFalse(driveFiles().get("pharmacy@2@20261215_000000.fdb.7z").getTrashed());
	}

	@Test
	void archiveOfOneMegabyteIsDeletedAsEmpty() throws IOException {
		File file = archive("pharmacy@20261216_120000.fdb.7z", 1024 * 1024);
		cloudController.setFileNameForDrive(file.getPath());
		// An archive of exactly 1 MiB is removed instead of renamed.
		assertEquals(0, archive.toFile().list().length);
	}

	@Test
	void archivesThatBreakTheNameRuleAreNeverUploaded() throws IOException {
		archive("pharmacy@20261216_120000.fdb.7z", 10);
		archive("pharmacy@big@20261216_120000.fdb.7z", 10);
		archive("pharmacy@2@20261316_120000.fdb.7z", 10);
		archive("pharmacy@2@2026.fdb.7z", 10);
		cloudController.syncFiles(drive, "Backup", archive.toString());
		// The folder is the only entry, so none of the four names is uploaded, not even the one
		// that is merely missing its size tag.
		assertEquals(1, driveFiles().size());
	}

	@Test
	void anUnreachableDriveGivesEmptyListsInsteadOfACrash() throws IOException {
		// The root URL is read when the client is built, so it must be set before getDriveService;
		// then each call must fail quietly, giving an empty list, 0, null and no exception.
		Options.options.put("drive.root.url", "http://localhost:1/");
		Drive unreachable = DriveInitializer.getDriveService();
		assertTrue(cloudController.listAllFilesAndFoldersInDrive(unreachable).isEmpty());
		assertEquals(0, cloudController.getUsedSpaceInDrive(unreachable));
		assertNull(cloudController.getBackupFolderId(unreachable, "Backup"));
		cloudController.moveUnsyncedFilesToTrash(unreachable, archive.toString());
	}
}
