/*
 * Three file kinds taken as a parameter by TripStore.buildFileName.
 */
package app.trip2;

public enum FileKind {

	Trip,
	Track,
	Thumbnail
}
