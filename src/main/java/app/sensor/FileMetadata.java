package app.sensor;

/**
 * Times of the backup file on Google Drive: when it was last changed and when it was made.
 */
public class FileMetadata implements java.io.Serializable {

	public long modifiedTime;
	public long backupTime;

}
