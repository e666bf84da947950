/*
 * Drives the parameter list and parameter-setting screens end to end against the BMS device object
 * App.device, checking both what the screen shows and the raw frames the device logged. Each test
 * loads the device, starts and connects the app, clears the frame log and taps a side-menu entry;
 * runUntil then steps the main looper until the expected frames appear in order. List edits go
 * through tapRow, which opens a row's dialog, and then confirm or refuse, which press the dialog's
 * positive button and check the writes, toasts and factory-mode frames that follow.
 */
package com.zalretro.bms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalretro.bms.entity.BMSBatchExecCMDEntity;
import com.zalretro.bms.util.HexConvert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Parameter list (FragmentBMSParam) and parameter setting (FragmentParamInit) against the
 * stand-in device, opened through the side menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ParamTest {
    /**
     * Read request for register 0xA2, the last read the list screen sends in a pass; waiting for
     * it tells a test that the pass has reached its end.
     */
    private static final String LIST_READ_END = "DD A5 A2";
    /**
     * Write of 00 00 to register 0x01 that follows a read pass, the step confirm's description
     * calls closing factory mode.
     */
    private static final String CLOSE = "DD 5A 01 02 00 00";
    /**
     * Register 0x01 write with 28 28 that a parameter write sends instead of CLOSE, so confirm and
     * the submit test wait for this frame.
     */
    private static final String CLOSE_INIT = "DD 5A 01 02 28 28";

    /** Connects to the device file's pack, taps a side-menu entry and waits for the screen's read. */
    private static void open(int menu, String lastRead) throws Exception {
        // The device must be loaded before start and connect so that the app connects to it.
        App.device();
        App.start();
        App.connect();
        // Clearing after connecting leaves only frames caused by the menu tap, so received cannot
        // match frames from the connection.
        App.device.frames.clear();
        App.view(menu).performClick();
        // The screen's last read must come before CLOSE in the log; a CLOSE logged earlier does
        // not count.
        runUntil(lastRead, CLOSE);
    }

    /** Lets time pass until the device has received frames starting so, in this order. */
    private static void runUntil(String... frames) {
        // At most 120 steps of 250 ms (30000 ms); the loop exits as soon as every frame is found.
        for (int t = 0; t < 30000 && !received(frames); t += 250) {
            App.run(250);
        }
        // On timeout the message is the whole frame log, which shows how far the exchange got.
        assertTrue(App.frames(0), received(frames));
        // One more step lets the app handle the reply to the last frame before the test reads the
        // screen.
        App.run(250);
    }

    private static boolean received(String... wanted) {
        String all = App.frames(0);
        int at = 0;
        for (String frame : wanted) {
            // Each search starts where the previous frame was found, so frames logged in a
            // different order make this false.
            at = all.indexOf(frame, at);
            if (at < 0) {
                return false;
            }
        }
        return true;
    }

    private static byte[] bytes(String hex) {
        // Turns spaced hex text such as "0F A0" into bytes to compare with a register's stored
        // content.
        return HexConvert.hexStr2Bytes(hex);
    }

    /** Every row of the parameter list as "name value unit", one a line. */
    private static String rows() {
        ListView list = App.view(R.id.paramList);
        StringBuilder sb = new StringBuilder();
        // getView with a null convertView builds a fresh row for each item, so every row is
        // rendered, not just those on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // An empty value or unit leaves two adjacent spaces or a trailing space; the list test
            // relies on this to spot rows with no value.
            sb.append(((TextView) row.findViewById(R.id.paramName)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.paramVal)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.paramUnit)).getText()).append('\n');
        }
        return sb.toString();
    }

    /** Taps the list row with this name and returns the dialog it opens. */
    private static AlertDialog tapRow(int name) {
        ListView list = App.view(R.id.paramList);
        int position = 0;
        // Matches the entity's CMDName against the localized string; the loop has no upper bound,
        // so a name missing from the list walks past the adapter's last item.
        while (!((BMSBatchExecCMDEntity) list.getAdapter().getItem(position)).CMDName
                .equals(App.activity.getString(name))) {
            position++;
        }
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // 100 ms lets the click handler build and show the dialog before the latest dialog is
        // fetched.
        App.run(100);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Confirms the dialog and waits for the write and factory mode closed; no read pass runs with it. */
    private static void confirm(AlertDialog dialog) {
        // Cleared before the click so the checks below see only frames caused by this write.
        App.device.frames.clear();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runUntil(CLOSE_INIT);
        // An extra second in which a read pass would start if the write set one off; the assertion
        // then rules out any read of register 0x24.
        App.run(1000);
        assertFalse(App.frames(0), App.frames(0).contains("DD A5 24"));
    }

    /** Confirms the dialog with text that is not a number: refused, factory mode not opened. */
    private static void refuse(AlertDialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
        App.device.frames.clear();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.run(500);
        // A refused input must show the failure toast and never send "DD 5A 00 02 56 78", the
        // frame BMSFactoryModeCMDEntity builds.
        assertEquals("Setting failed", ShadowToast.getTextOfLatestToast());
        assertFalse(App.frames(0), App.frames(0).contains("DD 5A 00 02 56 78"));
    }

    private static int selected(int id) {
        return ((Spinner) App.view(id)).getSelectedItemPosition();
    }

    @Test
    public void paramListReadsEveryRegisterInFactoryMode() throws Exception {
        open(R.id.menuParamList, LIST_READ_END);
        String rows = rows();
        // App.screen puts name, value and unit on separate lines, so this checks the rendered row
        // rather than the adapter text.
        assertTrue(App.screen(), App.screen().contains("Cell over-voltage\n4.25\nV"));
        assertFalse("a row without value:\n" + rows, rows.contains("  "));
        assertTrue(rows, rows.contains("Cell over-voltage delay 2.0 S\n"));
        assertTrue(rows, rows.contains("Cell under-voltage delay 5 S\n"));
        assertTrue(rows, rows.contains("Discharge low temperature -20.0 ℃\n"));
        assertTrue(rows, rows.contains("Discharge over-current -30.0 A\n"));
        assertTrue(rows, rows.contains("Hardware discharge over-current 56.0 A\n"));
        assertTrue(rows, rows.contains("Hardware cell under-voltage delay 4.0 S\n"));
        assertTrue(rows, rows.contains("Short-circuit release time 30 S\n"));
        assertTrue(rows, rows.contains("Manufacture date 2021-3-15 \n"));
        assertTrue(rows, rows.contains("Manufacturer ZR-BMS \n"));
        String frames = App.frames(0);
        // The factory-mode frame must be logged before the first read of register 0x24.
        assertTrue(frames, frames.indexOf("DD 5A 00 02 56 78") < frames.indexOf("DD A5 24"));
    }

    @Test
    public void paramListEditWritesRegister() throws Exception {
        open(R.id.menuParamList, LIST_READ_END);
        // An empty value is refused first; the next assertion shows the row still holds the 4.1 it
        // read.
        refuse(tapRow(R.string.cell_OV_release), R.id.value, "");
        assertTrue(rows(), rows().contains("Cell over-voltage release 4.1 V\n"));
        AlertDialog dialog = tapRow(R.string.cell_OV_release);
        EditText value = (EditText) dialog.findViewById(R.id.value);
        // The dialog opens prefilled with the row's current value.
        assertEquals("4.1", value.getText().toString());
        value.setText("4.0");
        confirm(dialog);
        // 4.0 V is stored as 4000 mV, 0x0FA0, in register 0x25.
        assertArrayEquals(bytes("0F A0"), App.device.data(0x25));
        assertEquals("Setting saved", ShadowToast.getTextOfLatestToast());
        assertTrue(rows(), rows().contains("Cell over-voltage release 4.0 V\n"));
        String frames = App.frames(0);
        // The write frame is DD 5A, register 0x25, length 2, then the value; factory mode must be
        // opened before it.
        assertTrue(frames, frames.indexOf("DD 5A 00 02 56 78") < frames.indexOf("DD 5A 25 02 0F A0"));
    }

    @Test
    public void paramListWritesSharedRegisters() throws Exception {
        open(R.id.menuParamList, LIST_READ_END);
        // ';' holds the discharge low-temperature delay (byte 0) and over-temperature delay (byte 1)
        AlertDialog dialog = tapRow(R.string.dis_OT_release_delay);
        ((EditText) dialog.findViewById(R.id.value)).setText("4");
        confirm(dialog);
        // Byte 0 keeps the low-temperature delay of 2 read earlier; only byte 1 takes the new 4.
        assertArrayEquals(bytes("02 04"), App.device.data(0x3B));
        assertTrue(rows(), rows().contains("Discharge over-temperature delay 4.0 S\n"));

        // '8': OC/SC dialog through HardDSGFormat, single current range at 1.0 mR
        dialog = tapRow(R.string.hardware_over_current);
        ((Spinner) dialog.findViewById(R.id.hardwareDsgOverCurrent)).setSelection(4);
        ((Spinner) dialog.findViewById(R.id.over_current_delay)).setSelection(1);
        ((Spinner) dialog.findViewById(R.id.hardware_SC_current)).setSelection(5);
        ((Spinner) dialog.findViewById(R.id.hardware_SC_current_delay)).setSelection(3);
        confirm(dialog);
        // Read as in ProtocolTest's comment on register '8', 0x1D has the range flag clear, SC
        // delay code 3 and DSG code 5, and 0x14 has OC delay code 1 and OC code 4: the spinner
        // positions 3, 5, 1 and 4 chosen above.
        assertArrayEquals(bytes("1D 14"), App.device.data(0x38));
        assertTrue(rows(), rows().contains("Hardware over-current 19.0 A\nHardware over-current delay 20.0 mS\n"
                + "Hardware discharge over-current 78.0 A\nHardware discharge over-current delay 400.0 uS\n"));

        // '9': cell delay codes and short-circuit release time through HardTimeFormat
        refuse(tapRow(R.string.SC_release_time), R.id.hardwareSCRTime, "");
        dialog = tapRow(R.string.SC_release_time);
        ((Spinner) dialog.findViewById(R.id.hardCellOVDelay)).setSelection(3);
        ((Spinner) dialog.findViewById(R.id.hardCellUVDelay)).setSelection(2);
        ((EditText) dialog.findViewById(R.id.hardwareSCRTime)).setText("60");
        confirm(dialog);
        // 0x3C is the 60 s release time; 0x23 holds OV delay code 3 and UV delay code 2, in the
        // same nibble order as ProtocolTest's 0x21 (OV code 1, UV code 2).
        assertArrayEquals(bytes("23 3C"), App.device.data(0x39));
        assertTrue(rows(), rows().contains("Hardware cell over-voltage delay 8.0 S\n"));
        assertTrue(rows(), rows().contains("Short-circuit release time 60.0 S\n"));
    }

    @Test
    public void paramListEndsPassOnFailedLastReadAndDropsProgressOnLeave() throws Exception {
        App.device();
        // Without register 0xA2 the last read of the pass fails.
        App.device.remove(0xA2);
        App.start();
        App.connect();
        App.device.frames.clear();
        App.view(R.id.menuParamList).performClick();
        // The pass still closes factory mode after its last read has failed.
        runUntil(LIST_READ_END, CLOSE);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertFalse(progress.isShowing());
        // Progress ends at its maximum even though the last read got no data.
        assertEquals(progress.getMax(), progress.getProgress());
        App.device.frames.clear();
        // Pausing and resuming the activity starts another pass, which must again reach its end
        // and close.
        App.controller.pause().resume();
        runUntil(LIST_READ_END, CLOSE);

        App.device.frames.clear();
        App.activity.menuToggle();
        App.view(R.id.menuParamList).performClick();
        App.run(200);
        progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // After 200 ms the new pass is still running: progress shows and 0xA2 has not been read
        // yet.
        assertTrue(progress.isShowing() && !received(LIST_READ_END));
        App.activity.menuToggle();
        App.view(R.id.menuDashbord).performClick();
        App.run(200);
        // Leaving for the dashboard mid-pass must dismiss the progress dialog.
        assertFalse(progress.isShowing());
    }

    @Test
    public void paramSetRetriesFailedFirstRead() throws Exception {
        App.device();
        // Kept so the register can be put back once the failed read has been seen.
        byte[] packNum = App.device.data(0x2F);
        // Register 0x2F now answers with status 0x80 and no data, so the screen's first read
        // fails.
        App.device.put(0x2F, 0x80, new byte[0]);
        App.start();
        App.connect();
        App.device.frames.clear();
        App.view(R.id.menuParamSet).performClick();
        runUntil("DD A5 2F", "DD A5 2F");
        // With the content restored, the retried read succeeds and the screen goes on to its last
        // read of 0x14.
        App.device.put(0x2F, packNum);
        runUntil("DD A5 14", CLOSE);
        assertEquals("4", App.text(R.id.packNum));
    }

    @Test
    public void paramSetReadsPresetsAndSubmits() throws Exception {
        open(R.id.menuParamSet, "DD A5 14");
        assertEquals("4.25", App.text(R.id.overVoltage));
        assertEquals("3", App.text(R.id.packUVDelay));
        // Position 30 of the short-circuit release spinner, taken from the read.
        assertEquals(30, selected(R.id.scReleaseDelay));
        int[] presets = {R.id.polymerNormal, R.id.polymerLow, R.id.LiFePO4Low, R.id.LiFePO4Normal};
        // Over-voltage and charge low-temperature text expected after each preset, in the order of
        // presets.
        String[] shown = {"4.25 -1", "4.25 -20", "3.75 -20", "3.75 -1"};
        for (int i = 0; i < presets.length; i++) {
            App.view(presets[i]).performClick();
            assertEquals(shown[i], App.text(R.id.overVoltage) + " " + App.text(R.id.chgLT));
        }
        // Fields after the last preset, LiFePO4Normal; the 15.0 pack over-voltage is 3.75 × 4
        // cells.
        assertEquals("3.6 15.0 5", App.text(R.id.cellOVRelease) + " " + App.text(R.id.packOverVoltage)
                + " " + App.text(R.id.packUVDelay));

        App.device.frames.clear();
        // The title bar's right button submits every field; the test waits for the write of
        // register 0x14 and the closing frame.
        App.view(R.id.cab_right_button_layout).performClick();
        runUntil("DD 5A 14", CLOSE_INIT);
        assertEquals("提交完成", ShadowToast.getTextOfLatestToast());
        // 0x0EA6 = 3750 is the 3.75 V preset in mV, 0x05DC = 1500 is 15.0 V in 10 mV steps, and
        // 0x0AA1 = 2721 is −1.0 ℃ as 2731 − 10 in tenths of a kelvin.
        assertArrayEquals(bytes("0E A6"), App.device.data(0x24));
        assertArrayEquals(bytes("05 DC"), App.device.data(0x20));
        assertArrayEquals(bytes("05 05"), App.device.data(0x3C));
        assertArrayEquals(bytes("0A A1"), App.device.data(0x1A));
        assertArrayEquals(bytes("13 58"), App.device.data(0x38));
        assertArrayEquals(bytes("22 1E"), App.device.data(0x39));
        assertArrayEquals(bytes("0C F8"), App.device.data(0x32));
    }

    @Test
    public void paramSetChecksRefuseValues() throws Exception {
        open(R.id.menuParamSet, "DD A5 14");
        EditText cellOV = App.view(R.id.overVoltage);
        cellOV.setText("4.3");
        // 17.2 is 4 cells × 4.3; the release value is shown with the float error of its
        // computation, 4.2000003.
        assertEquals("4.2000003 17.2", App.text(R.id.cellOVRelease) + " " + App.text(R.id.packOverVoltage));

        cellOV.setText("4.6");
        // 4.6 is outside 3.4–4.4, so the field gets this error and the dependent fields keep the
        // values derived from 4.3.
        assertEquals("3.4v-4.4v", cellOV.getError().toString());
        assertEquals("4.2000003 17.2", App.text(R.id.cellOVRelease) + " " + App.text(R.id.packOverVoltage));

        ((EditText) App.view(R.id.packNum)).setText("2");
        // ShadowAlertDialog returns the platform dialog type, unlike the support AlertDialog used
        // by tapRow.
        android.app.AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("电池串数错误", shadowOf(alert).getMessage().toString());
        // The cell count of 2 is refused, so the pack values stay as computed for 4 cells.
        assertEquals("17.2 10.8", App.text(R.id.packOverVoltage) + " " + App.text(R.id.packUnderVoltage));
    }
}
