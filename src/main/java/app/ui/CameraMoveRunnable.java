/*
 * Moves a Google map's camera to a stored position when run, typically after being posted to a
 * view's message queue. Mode 0 and every other mode take the same path, an immediate move with no
 * animation.
 */
package app.ui;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

public final class CameraMoveRunnable implements Runnable {
   public final int mode;
   public final GoogleMap map;
   public final CameraPosition position;

   /**
    * Keeps the map, target position and mode so the move can run later on whatever thread the
    * runnable is posted to.
    */
   public CameraMoveRunnable(GoogleMap map, CameraPosition position, int mode) {
      this.mode = mode;
      this.map = map;
      this.position = position;
   }

   @Override
   public final void run() {
      switch(this.mode) {
      case 0:
         CameraUpdate update = CameraUpdateFactory.newCameraPosition(this.position);
         this.map.moveCamera(update);
         break;
      default:
         CameraUpdate otherUpdate = CameraUpdateFactory.newCameraPosition(this.position);
         this.map.moveCamera(otherUpdate);
      }

   }
}
