/*
 * When the map becomes available, builds a camera position from the stored target and zoom. It
 * then posts the move onto the map fragment's view, so the move runs from that view's message
 * queue. If the map, the fragment or its view is null, the camera is left where it is.
 */
package app.ui;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.Objects;

public final class MapReadyCallback4 implements OnMapReadyCallback {
   public final MapController host;
   public final LatLng position;
   public final float zoom;

   public MapReadyCallback4(MapController host, LatLng position, float zoom) {
      this.host = host;
      this.position = position;
      this.zoom = zoom;
   }

   @Override
   public final void onMapReady(GoogleMap map) {
      MapController host = this.host;
      Context context = host.context;
      Objects.toString(map);
      // Bearing 0 turns the map north-up regardless of its previous rotation.
      CameraPosition cameraPosition = (new CameraPosition.Builder()).target(this.position).zoom(this.zoom).bearing(0.0F).build();
      if(map != null) {
         Fragment fragment = host.mapFragment;
         if(fragment != null) {
            View view = fragment.getView();
            if(view != null) {
               // Posting defers the move until the view's queue processes it; mode 1 selects the
               // non-zero branch of CameraMoveRunnable.
               view.post(new CameraMoveRunnable(map, cameraPosition, 1));
            }
         }
      }

   }
}
