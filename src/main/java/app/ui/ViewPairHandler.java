/*
 * Contract for handling a pair of views, returning a result, and resetting.
 */
package app.ui;

import android.view.View;

public abstract interface ViewPairHandler
{
  public abstract Object handlePair(View first, View second);
  
  public abstract void reset();
}
