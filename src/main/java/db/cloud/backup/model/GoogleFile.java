/*
 * A backup archive on Drive with the parts of its pharmacy@size@yyyyMMdd_HHmmss name. The natural
 * order is by that date, oldest first.
 */
package db.cloud.backup.model;

import java.util.Date;

public class GoogleFile implements Comparable<GoogleFile> {

	private String name;
	private String id;
	private String kind;
	private String mimeType;
	private String pharmacy;
	private String size;
	private Date date;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setPharmacy(String pharmacy) {
		this.pharmacy = pharmacy;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	@Override
	public int compareTo(GoogleFile other) {
		return date.compareTo(other.date);
	}
}
