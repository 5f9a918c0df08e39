/*
 * The local backup against the real Firebird server: the archive it leaves and the housekeeping
 * of the archive folder. The server writes into the folder, so it is open to all.
 */
package db.cloud.backup.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import db.cloud.backup.utils.Options;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test points application.archive at a fresh temporary folder, plants files there if it needs
 * to, runs backupDatabase and then checks what is left, since one backup pass both writes the new
 * archive and purges the folder.
 */
class BackupControllerTest {

	@TempDir
	Path archive;

	@BeforeEach
	void useTheTemporaryArchive() throws IOException {
		Files.setPosixFilePermissions(archive, PosixFilePermissions.fromString("rwxrwxrwx"));
		Options.initializeOptions();
		Options.options.put("application.archive", archive.toString());
	}

	private File file(String name) throws IOException {
		return Files.writeString(archive.resolve(name), "x").toFile();
	}

	@Test
	void backupLeavesOnlyTheSevenZipArchive() {
		String backupFile = new BackupController().backupDatabase();
		String[] names = archive.toFile().list();
		assertEquals(1, names.length, Arrays.toString(names));
		assertEquals(new File(backupFile).getName(), names[0]);
		// The new archive carries no size part yet, and being the only name left means no
		// intermediate dump remains beside it.
		assertTrue(names[0].matches("pharmacy@\\d{8}_\\d{6}\\.fdb\\.7z"), names[0]);
		// More than 1 MiB shows a real database went in, since CloudControllerTest treats an
		// archive of exactly 1 MiB as empty.
		assertTrue(new File(backupFile).length() > 1024 * 1024);
	}

	@Test
	void theLoginComesFromTheSettings() {
		Options.options.put("pharmacy.db.password", "wrong");
		String backupFile = new BackupController().backupDatabase();
		// With a wrong password a path still comes back, but the file under it must stay below
		// 1024 bytes.
		assertTrue(new File(backupFile).length() < 1024, "no backup without the login");
	}

	@Test
	void backupPurgesBadlyNamedAndOldFiles() throws IOException {
		File badlyNamed = file("notes.txt");
		File old = file("pharmacy@2@20250101_000000.fdb.7z");
		// The old file points back on both dating signals, the date in its name and a modification
		// time 30 days ago, while the kept file is fresh on both.
		old.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30));
		File kept = file("pharmacy@2@20261201_000000.fdb.7z");
		new BackupController().backupDatabase();
		assertFalse(badlyNamed.exists());
		assertFalse(old.exists());
		assertTrue(kept.exists());
	}

	@Test
	void everyBranchOfTheNameRuleDeletes() throws IOException {
		// Each file breaks one rule: no .7z ending, no size part, a non-numeric size, month 13, an
		// empty pharmacy part, and a date cut short.
		File[] broken = { file("pharmacy@2@20261201_000000.fdb"), file("pharmacy@20261201_000000.fdb.7z"),
				file("pharmacy@big@20261201_000000.fdb.7z"), file("pharmacy@2@20261301_000000.fdb.7z"),
				file("@2@20261201_000000.fdb.7z"), file("pharmacy@2@2026.fdb.7z") };
		new BackupController().backupDatabase();
		for (File file : broken) {
			assertFalse(file.exists(), file.getName());
		}
	}
}
