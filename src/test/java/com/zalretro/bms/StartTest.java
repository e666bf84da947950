package com.zalretro.bms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalretro.bms.util.ConfigUtil;
import com.zalretro.bms.util.HexConvert;
import com.zalretro.bms.view.GaugeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * Issue 5: the app started as Android starts it, on the stand-in BMS of stubs/bms-device.txt
 * (version 0x20, so the app pairs its password with 0x06 after the base info).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        App.device();
    }

    /**
     * No saved device: the connect page lists the stand-in; a tap connects, pairs the default
     * password and opens the dashboard; back there asks to press again. A second start connects
     * to the saved device by itself.
     */
    @Test
    public void firstStartConnectsFromListThenSecondStartByItself() throws Exception {
        App.start();
        ListView list = App.view(R.id.FoundDeviceList);
        View row = list.getChildAt(0);
        assertEquals("BMS-STANDIN", text(row, R.id.deviceName));
        assertEquals("Signal: Strong -60", text(row, R.id.BleRSSI));
        assertNull(ConfigUtil.getConnecteDevices(App.activity));

        tapDevice();
        assertEquals("DD 5A 06 07 06 00 00 00 00 00 00 FF ED 77", lastFrame(0x06));
        assertDashboard();
        assertEquals(Collections.singleton(App.device.address), ConfigUtil.getConnecteDevices(App.activity));

        App.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(App.activity.isFinishing());

        App.controller.pause().stop().destroy();
        App.device.frames.clear();
        App.start();
        assertEquals("DD 5A 06 07 06 00 00 00 00 00 00 FF ED 77", lastFrame(0x06));
        assertDashboard();
    }

    /**
     * A refused password brings up the 6-digit dialog, once even after the app was paused and
     * resumed; the entry is sent, saved and accepted.
     */
    @Test
    public void refusedPasswordAsksForSixDigits() throws Exception {
        App.device.put(0x06, 0x80, new byte[0]);
        App.start();
        App.controller.pause().resume();
        App.run(4000);
        tapDevice();
        AlertDialog dialog = passwordDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        int shown = 0;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            shown += d.findViewById(R.id.passwd) != null ? 1 : 0;
        }
        assertEquals(1, shown);
        assertNull(App.view(R.id.currentTxt));

        App.device.put(0x06, new byte[0]);
        ((EditText) dialog.findViewById(R.id.passwd)).setText("123456");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.until(new Callable<Boolean>() {
            public Boolean call() {
                return App.view(R.id.currentTxt) != null;
            }
        });
        assertEquals("DD 5A 06 07 06 01 02 03 04 05 06 FF D8 77", lastFrame(0x06));
        assertEquals("123456", ConfigUtil.getLockPasswd(App.activity, App.device.address));
        assertDashboard();
    }

    /** Leaving within the welcome page's 3 s, before the service is bound, ends cleanly and binds nothing. */
    @Test
    public void closedBeforeServiceIsBound() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        App.run(4000);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    /** Taps the stand-in on the connect page and lets the connection run. */
    private static void tapDevice() throws Exception {
        ListView list = App.view(R.id.FoundDeviceList);
        list.getChildAt(0).performClick();
        App.until(new Callable<Boolean>() {
            public Boolean call() {
                return App.view(R.id.currentTxt) != null || passwordDialog() != null;
            }
        });
    }

    /** The latest dialog when it is the password dialog, else null. */
    private static AlertDialog passwordDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.findViewById(R.id.passwd) != null ? dialog : null;
    }

    /** Pack voltage, current (the gauge's text) and cell range from the device's table. */
    private static void assertDashboard() throws Exception {
        App.until(new Callable<Boolean>() {
            public Boolean call() {
                View range = App.view(R.id.voltageRange);
                return range != null && ((TextView) range).getText().length() > 0;
            }
        });
        View root = App.activity.getWindow().getDecorView();
        assertEquals("13.2", text(root, R.id.currentTxt));
        assertEquals("3.30v~3.30v", text(root, R.id.voltageRange));
        Field field = GaugeView.class.getDeclaredField("mText");
        field.setAccessible(true);
        assertEquals("-1.5", field.get(App.view(R.id.gaugeView)));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The last request frame the device received for code, as hex. */
    private static String lastFrame(int code) {
        String last = null;
        synchronized (App.device.frames) {
            for (byte[] frame : App.device.frames) {
                if ((frame[2] & 0xFF) == code) {
                    last = HexConvert.byte2HexStr(frame, frame.length);
                }
            }
        }
        assertNotNull(last);
        return last;
    }
}
