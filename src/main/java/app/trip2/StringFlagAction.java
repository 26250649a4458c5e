/*
 * Delivers a string and a flag to the CyclingService once it is bound, with kind choosing
 * setEnabledFor, setOption or setExport.
 */
package app.trip2;

import android.os.RemoteException;

import app.broadcast.CyclingService;
import app.broadcast.ServiceCallback;

public final class StringFlagAction implements ServiceCallback {
   public final int kind;
   public final String text;
   public final boolean flag;

   public StringFlagAction(String text, boolean flag, int kind) {
      this.kind = kind;
      this.text = text;
      this.flag = flag;
   }

   @Override
   public final void onServiceReady(CyclingService service) throws RemoteException {
      switch(this.kind) {
      case 0:
         service.setEnabledFor(this.text, this.flag);
         break;
      case 1:
         service.setOption(this.text, this.flag);
         break;
      // Kind 2 and any other unmatched value go to setExport.
      default:
         service.setExport(this.text, this.flag);
      }
   }
}
