package com.zalretro.bms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.zalretro.bms.view.GaugeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The dashboard (com.zalretro.bms.FragmentDashboard) on the stand-in BMS of stubs/bms-device.txt:
 * 13.20 V, -1.50 A, 50.00 of 100.00 Ah, RSOC 50 %, cells 3.300/3.301/3.298/3.302 V, sensors 25.0
 * and 27.0 C, charge and discharge MOS on.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Runs before every test, so each one gets a new device, a new app and a clean register state.
     */
    @Before
    public void connect() throws Exception {
        App.device();
        App.start();
        ((ListView) App.view(R.id.FoundDeviceList)).getChildAt(0).performClick();
        // The voltage range text appears only once a first readout has reached the dashboard.
        App.until(new Callable<Boolean>() {
            public Boolean call() {
                return App.view(R.id.voltageRange) != null && App.text(R.id.voltageRange).length() > 0;
            }
        });
    }

    /** Job 1: the readout, then the pack starts charging, balances and protects between polls. */
    @Test
    public void liveReadout() throws Exception {
        assertEquals("13.2", App.text(R.id.currentTxt));
        assertEquals("-1.5", gauge("mText"));
        assertEquals(50, gauge("capacityPercent"));
        assertEquals("50.00AH", App.text(R.id.remaindPower));
        // 13.2 V × 1.5 A = 19.8 W shows as "19w": the power is truncated and the sign dropped.
        assertEquals("19w", App.text(R.id.power));
        assertEquals("27.0", App.text(R.id.tempTxt));
        assertEquals("None", App.text(R.id.protectionState));
        assertEquals("Not balancing", App.text(R.id.balanceState));
        // The cells run from 3.298 to 3.302 V, shown to two decimals as 3.30 at both ends; the
        // difference is 0.004 V.
        assertEquals("3.30v~3.30v", App.text(R.id.voltageRange));
        assertEquals("0.004V", App.text(R.id.voltageDiff));
        assertEquals("3.300 3.301 3.298 3.302 ", cells());

        // Cloned so the device's stored copy changes only through put.
        byte[] info = App.device.data(0x03).clone();
        // 0x01F4 is 500, read as 5.00 A.
        info[2] = 0x01; info[3] = (byte) 0xF4;       // +5.00 A: charging
        info[13] = 0x05;                              // cells 1 and 3 balancing
        info[17] = 0x0A;                              // cell under-voltage (bit 1) and pack under-voltage (bit 3)
        info[23] = 0x0B; info[24] = (byte) 0xD7;      // sensor 1 at 30.0 C, above sensor 2
        App.device.put(0x03, info);
        // Cell values 0x0CD1, 0x0CE9, 0x0CE1 and 0x0CE4 are 3281, 3305, 3297 and 3300 mV. That
        // gives the range 3.28 to 3.31 V and a difference of 0.024 V.
        App.device.put(0x04, new byte[]{0x0C, (byte) 0xD1, 0x0C, (byte) 0xE9, 0x0C, (byte) 0xE1, 0x0C, (byte) 0xE4});
        // Waits on a value from each changed register, 0x03 for power and 0x04 for cells, so no
        // assertion runs against a half-updated screen.
        App.until(new Callable<Boolean>() {
            public Boolean call() {
                return App.text(R.id.power).equals("66w") && cells().startsWith("B3.281");
            }
        });

        assertEquals("5.0", gauge("mText"));
        // 5 / 60 is about 8.3 %, which becomes 8.
        assertEquals(8, gauge("mPercent"));           // 5 A of the 60 A max-speed setting
        assertEquals("66w", App.text(R.id.power));
        assertEquals("30.0", App.text(R.id.tempTxt));
        // Both under-voltage bits are set, but the label shows the cell under-voltage text.
        assertEquals("Cell under-voltage protection", App.text(R.id.protectionState));
        assertEquals("Balancing", App.text(R.id.balanceState));
        assertEquals("3.28v~3.31v", App.text(R.id.voltageRange));
        assertEquals("0.024V", App.text(R.id.voltageDiff));
        assertEquals("B3.281 3.305 B3.297 3.300 ", cells());
        assertEquals("Remaining charge time", App.text(R.id.remaindMileTitle));
        assertEquals("10:00", App.text(R.id.remaindMile)); // (100 - 50) Ah at 5 A
    }

    /** Job 2: each switch sends 0xE1 with both flags (1 = off: bit 0 charge, bit 1 discharge). */
    @Test
    public void chargeAndDischargeSwitches() throws Exception {
        // final so the anonymous Callable below can read it.
        final Switch charge = App.view(R.id.chargeSwitch);
        charge.performClick();
        // Turning charge off sets bit 0, so the device stores flags 0x0001.
        untilStored(0xE1, new byte[]{0x00, 0x01});
        assertArrayEquals(new byte[]{0x00, 0x01}, App.device.data(0xE1));

        byte[] info = App.device.data(0x03).clone();
        // The switch state follows the BMS report, so the test waits for a poll that brings the
        // new MOS state.
        info[20] = 0x02;                              // the BMS then reports charge MOS off
        App.device.put(0x03, info);
        App.until(new Callable<Boolean>() {
            public Boolean call() {
                return !charge.isChecked();
            }
        });
        assertFalse(charge.isChecked());
        assertTrue(((Switch) App.view(R.id.dischargeSwitch)).isChecked());

        // With charge already off, turning discharge off sets bit 1 as well, giving 0x0003.
        App.view(R.id.dischargeSwitch).performClick();
        untilStored(0xE1, new byte[]{0x00, 0x03});
        assertArrayEquals(new byte[]{0x00, 0x03}, App.device.data(0xE1));
    }

    /** Job 3: open and close balance write 0xF4 and toast the result; a refusal toasts failure. */
    @Test
    public void balanceOpenClose() throws Exception {
        // Open balance stores 0x0001 and close stores 0x0000.
        tapForToast(R.id.openBalance);
        assertArrayEquals(new byte[]{0x00, 0x01}, App.device.data(0xF4));
        assertEquals("Done", ShadowToast.getTextOfLatestToast());

        tapForToast(R.id.closeBalance);
        assertArrayEquals(new byte[]{0x00, 0x00}, App.device.data(0xF4));
        assertEquals("Done", ShadowToast.getTextOfLatestToast());

        // After the device's 0xF4 entry is replaced with 0x80 and an empty payload, the same tap
        // must toast Failed.
        App.device.put(0xF4, 0x80, new byte[0]);
        tapForToast(R.id.openBalance);
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());
    }

    /** Taps the view and lets time pass until a toast shows. */
    private static void tapForToast(int id) throws Exception {
        // The count is taken before the tap, so an earlier toast does not end the wait.
        final int shown = ShadowToast.shownToastCount();
        App.view(id).performClick();
        App.until(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.shownToastCount() > shown;
            }
        });
    }

    /**
     * Polls the device's stored register until it equals data; the caller's assertion reports a
     * timeout.
     */
    private static void untilStored(final int code, final byte[] data) throws Exception {
        App.until(new Callable<Boolean>() {
            public Boolean call() {
                return Arrays.equals(data, App.device.data(code));
            }
        });
    }

    /**
     * Reads a private GaugeView field by reflection, so renaming that field breaks these tests.
     */
    private static Object gauge(String name) throws Exception {
        Field field = GaugeView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(App.view(R.id.gaugeView));
    }

    /** The cell grid: each cell's voltage, after "B" when its balance mark shows. */
    private static String cells() {
        // Only the shown child rows are read, one per visible cell.
        GridView grid = App.view(R.id.voltageList);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            TextView balance = (TextView) cell.findViewById(R.id.itemBalance);
            if (balance.getVisibility() == View.VISIBLE) {
                sb.append(balance.getText());
            }
            sb.append(((TextView) cell.findViewById(R.id.itemVoltage)).getText()).append(' ');
        }
        return sb.toString();
    }
}
