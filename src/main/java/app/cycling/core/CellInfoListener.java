/*
 * Listens for cell changes. With kind 2, each callback sorts the reported cells by radio
 * technology and reads their identifiers; any other kind only runs the PhoneStateListener
 * defaults.
 */
package app.cycling.core;

import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.util.List;

public final class CellInfoListener extends PhoneStateListener {
    @Override
    public void onCellInfoChanged(final List list) {
        switch (this.kind) {
            case 2: {
                // The superclass call comes first in both branches, so kind 2 adds to the default
                // handling rather than replacing it.
                super.onCellInfoChanged((List)list);
                // A null list skips the scan.
                if (list != null) {
                    for (final CellInfo cellInfo : (List<CellInfo>)list) {
                        String str = null;
                        int n = 0;
                        // Each technology exposes its identifier through a different getter: base
                        // station id for CDMA, cid for GSM and WCDMA, and ci for LTE. Any other
                        // CellInfo subtype leaves str null and is skipped.
                        if (cellInfo instanceof CellInfoCdma) {
                            final int basestationId = ((CellInfoCdma) cellInfo).getCellIdentity().getBasestationId();
                            str = "cdma";
                            n = basestationId;
                        }
                        else if (cellInfo instanceof CellInfoGsm) {
                            final int cid = ((CellInfoGsm) cellInfo).getCellIdentity().getCid();
                            str = "gsm";
                            n = cid;
                        }
                        else if (cellInfo instanceof CellInfoLte) {
                            final int ci = ((CellInfoLte) cellInfo).getCellIdentity().getCi();
                            str = "lte";
                            n = ci;
                        }
                        else if (cellInfo instanceof CellInfoWcdma) {
                            final int cid2 = ((CellInfoWcdma) cellInfo).getCellIdentity().getCid();
                            str = "wcdma";
                            n = cid2;
                        }
                        if (str != null) {
                            // %08x renders the identifier as eight zero-padded hex digits; for
                            // example, lte with 4660 gives "cell lte 00001234".
                            String.format("cell %s %08x", str, n);
                        }
                    }
                }
                break;
            }
            default:
                super.onCellInfoChanged(list);
                break;
        }
    }

    @Override
    public void onCellLocationChanged(final CellLocation cellLocation) {
        switch (this.kind) {
            case 2: {
                super.onCellLocationChanged(cellLocation);
                // Only CDMA and GSM locations are inspected; other CellLocation types get just the
                // superclass call.
                if (cellLocation instanceof CdmaCellLocation) {
                    ((CdmaCellLocation) cellLocation).getBaseStationId();
                }
                else if (cellLocation instanceof GsmCellLocation) {
                    ((GsmCellLocation) cellLocation).getCid();
                }
                break;
            }
            default:
                super.onCellLocationChanged(cellLocation);
                break;
        }
    }

    /**
     * In both callbacks, kind decides whether the extra inspection runs, and only 2 enables it.
     */
    public CellInfoListener(final int kind) {
        this.kind = kind;
    }

    public final int kind;
}
