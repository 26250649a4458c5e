/*
 * Tests whether a view is accepted and supplies the content view.
 */
package app.ui;

import android.view.View;

public interface SlideTarget {
   boolean accepts(View view);

   View getContentView();
}
