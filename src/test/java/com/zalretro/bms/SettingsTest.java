/*
 * Drives the function-settings and app-settings pages of a started, connected app against the
 * simulated device. Each test then checks three things: the frames the device received, the values
 * it stored per code, and what ConfigUtil saved. The frames are read back through writes, count
 * and sent, which scan App.device.frames. Dialogs come from ShadowDialog and are confirmed through
 * confirm, which clicks the positive button and then lets the app run so the device's replies land
 * before the asserts. Each test begins with App.device() and connect(), and finish tears the
 * activity down afterwards.
 */
package com.zalretro.bms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.zalretro.bms.util.ConfigUtil;
import com.zalretro.bms.view.SlideButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Function settings and app settings, opened through the side menu on the stand-in device.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void funcSettingsShowAndWriteSwitchesInFactoryMode() throws Exception {
        // the device file's 0x2D: switch and balance on; 0x2E: NTC 1 and 2 on
        App.device();
        connect();
        App.menu(R.id.menuFuncSet);
        // a set bit shows the knob on the left
        assertFalse(this.<SlideButton>view(R.id.switchFunc).isRight);
        assertTrue(this.<SlideButton>view(R.id.loadCheck).isRight);
        assertFalse(this.<SlideButton>view(R.id.balanceEnable).isRight);
        assertFalse(this.<SlideButton>view(R.id.ntc2).isRight);
        assertTrue(this.<SlideButton>view(R.id.ntc3).isRight);

        // Drops the traffic of connecting and opening the page, so writes() below sees only what
        // the three clicks cause.
        App.device.frames.clear();
        App.click(R.id.switchFunc);
        // Clicking the switch rewrites code 0x2D; the device now stores 00 04 there, and the page
        // confirms the write with a Done toast.
        assertEquals("00 04", App.hex(App.device.data(0x2D)));
        assertEquals("Done", toast());
        // ntc3's knob stood on the right, so its bit was clear; clicking it sets that bit in 0x2E,
        // giving the stored value 00 07.
        App.click(R.id.ntc3);
        assertEquals("00 07", App.hex(App.device.data(0x2E)));
        App.click(R.id.resetCapacity);
        assertEquals("28 28", App.hex(App.device.data(0x01)));
        // every write sits between entering (00) and closing (01) factory mode
        assertEquals("00 2D 01 00 2E 01 00 01", writes());
    }

    @Test
    public void funcSettingsStopAfterThreeRefusedFactoryModes() throws Exception {
        App.device();
        connect();
        // The three-argument put makes the device answer code 00 with status 0x80 and no data, so
        // factory-mode requests are refused while this answer stands.
        App.device.put(0x00, 0x80, new byte[0]);
        App.device.frames.clear();
        App.menu(R.id.menuFuncSet);
        // Opening the page now yields only factory-mode requests; no other write code appears and
        // 0x2D is never written.
        assertEquals("00 00 00 00", writes());
        assertEquals(0, count(0x2D));
        // the refusals do not stop a later capacity reset once the device takes factory mode again
        App.device.put(0x00, new byte[0]);
        App.click(R.id.resetCapacity);
        assertEquals("28 28", App.hex(App.device.data(0x01)));
    }

    @Test
    public void bleNameSendsNameFrame() throws Exception {
        App.device();
        connect();
        App.menu(R.id.menuAppSetting);
        App.view(R.id.bleName).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText value = (EditText) dialog.findViewById(R.id.value);
        // The dialog opens filled with the name the device reported when connecting.
        assertEquals("BMS-STANDIN", value.getText().toString());
        value.setText("PACK-2");
        confirm(dialog);
        // FF AA 07 len "PACK-2" and the low byte of the sum of content, length and command
        assertTrue(sent("FF AA 07 06 50 41 43 4B 2D 32 8B"));
        assertEquals("PACK-2", this.<TextView>view(R.id.bleName).getText().toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void lockPasswordChangeIsSavedAndUsedForNextPairing() throws Exception {
        App.device();
        connect();
        App.menu(R.id.menuAppSetting);
        Dialog dialog = passwordDialog("000000", "123456", "123456");
        // Payload of code 0x07: 0C, the count of the twelve digit bytes after it, then the old
        // password's digits ("000000" as six 00), then the new one's ("123456" as 01 to 06).
        assertEquals("0C 00 00 00 00 00 00 01 02 03 04 05 06", App.hex(App.device.data(0x07)));
        assertEquals("123456", ConfigUtil.getLockPasswd(App.activity, App.device.address));
        assertEquals("Password changed", toast());
        assertFalse(dialog.isShowing());

        // unlink on the connect page and connect again: the pairing carries the new password
        App.menu(R.id.menuConnect);
        App.click(R.id.connectedDeviceUnlink);
        App.connect();
        // The pairing frame after reconnecting holds 06 and the new digits 01 to 06, read back
        // from the saved password rather than the default.
        assertEquals("06 01 02 03 04 05 06", App.hex(App.device.data(0x06)));
    }

    @Test
    public void lockPasswordRefusedByDialogAndByDevice() throws Exception {
        App.device();
        connect();
        App.menu(R.id.menuAppSetting);
        App.device.frames.clear();
        // Mismatched new and confirm entries are rejected in the dialog itself: no 0x07 frame is
        // sent and the dialog stays open for correction.
        Dialog dialog = passwordDialog("000000", "123456", "654321");
        assertEquals("The two new passwords differ", toast());
        assertEquals(0, count(0x07));
        assertTrue(dialog.isShowing());

        // Now the entries will agree, but the device refuses code 0x07 with status 0x80, so
        // exactly one frame goes out and is refused.
        App.device.put(0x07, 0x80, new byte[0]);
        ((EditText) dialog.findViewById(R.id.confirmPasswd)).setText("123456");
        confirm(dialog);
        assertEquals(1, count(0x07));
        assertEquals("Old password is wrong", toast());
        // A refused change leaves the saved password at the default "000000".
        assertEquals("000000", ConfigUtil.getLockPasswd(App.activity, App.device.address));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void chargeTimeIsWrittenAndSaved() throws Exception {
        App.device();
        connect();
        App.menu(R.id.menuAppSetting);
        App.device.frames.clear();
        App.view(R.id.itemChargeTime).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.chargeTime)).setText("90");
        confirm(dialog);
        assertEquals("00 40", writes());
        // 90 minutes is 0x5A, stored as two bytes with the high byte first: 00 5A.
        assertEquals("00 5A", App.hex(App.device.data(0x40)));
        assertEquals(90, ConfigUtil.getChargeTime(App.activity, App.device.address));
        assertEquals("90 min", this.<TextView>view(R.id.chargeTimeTxt).getText().toString());
        assertFalse(dialog.isShowing());
        // an empty entry is 0, no limit
        App.view(R.id.itemChargeTime).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.chargeTime)).setText("");
        confirm(dialog);
        assertEquals("No limit", this.<TextView>view(R.id.chargeTimeTxt).getText().toString());
    }

    @Test
    public void preferencesAreSavedAndShownOnReopen() throws Exception {
        App.device();
        connect();
        App.menu(R.id.menuAppSetting);
        this.<Spinner>view(R.id.maxSpeedSpinner).setSelection(2);
        this.<Spinner>view(R.id.dashboardType).setSelection(0);
        this.<Spinner>view(R.id.boardShowTempSpinner).setSelection(1);
        App.view(R.id.gpsOpenSwitch).performClick();
        App.view(R.id.boardSleepSwitch).performClick();
        // Each performClick toggles its switch; the asserts below show GPS and sleep end up on and
        // the capacity-offset switch ends up off.
        App.view(R.id.isCalCapacityOffset).performClick();
        App.view(R.id.itemConfigOffsetCapacity).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.value)).setText("2.5");
        confirm(dialog);

        assertEquals(40, ConfigUtil.getMaxSpeed(App.activity));
        assertEquals(0, ConfigUtil.getDashboardType(App.activity));
        assertEquals(1, ConfigUtil.getShowTemp(App.activity, App.device.address));
        assertEquals(1, ConfigUtil.getOpenGps(App.activity));
        assertTrue(ConfigUtil.getBoardSleep(App.activity));
        assertFalse(ConfigUtil.getCalCapacityOffset(App.activity));
        assertEquals(2.5f, ConfigUtil.getConfigCapacityOffset(App.activity), 0);

        // Going to the about page and back before reading the widgets checks that they show the
        // saved values when the page is opened again.
        App.menu(R.id.menuAboutus);
        App.menu(R.id.menuAppSetting);
        assertEquals(2, this.<Spinner>view(R.id.maxSpeedSpinner).getSelectedItemPosition());
        assertEquals(0, this.<Spinner>view(R.id.dashboardType).getSelectedItemPosition());
        assertEquals(1, this.<Spinner>view(R.id.boardShowTempSpinner).getSelectedItemPosition());
        assertTrue(this.<Switch>view(R.id.gpsOpenSwitch).isChecked());
        assertTrue(this.<Switch>view(R.id.boardSleepSwitch).isChecked());
        assertFalse(this.<Switch>view(R.id.isCalCapacityOffset).isChecked());
        assertEquals("2.5", this.<TextView>view(R.id.configOffsetCapacity).getText().toString());
    }

    /**
     * Ends this test's activity: its screens pause their poll threads and the service closes the
     * link, so nothing of this test writes to or broadcasts into the next one.
     */
    @After
    public void finish() {
        App.controller.pause().stop().destroy();
    }

    /**
     * The app must be started before it can connect; both steps run through App.
     */
    private static void connect() throws Exception {
        App.start();
        App.connect();
    }

    private <T extends android.view.View> T view(int id) {
        return App.view(id);
    }

    /**
     * Opens the lock-password dialog, fills its three fields, confirms it and returns it, so
     * callers can check whether it closed.
     */
    private static Dialog passwordDialog(String old, String newPasswd, String confirm) {
        App.view(R.id.itemLockPasswd).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.oldPasswd)).setText(old);
        ((EditText) dialog.findViewById(R.id.newPasswd)).setText(newPasswd);
        ((EditText) dialog.findViewById(R.id.confirmPasswd)).setText(confirm);
        confirm(dialog);
        return dialog;
    }

    private static void confirm(Dialog dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets queued app work run for 1500 before the caller asserts, so the device's reply to
        // the sent frame has been handled.
        App.run(1500);
    }

    /** The latest toast's text; SingleToast keeps one toast and changes its view's text. */
    private static String toast() {
        // If the toast's view is a TextView, its current text is read from that view; otherwise
        // the shadow's recorded text is used.
        Toast toast = ShadowToast.getLatestToast();
        return toast.getView() instanceof TextView
                ? ((TextView) toast.getView()).getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    /** The codes of the DD write frames the device received, in order. */
    private static String writes() {
        StringBuilder sb = new StringBuilder();
        // Holds the list's monitor while iterating, so a writer that locks the same list cannot
        // change it in the middle of the loop.
        synchronized (App.device.frames) {
            for (byte[] f : App.device.frames) {
                // Byte 0 DD and byte 1 5A mark a write frame, so frames with any other byte 1 are
                // skipped; byte 2, the code, is appended as two hex digits separated by spaces,
                // for example "00 2D 01".
                if ((f[0] & 0xFF) == 0xDD && (f[1] & 0xFF) == 0x5A) {
                    sb.append(sb.length() == 0 ? "" : " ").append(String.format("%02X", f[2] & 0xFF));
                }
            }
        }
        return sb.toString();
    }

    /** How many DD frames for code the device received. */
    private static int count(int code) {
        int n = 0;
        synchronized (App.device.frames) {
            for (byte[] f : App.device.frames) {
                // Unlike writes(), byte 1 is not checked, so both read and write frames for the
                // code are counted.
                if ((f[0] & 0xFF) == 0xDD && (f[2] & 0xFF) == code) {
                    n++;
                }
            }
        }
        return n;
    }

    private static boolean sent(String frame) {
        synchronized (App.device.frames) {
            for (byte[] f : App.device.frames) {
                // Matches only when the whole frame's hex equals the given string, check byte
                // included.
                if (App.hex(f).equals(frame)) {
                    return true;
                }
            }
        }
        return false;
    }
}
