/*
 * Two protocol version constants, v1_1 and v1_2, carrying no data.
 */
package app.core2;

public enum ProtocolVersion {

	v1_1,

	v1_2

}
