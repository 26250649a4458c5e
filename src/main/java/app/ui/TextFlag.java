/*
 * Immutable pair of a text and a nullable Boolean enabled flag.
 */
package app.ui;

public final class TextFlag {
   public final String text;
   public final Boolean enabled;

   public TextFlag(String text, Boolean enabled) {
      this.text = text;
      this.enabled = enabled;
   }
}
