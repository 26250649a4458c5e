/*
 * Page depth: Main gives a tab header with menu and Sub gives a title header with back.
 */
package app.ui;

public enum PageLevel { Main, Sub }
