package app.sensor;

/**
 * Time of the backup file on Google Drive: when it was last changed.
 */
public class FileMetadata implements java.io.Serializable {

	public long backupTime;

}
