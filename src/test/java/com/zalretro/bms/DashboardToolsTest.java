/*
 * Checks the dashboard's temperature, capacity and lock tools against a simulated pack through the
 * shared App helpers: each test creates the device, starts the activity, connects, then acts on
 * views and inspects the frames the pack received. Expected traffic is matched as text from
 * App.frames(n), which covers the frames sent after the first n. A frame beginning DD A5 is a read
 * of the code after it, and one beginning DD 5A is a write. Every write is expected between a
 * factory-mode open on code 00 and a close on code 01. The device's stored data for a code shows
 * what a write left behind.
 */
package com.zalretro.bms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Dashboard tools (issue 6, jobs 4-6): the temperature dialog with calibration, the capacity
 * dialog on a device's first connection (a refused read or write gives up and closes factory
 * mode), and the lock button.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardToolsTest {

    @Test
    public void temperatureDialogShowsSensorsAndCalibratesSensorOne() throws Exception {
        App.device();
        App.start();
        App.connect();
        App.click(R.id.tempBar);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("25.0", ((TextView) dialog.findViewById(R.id.itemTemp_1)).getText().toString());
        assertEquals("27.0", ((TextView) dialog.findViewById(R.id.itemTemp_2)).getText().toString());

        // Counts the frames already sent, so the checks below see only what the calibration clicks
        // send.
        int sent = App.device.frames.size();
        dialog.findViewById(R.id.calibrateBtn_1).performClick();
        // Both temperature fields are still empty here, so this click should only raise the prompt
        // toast.
        App.run(3000);
        assertEquals("Please enter a temperature", ShadowToast.getTextOfLatestToast());
        // Clears the toast record so the next assertion must come from the second click, not the
        // first one.
        ShadowToast.reset();
        dialog.findViewById(R.id.calibrateBtn_2).performClick();
        App.run(1000);
        assertEquals("Please enter a temperature", ShadowToast.getTextOfLatestToast());
        // Neither empty-field click may open factory mode or send any write.
        assertFalse(App.frames(sent).contains("DD 5A"));

        ((EditText) dialog.findViewById(R.id.tempCalibrate_1)).setText("30");
        dialog.findViewById(R.id.calibrateBtn_1).performClick();
        App.run(4000);
        // Factory mode, then 30.0 C as 0.1 K (3031), then factory mode closed.
        assertTrue(App.frames(sent).matches("(?s).*DD 5A 00 02 56 78 .*DD 5A D0 02 0B D7 .*DD 5A 01 02 00 00 .*"));
        assertEquals("Calibration done", ShadowToast.getTextOfLatestToast());
        // The value written is kept by the device as 3031 = 0x0BD7, the bytes already matched in
        // the frame above.
        assertEquals("0B D7", App.hex(App.device.data(0xD0)));
    }

    @Test
    public void temperatureListRowCalibratesItsSensor() throws Exception {
        App.device();
        App.start();
        App.connect();
        App.click(R.id.tempBar);
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.tempList);
        // Builds row 0 straight from the adapter. Its button must calibrate sensor 1 with the same
        // frames the dialog button sends.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.calibrateBtn).performClick();
        // No App.run comes before this check, so the prompt toast must appear during the click
        // itself.
        assertEquals("Please enter a temperature", ShadowToast.getTextOfLatestToast());
        ((EditText) row.findViewById(R.id.tempCalibrate)).setText("30");
        int sent = App.device.frames.size();
        row.findViewById(R.id.calibrateBtn).performClick();
        App.run(4000);
        assertTrue(App.frames(sent).matches("(?s).*DD 5A 00 02 56 78 .*DD 5A D0 02 0B D7 .*DD 5A 01 02 00 00 .*"));
        assertEquals("Calibration done", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void capacityDialogReadsAndWritesBothCapacities() throws Exception {
        App.device();
        App.start();
        App.connect();
        // The capacity dialog opens by itself on this first connection, with no click.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText nominal = (EditText) dialog.findViewById(R.id.nominalPower);
        EditText cycle = (EditText) dialog.findViewById(R.id.cyclePower);
        // Reads of 0x10 and 0x11 happen inside factory mode, which is closed before the values are
        // shown.
        assertTrue(App.frames(0).matches("(?s).*DD 5A 00 .*DD A5 10 .*DD A5 11 .*DD 5A 01 .*"));
        assertEquals("100.0", nominal.getText().toString());
        assertEquals("80.0", cycle.getText().toString());

        int sent = App.device.frames.size();
        nominal.setText("120");
        // With the cycle field empty, the value written is 80 % of nominal.
        cycle.setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.run(4000);
        // 120 AH and 80 % of it, 96 AH, in 10 mAh, inside factory mode.
        assertTrue(App.frames(sent).matches("(?s).*DD 5A 00 .*DD 5A 10 .*DD 5A 11 .*DD 5A 01 .*"));
        // 120 AH is 12000 in units of 10 mAh, or 0x2EE0. 96 AH is 9600, or 0x2580.
        assertEquals("2E E0", App.hex(App.device.data(0x10)));
        assertEquals("25 80", App.hex(App.device.data(0x11)));
    }

    @Test
    public void capacityDialogClosesFactoryModeWhenThePackRefusesTheRead() throws Exception {
        App.device();
        // The pack answers 0x10 with a non-zero status and no data, so every read of it is
        // refused.
        App.device.put(0x10, 0x80, new byte[0]);
        App.start();
        App.connect();
        // One read and three retries of 0x10, then factory mode is closed.
        assertEquals(4, App.frames(0).split("DD A5 10 ", -1).length - 1);
        assertTrue(App.frames(0).matches("(?s).*DD A5 10 .*DD 5A 01 .*"));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The refused read leaves the nominal field empty.
        assertEquals("", ((EditText) dialog.findViewById(R.id.nominalPower)).getText().toString());
        int sent = App.device.frames.size();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.run(2000);
        // Confirming with nothing read must send no factory-mode or write frame.
        assertFalse(App.frames(sent).contains("DD 5A"));
    }

    @Test
    public void capacityWriteStopsAndClosesFactoryModeWhenThePackRefusesIt() throws Exception {
        App.device();
        App.start();
        App.connect();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The refusal is set after connecting, so the reads at connect succeed and only the write
        // is refused.
        App.device.put(0x10, 0x80, new byte[0]);
        int sent = App.device.frames.size();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.run(4000);
        // One write and three retries of 0x10, then factory mode is closed.
        assertEquals(4, App.frames(sent).split("DD 5A 10 ", -1).length - 1);
        assertTrue(App.frames(sent).matches("(?s).*DD 5A 10 .*DD 5A 01 .*"));
    }

    @Test
    public void lockButtonLocksAnUnlockedPackThenUnlocksIt() throws Exception {
        App.device();
        App.start();
        App.connect();
        App.click(R.id.lockBtn);
        assertEquals("00 02", App.hex(App.device.data(0xE1)));
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        // The button must be enabled again after the lock completes, so it can be pressed a second
        // time.
        assertTrue(App.view(R.id.lockBtn).isEnabled());
        App.click(R.id.lockBtn);
        assertEquals("00 00", App.hex(App.device.data(0xE1)));
    }

    @Test
    public void lockButtonUnlocksAPackReportedLockedAtConnect() throws Exception {
        App.device();
        // Starts from the device's own 0x03 data and changes only the current and protection
        // bytes.
        byte[] base = App.device.data(0x03);
        base[2] = 0; // no current: the MOS are locked
        base[3] = 0;
        base[16] = 0x10; // protection bit 12: software lock
        App.device.put(0x03, base);
        App.start();
        App.connect();
        App.click(R.id.lockBtn);
        assertEquals("00 00", App.hex(App.device.data(0xE1)));
    }
}
