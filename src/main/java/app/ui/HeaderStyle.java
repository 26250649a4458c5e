/*
 * Enumerates seven header variants, from no header to a tab header.
 */
package app.ui;

public enum HeaderStyle {
   None,
   Title,
   TitleAndDivider,
   TitleAndCCFile,
   Sensors,
   SensorsAndCCFile,
   Tab;
}
