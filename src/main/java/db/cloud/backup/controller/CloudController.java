/*
 * Mirrors the local archive folder into a Drive folder named Backup and keeps the cloud copy under
 * a size budget. Sizes are never read from Drive metadata: each archive carries its size in
 * megabytes as the middle part of a name@size@yyyyMMdd_HHmmss name, and getUsedSpaceInDrive adds
 * those parts up. synchronizeDrive runs the sequence: rename the new archive to include its size,
 * delete the oldest cloud archives while the total exceeds the quota, upload local archives
 * missing by name, then trash cloud archives that are gone locally. Every cloud deletion done by
 * clearSpace also deletes the local file of the same name.
 */
package db.cloud.backup.controller;

import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;
import com.google.gson.Gson;

import db.cloud.backup.model.GFile;
import db.cloud.backup.model.GoogleFile;
import db.cloud.backup.utils.Options;
import db.cloud.backup.utils.View;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class CloudController {

	/**
	 * The quota of 12000 is in megabytes, the same unit getUsedSpaceInDrive adds up.
	 */
	public void synchronizeDrive(Drive drive, String backupFile) {

		setFileNameForDrive(backupFile);

		// Delete unneded files.
		clearSpace(drive, 12000);
		// upload missing files
		syncFiles(drive, "Backup", Options.options.get("application.archive"));
		// Move older files in trash
		moveUnsyncedFilesToTrash(drive, Options.options.get("application.archive"));

	}

	/**
	 * Creates the file under folderId with the current time as its modified time and the 7z MIME
	 * type. Passing false selects resumable upload, whose progress FileUploadProgressListener
	 * reports. Returns the created Drive file; failures surface as IOException.
	 */
	public File uploadFile(boolean useDirectUpload, String folderId, java.io.File file, Drive drive) throws IOException {

		System.out.println(View.writeInfo("Start upload of file: " + file.getName()));

		File fileMetadata = new File();
		fileMetadata.setName(file.getName());
		fileMetadata.setModifiedTime(new DateTime(new Date()));
		// Set the parent folder.
		fileMetadata.setParents(Collections.singletonList(folderId));

		FileContent mediaContent = new FileContent("application/x-7z-compressed", file);

		Drive.Files.Create insert = drive.files().create(fileMetadata, mediaContent);
		MediaHttpUploader uploader = insert.getMediaHttpUploader();
		uploader.setDirectUploadEnabled(useDirectUpload);
		uploader.setProgressListener(new FileUploadProgressListener());
		return insert.execute();

	}

	public void setFileNameForDrive(String backupFile) {

		java.io.File file = new java.io.File(backupFile);
		String fileSize = "0";
		String newFileNewName = "";

		try {

			if (file.length() > 1024 * 1024) {

				fileSize = String.valueOf((file.length() / 1024) / 1024);
			}

			String[] fileParts = file.getAbsolutePath().split("@");
			newFileNewName = fileParts[0] + "@" + fileSize + "@" + fileParts[1];
			file.renameTo(new java.io.File(newFileNewName));

		} catch (Exception e) {
			System.out.println(View.writeError("The file name is not what expected, or the file is missing."));
		}

		// A size of 0 also results when the try block failed early, in which case newFileNewName
		// is still empty.
		if (fileSize.equals("0")) {
			System.out.println(View.writeInfo("The file is empty deleting it..."));
			// Delte the file with wrong name.
			FileUtils.deleteQuietly(new java.io.File(newFileNewName));
		}

	}

	/**
	 * Creates a folder in the Drive root and asks only for the id field back; an IOException
	 * leaves the result null.
	 */
	public String createBackupFolderInDrive(String folderName, Drive drive) {

		String folderId = null;
		// File's metadata.
		File fileMetadata = new File();
		fileMetadata.setName(folderName);
		fileMetadata.setMimeType("application/vnd.google-apps.folder");

		try {
			File folder = drive.files().create(fileMetadata).setFields("id").execute();
			folderId = folder.getId();
		} catch (IOException e) {

		}
		return folderId;
	}

	/**
	 * Local names are collected recursively from every .7z under the folder. Any Drive file with
	 * the 7z MIME type whose name is not among them is moved to trash rather than deleted.
	 * Afterwards clearSpace runs again if the total is still above 12000 MB.
	 */
	public void moveUnsyncedFilesToTrash(Drive drive, String workFolderPath) {

		// Compare files in the drive with the one in the local folder and move the old
		// ones to trash
		java.io.File file = new java.io.File(workFolderPath);
		String[] extentions = { "7z" };
		Collection<java.io.File> list = FileUtils.listFiles(file, extentions, true);
		List<String> fileNames = new ArrayList<String>();

		for (java.io.File e : list) {
			fileNames.add(e.getName());
		}

		FileList files = null;
		try {
			files = drive.files().list().execute();
		} catch (IOException e) {

			e.printStackTrace();
			return;
		}
		List<File> fileItems = files.getFiles();

		for (Iterator<File> it = fileItems.iterator(); it.hasNext();) {
			File f = it.next();

			if (f.getMimeType().equalsIgnoreCase("application/x-7z-compressed")
					&& !(fileNames.contains(f.getName()))) {
				File fileForTrash = new File();
				// An update body with only trashed set changes that flag and leaves the file's
				// other metadata alone.
				fileForTrash.setTrashed(true);
				System.out.println("Moving to trash:  " + f.getName());
				try {
					drive.files().update(f.getId(), fileForTrash).execute();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// getUsedSpaceInDrive lists Drive again on every call, so this line and the check below
		// query Drive separately.
		System.out.println(View.writeInfo("The approximate size of all files is: " + getUsedSpaceInDrive(drive) + " MB"));

		int quota = 12000;
		if (getUsedSpaceInDrive(drive) > quota) {
			clearSpace(drive, quota);
		}
	}

	/**
	 * Batch callback that prints the error message on failure and the new permission id on
	 * success.
	 */
	public JsonBatchCallback<Permission> callback = new JsonBatchCallback<Permission>() {

		@Override
		public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {

			System.err.println(e.getMessage());
		}

		@Override
		public void onSuccess(Permission permission, HttpHeaders responseHeaders) throws IOException {

			System.out.println(View.writeInfo("Permission ID: " + permission.getId()));
		}
	};


	/**
	 * Copies the entries from one list() call into a new list; a failed call or a null or empty
	 * result gives an empty list.
	 */
	public List<File> listAllFilesAndFoldersInDrive(Drive drive) {

		List<File> filesInDriveFolder = new ArrayList<File>();

		FileList fileList = null;
		try {
			fileList = drive.files().list().execute();
		} catch (IOException e) {
			return filesInDriveFolder;
		}

		List<File> files = fileList.getFiles();

		if (files == null || files.size() == 0) {
			System.out.println(View.writeInfo("No files found."));
			return filesInDriveFolder;
		} else {

			for (File file : files) {
				filesInDriveFolder.add(file);

			}
			return filesInDriveFolder;
		}
	}

	
	/**
	 * Keeps only the entries whose MIME type is the Drive folder type, compared without regard to
	 * case.
	 */
	public List<File> listAllFoldersInDrive(Drive drive) {

		List<File> filesInDriveFolder = new ArrayList<File>();

		FileList fileList = null;
		try {
			fileList = drive.files().list().execute();
		} catch (IOException e1) {
			return filesInDriveFolder;
		}

		List<File> files = fileList.getFiles();

		if (files == null || files.size() == 0) {
			System.out.println("No files found.");
			return filesInDriveFolder;
		} else {

			for (File file : files) {

				if (file.getMimeType().equalsIgnoreCase("application/vnd.google-apps.folder")) {
					filesInDriveFolder.add(file);
				}
			}
			return filesInDriveFolder;
		}

	}

	/**
	 * The complement of listAllFoldersInDrive: keeps every entry that is not a Drive folder.
	 */
	public List<File> listAllFilesInDrive(Drive drive) {

		List<File> filesInDriveFolder = new ArrayList<File>();

		FileList fileList = null;
		try {
			fileList = drive.files().list().execute();
		} catch (IOException e1) {
			return filesInDriveFolder;
		}

		List<File> files = fileList.getFiles();

		if (files == null || files.size() == 0) {
			System.out.println(View.writeInfo("No files found."));
			return filesInDriveFolder;
		} else {

			for (File file : files) {

				if (!file.getMimeType().equalsIgnoreCase("application/vnd.google-apps.folder")) {
					filesInDriveFolder.add(file);
				}
			}
			return filesInDriveFolder;
		}

	}

	/**
	 * Resolves or creates the target folder, then uploads each local .7z that passes the same name
	 * checks as the leftover purge in BackupController. A file is skipped when any Drive entry,
	 * file or folder, already has the identical name. clearSpace runs after each upload, so the
	 * quota is enforced one upload at a time.
	 */
	public void syncFiles(Drive drive, String folderName, String archiveFolderPath) {

		// if folder don't exists upload everything. If it is already there upload only
		// missing files based on files name.
		String folderId = getBackupFolderId(drive, folderName);

		String[] extentions = { "7z" };
		Collection<java.io.File> filesInWorkFolder = FileUtils.listFiles(new java.io.File(archiveFolderPath), extentions,
				true);

		// Filtering the files with wrong name format from files ready for upload
		Collection<java.io.File> uploadableFilesInLocalFolder = new ArrayList<java.io.File>();

		for (Iterator<java.io.File> it = filesInWorkFolder.iterator(); it.hasNext();) {

			java.io.File file = it.next();
			boolean isFileUploadble = false;

			if (file.getName().split("@").length == 3 && (NumberUtils.isParsable(file.getName().split("@")[1]))
					&& (isValidFormat("yyyyMMdd_HHmmss", StringUtils.left(file.getName().split("@")[2], 15)))
					&& file.getName().split("@")[0].length() > 0 && file.getName().split("@")[1].length() > 0
					&& file.getName().split("@")[2].length() > 0) {

				isFileUploadble = true;
			}
			if (isFileUploadble) {
				uploadableFilesInLocalFolder.add(file);
			}
		}

		Collection<String> filesInDrive = new ArrayList<String>();
		List<File> driveFiles = listAllFilesAndFoldersInDrive(drive);

		for (File driveFile : driveFiles) {
			filesInDrive.add(driveFile.getName());
		}

		for (java.io.File f : uploadableFilesInLocalFolder) {
			// Matching is by exact name only, so an archive whose size part changed counts as a
			// new file.
			if (!filesInDrive.contains(f.getName())) {

				try {
					uploadFile(false, folderId, f, drive);
					clearSpace(drive, 12000);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * The same round-trip check as in BackupController: parse, format back, and compare with the
	 * input.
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
			System.out.println(View.writeError("Unparsable date in the file name"));
		}
		if (date != null) {
			return true;
		}
		return false;
	}


	/**
	 * When the folder exists, returns the id of the last folder whose name matches without regard
	 * to case. Otherwise creates a folder literally named Backup, whatever cloudBackupFolderName
	 * says, and grants a fixed account writer access to it. If creation failed, the id is null and
	 * nothing is shared.
	 */
	public String getBackupFolderId(Drive drive, String cloudBackupFolderName) {

		System.out.println(View.writeInfo("Check backup Folder In drive"));
		String folderId = "";
		if (isBackupFolderExists(drive, cloudBackupFolderName)) {

			Collection<File> folders = listAllFoldersInDrive(drive);

			for (File file : folders) {
				if (file.getName().equalsIgnoreCase(cloudBackupFolderName)) {
					folderId = file.getId();
				}
			}
		} else {
			folderId = createBackupFolderInDrive("Backup", drive);
			if (folderId != null) {
				giveBackupDirSharingPermission(drive, folderId, "backup.admin@company.example");
			}
		}
		return folderId;
	}

	
	/**
	 * Matches the name without regard to case against the folders from a single listing.
	 */
	public boolean isBackupFolderExists(Drive drive, String cloudBackupFolderName) {

		boolean isBackupFolderExists = false;
		List<File> directories = listAllFoldersInDrive(drive);

		for (File directory : directories) {

			if (directory.getName().equalsIgnoreCase(cloudBackupFolderName)) {
				isBackupFolderExists = true;
			}
		}
		return isBackupFolderExists;

	}

	public long getUsedSpaceInDrive(Drive drive) {
		long size = 0;
		List<File> files = listAllFilesInDrive(drive);

		for (File file : files) {
			if (file.getName().contains("fdb.7z")) {
				String[] nameParts = file.getName().split("@");
				
				size += Long.valueOf(nameParts[1]);
			}
		}

		return size;
	}

	/**
	 * Queues one request that gives a user writer access to the folder, runs the batch, and
	 * reports the result through the local callback. An IOException from the batch is swallowed.
	 */
	public void giveBackupDirSharingPermission(Drive drive, String folderId, String emailAddress) {

		try {
			JsonBatchCallback<Permission> callback = new JsonBatchCallback<Permission>() {

				@Override
				public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
					System.err.println(e.getMessage());

				}

				@Override
				public void onSuccess(Permission permission, HttpHeaders responseHeaders) throws IOException {
					System.out.println(View.writeInfo("Permission ID: " + permission.getId()));

				}
			};

			BatchRequest batch = drive.batch();
			Permission userPermission = new Permission().setType("user").setRole("writer")
					.setEmailAddress(emailAddress);
			drive.permissions().create(folderId, userPermission).setFields("id").queue(batch, callback);

			batch.execute();

		} catch (IOException e1) {

		}
	}

	/**
	 * Turns each Drive file into a GFile and, for 7z MIME types, splits name@size@stamp into
	 * pharmacy, size and a date parsed from the first 15 characters of the third part. Names that
	 * do not parse are skipped, and a failure while listing leaves the list empty or partly
	 * filled.
	 */
	public List<GoogleFile> listAllGoogleFilesInDrive(Drive drive) {

		List<GoogleFile> googleFiles = new ArrayList<GoogleFile>();

		System.out.println("Attempt to obtain all files in drive as custom Google files.");
		try {

			FileList fileList = drive.files().list().execute();
			List<File> files = fileList.getFiles();

			// Getting a list of GFile (custom created) objects
			List<GFile> gFiles = new ArrayList<GFile>();
			for (File file : files) {

				Gson gson = new Gson();
				// toPrettyString gives the file's JSON form, which Gson maps onto GFile's fields
				// by name.
				GFile gFile = gson.fromJson(file.toPrettyString(), GFile.class);
				gFiles.add(gFile);

			}

			// Only "our" files
			for (GFile gFile : gFiles) {
				if (gFile.getMimeType().equals("application/x-7z-compressed")) {

					String[] nameParts = gFile.getName().split("@");

					try {
						GoogleFile googleFile = new GoogleFile();
						String dateString = nameParts[2].substring(0, 15);
						Date date = new SimpleDateFormat("yyyyMMdd_HHmmss").parse(dateString);

						googleFile.setName(gFile.getName());
						googleFile.setId(gFile.getId());
						googleFile.setKind(gFile.getKind());
						googleFile.setMimeType(gFile.getMimeType());
						googleFile.setPharmacy(nameParts[0]);
						googleFile.setSize(nameParts[1]);
						googleFile.setDate(date);
						googleFiles.add(googleFile);

					} catch (Exception e) {

					}
				}

			}

		} catch (Exception e) {
		}
		return googleFiles;
	}

	// The convention is that the backup files will have names in format -
	// pharmacyName@FileSize@Date
	// where data is in format "yyyyMMdd_HHmmss"

	private static GoogleFile getOldestFile(List<GoogleFile> files) {
		// Sorts the caller's list in place by GoogleFile's natural order and returns the first
		// element, so the list must not be empty; clearSpace makes sure it is not.
		Collections.sort(files);
		return files.get(0);
	}

	/**
	 * Fetches the archive list once. Then, while the total size in the names exceeds the quota, it
	 * permanently deletes the first file in sort order from Drive, removes it from the list, and
	 * deletes the local file of the same name. For example, with a quota of 12000 and archives of
	 * 7000, 4000 and 3000 MB sorted in that order, the total of 14000 removes the 7000 file, and
	 * the new total of 7000 ends the loop. The loop also stops when the list runs out or a delete
	 * fails.
	 */
	public void clearSpace(Drive drive, int quota) {

		// Get all files from drive as GoogleFile objects.
		List<GoogleFile> listOfFilesInDrive = listAllGoogleFilesInDrive(drive);

		if (listOfFilesInDrive == null || listOfFilesInDrive.isEmpty()) {
			return;
		}

		System.out.println("Check if space is over " + quota + " MB");

		while (getUsedSpaceInDrive(drive) > quota && !listOfFilesInDrive.isEmpty()) {

			System.out.println("The combined file size is exceeded " + quota + " MB. Delete the oldest file...");

			try {
				// get oldest file
				GoogleFile oldestFile = getOldestFile(listOfFilesInDrive);
				// remove it from drive folder.
				drive.files().delete(oldestFile.getId()).execute();
				listOfFilesInDrive.remove(oldestFile);
				System.out.println("Deleting: " + oldestFile.getName());
				System.out.println("Delete the file localy too...");
				// Without this, the next syncFiles would find the file missing on Drive and upload
				// it again.
				java.io.File localFileToDelete = new java.io.File(Options.options.get("application.archive") + java.io.File.separator
						+ oldestFile.getName());
				FileUtils.deleteQuietly(localFileToDelete);

			} catch (IOException e) {
				e.printStackTrace();
				break;
			}

		}

	}

}
