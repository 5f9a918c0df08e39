/*
 * Builds an authorised Drive v3 client from the service-account key file named by the app.ini key
 * drive.credentials. When drive.root.url is set, the client talks to that address instead of
 * Google's own.
 */
package db.cloud.backup.controller;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import db.cloud.backup.utils.Options;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

public class DriveInitializer {

	public static Drive getDriveService() throws IOException {
		HttpTransport transport = new NetHttpTransport();
		JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
		GoogleCredential credential;
		try (InputStream in = new FileInputStream(Options.options.get("drive.credentials"))) {
			credential = GoogleCredential.fromStream(in, transport, jsonFactory).createScoped(Collections.singleton(DriveScopes.DRIVE));
		}
		Drive.Builder builder = new Drive.Builder(transport, jsonFactory, credential).setApplicationName("db-cloud-backup");
		String rootUrl = Options.options.get("drive.root.url");
		if (rootUrl != null && !rootUrl.isEmpty()) {
			builder.setRootUrl(rootUrl);
		}
		return builder.build();
	}
}
