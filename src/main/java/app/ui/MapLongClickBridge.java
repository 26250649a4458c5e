/*
 * Waits for the map to become ready, then installs the held long-click listener on it; a null map
 * is ignored.
 */
package app.ui;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

public final class MapLongClickBridge implements OnMapReadyCallback {
   public final GoogleMap.OnMapLongClickListener listener;

   public MapLongClickBridge(GoogleMap.OnMapLongClickListener listener) {
      this.listener = listener;
   }

   @Override
   public final void onMapReady(GoogleMap map) {
      if(map != null) {
         map.setOnMapLongClickListener(this.listener);
      }

   }
}
