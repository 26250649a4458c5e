/*
 * Carries two booleans to the bound CyclingService. Kind 0, as created by
 * BaseController.sendFlags, passes them together to setDisplayFlags and then to setFlags.
 */
package app.trip2;

import android.os.RemoteException;

import app.broadcast.CyclingService;
import app.broadcast.ServiceCallback;

public final class FlagPairAction implements ServiceCallback {
   public final int kind;
   public final boolean first;
   public final boolean second;

   public FlagPairAction(int kind, boolean first, boolean second) {
      this.kind = kind;
      this.first = first;
      this.second = second;
   }

   @Override
   public final void onServiceReady(CyclingService service) throws RemoteException {
      switch(this.kind) {
      case 0:
         service.setDisplayFlags(this.first, this.second);
         service.setFlags(this.first, this.second);
         break;
      // Any nonzero kind sends first as the night-mode flag and pairs second with true in both
      // flag calls.
      default:
         service.setNightMode(this.first);
         service.setDisplayFlags(this.second, true);
         service.setFlags(this.second, true);
      }
   }
}
