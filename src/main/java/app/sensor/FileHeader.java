package app.sensor;

/**
 * Header of a trip file.
 */
public class FileHeader implements java.io.Serializable {

	public int unitFlags;
	public int duration;
	public long elapsedTime;
	public int distance;
	public double averageSpeed;
	public double maxSpeed;
	public float altitude;
	public int recordCount;
	/** The file's 16-byte id (FileHeaderIO). */
	public final byte[] uuid = new byte[16];
	public int offset;
	public int checksum;

}
