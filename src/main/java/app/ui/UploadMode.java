/*
 * Two upload choices: save then upload, or upload alone.
 */
package app.ui;

public enum UploadMode {
	SaveAndUpload, Upload
}
