package com.fenmeno.cycling.constant;

/**
 * Group names of the BroadcastWaiters that the older pages open while a dialog or a load is
 * pending, so that BroadcastWaiter.unregisterAll can stop a whole group.
 */
public final class DialogIcons {

	public static final String DEFAULT = "DialogIcons.DEFAULT";
	public static final String LOADING = "DialogIcons.LOADING";
	public static final String NUMBER_PICKER = "DialogIcons.NUMBER_PICKER";
	public static final String RECEIVER_TAG = "DialogIcons.RECEIVER_TAG";
}
