/*
 * Names two page modes, Activity and Fit, with no behavior.
 */
package app.ui;

public enum PageMode
{
	Activity,
	Fit
}
