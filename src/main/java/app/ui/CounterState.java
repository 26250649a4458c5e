/*
 * Mutable holder for a count, its limit, two flags and an index.
 */
package app.ui;

public final class CounterState {
   public int count;
   public int limit;
   public boolean active;
   public boolean paused;
   public int index;
}
