/*
 * SupportMapFragment subclass that adds no members of its own.
 */
package app.compat;

import com.google.android.gms.maps.SupportMapFragment;

public class MapSupportFragment extends SupportMapFragment {
}
