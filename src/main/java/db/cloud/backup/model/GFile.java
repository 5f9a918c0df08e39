/*
 * The fields of a Drive file that Gson reads from its JSON form.
 */
package db.cloud.backup.model;

public class GFile {

	private String kind;
	private String id;
	private String name;
	private String mimeType;

	public String getKind() {
		return kind;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getMimeType() {
		return mimeType;
	}
}
