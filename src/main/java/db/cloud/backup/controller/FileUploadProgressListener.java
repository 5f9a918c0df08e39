/*
 * Prints each state change of a Google media upload to the console. The uploader calls
 * progressChanged as its state moves through initiation and media transfer. The method reads the
 * current state and prints one line per call.
 */
package db.cloud.backup.controller;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;

import java.io.IOException;
import java.text.NumberFormat;

public class FileUploadProgressListener implements MediaHttpUploaderProgressListener {

	@Override
	public void progressChanged(MediaHttpUploader uploader) throws IOException {
		switch(uploader.getUploadState()){
		case INITIATION_STARTED:
			System.out.println("------ Upload Initiation has started.");
			break;
		case INITIATION_COMPLETE:
			System.out.println("------ Upload Initiation is Complete.");
			break;
		case MEDIA_IN_PROGRESS:
			// getProgress is a fraction from 0 to 1, so 0.5 prints as "50%" in the default
			// locale's percent format.
			System.out.println("------ Upload is In Progress: " + NumberFormat.getPercentInstance().format(uploader.getProgress()));
			break;
		case MEDIA_COMPLETE:
			System.out.println("------ Upload is Complete!");
			break;
		// Any other upload state, such as NOT_STARTED, lands here.
		default:
			System.out.println("###### Something bad happened with the upload... ######");
			break;
		}
	}
		
}
