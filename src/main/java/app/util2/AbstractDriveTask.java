/*
 * Abstract, empty subclass of HttpStatusUtils that adds no members.
 */
package app.util2;

import app.startup.HttpStatusUtils;

public abstract class AbstractDriveTask extends HttpStatusUtils {}
