/*
 * Three mutable view-state booleans, each starting false.
 */
package app.ui;

public final class ViewFlags {

    public boolean visible = false;
    public boolean locked = false;
    public boolean dirty = false;
}
