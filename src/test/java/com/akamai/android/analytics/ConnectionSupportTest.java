/*
 * A Robolectric test grants the network-state permission, clears the active network, and gives the
 * shadow TelephonyManager a cell and a signal. It then builds an AMA_ConnectionSupport with a
 * handler subclass that records the cell and signal updates. Reports from before the change are
 * cleared. After a new cell and a new signal are set, the test checks that both reached the
 * handler.
 */
package com.akamai.android.analytics;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectionSupportTest {

    @Test
    public void signalAndCellChangesReachTheHandler() {
        Context app = RuntimeEnvironment.getApplication();
        // the host: the manifest's permission granted, no network yet
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // A null active network means the support object starts with no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // and a cell and a signal, which the host reports to a new listener at once
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCellLocation(cell(42));
        shadowOf(phone).setSignalStrength(new SignalStrength());
        List<String> seen = new ArrayList<>();
        // Only the cell and signal updates are overridden; the other update methods keep the base
        // class behaviour of storing the value.
        new AMA_ConnectionSupport(app, new AMA_ConnectionHandler() {
            @Override
            public void updateCellID(int cellID) {
                seen.add("cell " + cellID);
            }

            @Override
            public void updateCurrentSignalStrength(int signalStrength) {
                seen.add("signal");
            }
        });
        // Cleared so that only updates caused by the later change can pass the assertion, not the
        // reports made at registration.
        seen.clear();
        shadowOf(phone).setCellLocation(cell(43));
        shadowOf(phone).setSignalStrength(new SignalStrength());
        // containsAll ignores order and extra entries such as repeated signal reports; on failure
        // the message lists what was seen.
        assertTrue(seen.toString(), seen.containsAll(Arrays.asList("cell 43", "signal")));
    }

    private static GsmCellLocation cell(int id) {
        GsmCellLocation cell = new GsmCellLocation();
        // The location area code is fixed at 1, and the id becomes the cell id that the handler
        // records.
        cell.setLacAndCid(1, id);
        return cell;
    }
}
