package com.fenmeno.cycling.constant;

import com.fenmeno.cycling.view.MapController;
import com.google.android.gms.maps.model.CameraPosition;

/**
 * Limits and request codes of the destination pages.
 */
public final class Constants {

	public static final class GpsLevels {
		/** GPS power thresholds for the signal bars: below LEVEL3_LIMIT three bars, and so on. */
		public static final float LEVEL3_LIMIT = 10.0f;
		public static final float LEVEL2_LIMIT = 20.0f;
		public static final float LEVEL1_LIMIT = 30.0f;

		public static final int MAX_HISTORIES = 20;
		public static final int MAX_DESTINATIONS = 10;

		public static final int REQUEST_APP_SETTINGS = 7021;
		public static final int REQUEST_CONTACTS_PERMISSION = 7022;
		public static final int REQUEST_PICK_CONTACT = 7023;

		/** The camera position of the destination map when it was last set up. */
		public static CameraPosition destinationCamera;

		public static final MapController.CameraPositionCallback DESTINATION_CAMERA = new MapController.CameraPositionCallback() {
			@Override
			public void onCameraPosition(CameraPosition position) {
				destinationCamera = position;
			}
		};
	}
}
