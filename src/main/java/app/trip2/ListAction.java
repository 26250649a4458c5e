/*
 * Delivers one list to the CyclingService once it is bound, with kind choosing whether it goes in
 * as data, sensors, alerts or routes.
 */
package app.trip2;

import android.os.RemoteException;

import app.broadcast.CyclingService;
import app.broadcast.ServiceCallback;

import java.util.ArrayList;

public final class ListAction implements ServiceCallback {
   public final int kind;
   public final ArrayList items;

   public ListAction(int kind, ArrayList items) {
      this.kind = kind;
      this.items = items;
   }

   @Override
   public final void onServiceReady(CyclingService service) throws RemoteException {
      switch(this.kind) {
      case 0:
         service.setDataList(this.items);
         break;
      case 1:
         service.setSensors(this.items);
         break;
      case 2:
         service.setAlerts(this.items);
         break;
      // Kind 3 and any other value not matched above are sent as routes.
      default:
         service.setRoutes(this.items);
      }
   }
}
