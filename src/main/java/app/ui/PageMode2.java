/*
 * Two page modes, login and setting, carrying no data.
 */
package app.ui;

public enum PageMode2 {
    Login(),
    Setting();

    PageMode2(){}
}
