/*
 * Reports the serving GSM cell id as the one map entry "gsmCid". It first scans the cell-info list
 * on API 17 and up, then falls back to the older getCellLocation, and writes "NA" when neither
 * gives an id. Integer.MAX_VALUE is the internal marker for "no id" on both paths.
 */
package com.pelvatix.sdk.android;

import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class CellIdInfoProvider implements CellAttributesProvider {
  private final TelephonyManager telephonyManager;

  CellIdInfoProvider(TelephonyManager telephonyManager) {
    this.telephonyManager = telephonyManager;
  }


  @Override
  public final Map<String, String> getCellAttributes() {
    // Currently just get GSM Cell ID if we have it, if not the legacy getCellLocation
    Map<String, String> cellAttributes = new HashMap<>(1);
    int gsmCellId = getGsmCellId();
    // MAX_VALUE here means the cell-info path found no GSM cell, so the legacy location is tried.
    if (gsmCellId == Integer.MAX_VALUE) {
      CellLocation cellLocation = telephonyManager.getCellLocation();
      if (cellLocation == null) {
        gsmCellId = Integer.MAX_VALUE;
      } else if (!(cellLocation instanceof GsmCellLocation)) {
        gsmCellId = Integer.MAX_VALUE;
      } else {
        gsmCellId = ((GsmCellLocation) cellLocation).getCid();
        // An unknown cid of -1 from GsmCellLocation is folded into the same MAX_VALUE marker, so
        // it also ends up as "NA".
        if (gsmCellId == -1) {
          gsmCellId = Integer.MAX_VALUE;
        }
      }
    }
    cellAttributes.put("gsmCid", (gsmCellId == Integer.MAX_VALUE) ? "NA" : String.valueOf(gsmCellId));
    return cellAttributes;
  }

  private int getGsmCellId() {
    // getAllCellInfo exists only from JELLY_BEAN_MR1, so older devices go straight to the
    // fallback.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) return Integer.MAX_VALUE;

    List<CellInfo> cellInfo = telephonyManager.getAllCellInfo();
    if (cellInfo == null) return Integer.MAX_VALUE;
    CellInfoGsm gsmCellInfo = null;
    // The loop does not break, so the last GSM entry wins. Example: [GSM a, LTE, GSM b] yields b.
    for (CellInfo info : cellInfo) {
      if (info instanceof CellInfoGsm) {
        gsmCellInfo = (CellInfoGsm) info;
      }
    }
    if (gsmCellInfo == null) return Integer.MAX_VALUE;

    int gsmCellId = gsmCellInfo.getCellIdentity().getCid();
    return gsmCellId == Integer.MAX_VALUE ? Integer.MAX_VALUE : gsmCellId;
  }
}
