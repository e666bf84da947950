/*
 * Drives the side menu, title bar, battery-state pages, about screen and custom views against the
 * simulated device, using the shared App helpers. connect() starts the activity and then links it
 * to the device. Each test then opens screens through the menu and reads the visible text or
 * views. The @After method ends the activity after each test, so no poll thread outlives it.
 * draw() lays a view out at 400 by 400 and records its arc, line and text calls as text lines,
 * which the gauge and thermometer checks match against.
 */
package com.zalretro.bms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalretro.bms.adapter.LeftMenuAdapter;
import com.zalretro.bms.entity.KeyValEntity;
import com.zalretro.bms.util.BlueToothUtil;
import com.zalretro.bms.util.ConfigUtil;
import com.zalretro.bms.util.SingleToast;
import com.zalretro.bms.view.CustomActionBar;
import com.zalretro.bms.view.GaugeView;
import com.zalretro.bms.view.Themometer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * The side menu, the title, battery state and about, on the stand-in device.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void sideMenuOpensEachScreen() throws Exception {
        App.device();
        connect();
        // items and screens are parallel arrays: index i of one pairs with index i of the other.
        // The dashboard must stay last, because the title-bar check below relies on its index
        // being 7.
        int[] items = {R.id.menuBatteryState, R.id.menuParamList, R.id.menuParamSet, R.id.menuFuncSet,
                R.id.menuAppSetting, R.id.menuAboutus, R.id.menuConnect, R.id.menuDashbord};
        Class<?>[] screens = {FragmentBatteryState.class, FragmentBMSParam.class, FragmentParamInit.class,
                FragmentFuncSetting.class, FragmentAppSetting.class, AboutUs.class,
                FragmentConnectDevice.class, FragmentDashboard.class};
        for (int i = 0; i < items.length; i++) {
            // Opens the menu before each pick. The first assertion below then proves the item is
            // visible, and the last proves the pick closed the menu.
            App.activity.menuToggle();
            assertTrue(App.view(items[i]).isShown());
            App.view(items[i]).performClick();
            App.run(300);
            // Reads which fragment now fills the content frame, to compare its class with the
            // expected screen.
            Fragment shown = App.activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            assertEquals(screens[i], shown.getClass());
            assertFalse(App.view(items[i]).isShown());
            // the title bar shows on every screen but the dashboard, which draws its own
            assertEquals(i < 7, App.view(R.id.common_cab).isShown());
        }
        // the device file answers every code that a screen reads
        synchronized (App.device.frames) {
            // Poll threads append to frames while this loop runs, so iterating without the lock
            // could fail with a concurrent modification.
            for (byte[] f : App.device.frames) {
                // f[2] is the code the frame asked for. A status of 0 means the device holds data
                // for that code, and the code in hex becomes the failure message.
                assertEquals(String.format("%02X", f[2]), 0, App.device.status(f[2] & 0xFF));
            }
        }
    }

    @Test
    public void titleShowsManufacturerTheDeviceReports() throws Exception {
        // Replaces the manufacturer string the device reports under 0xA0 before connecting.
        App.device().put(0xA0, "PACK-MAKER".getBytes("US-ASCII"));
        connect();
        // the dashboard's own title bar
        assertTrue(App.screen().startsWith("PACK-MAKER\n"));
        App.menu(R.id.menuAboutus);
        assertEquals("PACK-MAKER", title());
        // The reported name is also stored in the app's settings, not only shown.
        assertEquals("PACK-MAKER", ConfigUtil.getPackManufacturer(App.activity, ""));
    }

    @Test
    public void titleShowsAppNameForPlaceholderManufacturer() throws Exception {
        // For this reported name, the title and the stored value fall back to the app name, BMS.
        App.device().put(0xA0, "DGJBD".getBytes("US-ASCII"));
        connect();
        App.menu(R.id.menuAboutus);
        assertEquals("BMS", title());
        assertEquals("BMS", ConfigUtil.getPackManufacturer(App.activity, ""));
    }

    @Test
    @Config(qualifiers = "h1400dp")
    public void batteryStateShowsThreeTitledPages() throws Exception {
        App.device();
        connect();
        // cell over-voltage protection on (low byte of the protection word, bit 0)
        byte[] base = App.device.data(0x03).clone();
        // Takes effect on the next poll of 0x03, because the battery-state screen is opened only
        // after this change.
        base[17] = 0x01;
        App.device.put(0x03, base);
        App.menu(R.id.menuBatteryState);
        String screen = App.screen();
        assertTrue(screen, screen.contains("Base info\nCell voltages\n"));
        assertTrue(screen, screen.contains("Total voltage\n13.2V\nTotal current\n-1.5A\n"));
        assertTrue(screen, screen.contains("Cell over-voltage protection\nYes\nCell under-voltage protection\nNo\n"));
        assertTrue(screen, screen.contains("1\n3.300\n2\n3.301\n3\n3.298\n4\n3.302\n"));

        // Jumps to the third page without animation. The wait lets its poll fill in the counts.
        this.<ViewPager>view(R.id.batteryStatePager).setCurrentItem(2, false);
        App.run(1500);
        screen = App.screen();
        // The page titles strip shows the neighbouring title and the current one, so this pair
        // proves the pager moved.
        assertTrue(screen, screen.contains("Cell voltages\nProtection counts\n"));
        assertTrue(screen, screen.contains("Short-circuit protections\n1\n"));
        assertTrue(screen, screen.contains("Pack under-voltage protections\n2\n"));
    }

    @Test
    public void aboutShowsNameVersionAndOpensHelpPage() throws Exception {
        App.device();
        connect();
        App.menu(R.id.menuAboutus);
        assertTrue(App.screen().contains("\nBMS\nV1.0\nHelp\n"));
        ArrayList<View> help = new ArrayList<View>();
        // Finds the Help entry by its visible text, since no id is used to look it up.
        App.activity.getWindow().getDecorView().findViewsWithText(help, "Help", View.FIND_VIEWS_WITH_TEXT);
        help.get(0).performClick();
        WebView web = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webView);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The help dialog's web view must load the bundled help page from the app's assets.
        assertEquals("file:///android_asset/help.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void titleBarAndMenuItemsShowWhatIsSet() throws Exception {
        App.device();
        App.start();
        CustomActionBar bar = App.activity.mCustomActionBar;
        // A null title is set first, then a real one. The title view must end up visible.
        bar.setTitle(null);
        bar.setTitle("Devices");
        assertTrue(bar.findViewById(R.id.cab_title).isShown());
        // both buttons, then title only: a right button set later is inflated anew
        bar.initByStyle(CustomActionBar.TITLE_WITH_BOTH);
        bar.initByStyle(CustomActionBar.TITLE_ONLY);
        bar.setRightButton("OK", 0, null);
        assertTrue(bar.getRightButton().isShown());

        ArrayList<KeyValEntity> items = new ArrayList<KeyValEntity>();
        items.add(new KeyValEntity<String, String>("about", "About"));
        // Builds a menu row directly from the adapter, with no parent, to check the colour it
        // gets.
        Button item = (Button) new LeftMenuAdapter(App.activity, items).getView(0, null, null);
        assertEquals(App.activity.getResources().getColor(R.color.base_color_text_black), item.getCurrentTextColor());
    }

    @Test
    public void gaugeAndThermometerDrawWhatIsSet() throws Exception {
        App.device();
        App.start();
        // Sets the gauge's fill colour and a 50 % value through XML-style attributes instead of
        // setters.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.capacityFgColor, "#FF00FF00")
                .addAttribute(R.attr.capacityPercent, "50").build();
        GaugeView gauge = new GaugeView(App.activity, attrs);
        gauge.setArcColor(Color.RED);
        gauge.setPointerColor(Color.BLUE);
        gauge.setTextSize(33);
        gauge.setArcWidth(12);
        String drawn = draw(gauge);
        // the scale arc first, the pointer after the ticks, then the value; 50 % fills 43 of 86 degrees
        assertTrue(drawn, drawn.startsWith("arc 270.0 ffff0000 12.0\n"));
        assertTrue(drawn, drawn.contains("line ff0000ff\ntext 33.0\n"));
        assertTrue(drawn, drawn.contains("arc 43.0 ff00ff00 "));

        Themometer meter = new Themometer(App.activity, null);
        // The thermometer is drawn once before the drawing that is checked.
        meter.setTemperature(-10);
        draw(meter);
        // halfway from -20 to 0: the bulb is half full
        assertTrue(draw(meter).contains("\narc 180.0 "));
    }

    @Test
    public void toastKeepsItsDurationAndBluetoothOffReadsOff() throws Exception {
        App.device();
        // Bluetooth is turned off before the activity starts, so the app sees it as off from the
        // first moment.
        BluetoothAdapter.getDefaultAdapter().disable();
        assertFalse(new BlueToothUtil().IsEnable());
        App.start();
        SingleToast.makeText(App.activity, "Saved", Toast.LENGTH_LONG).show();
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        // Records the toast count, so the empty message can be shown to add nothing.
        int shown = ShadowToast.shownToastCount();
        // empty text shows nothing, not the last message again
        SingleToast.makeText(App.activity, "", Toast.LENGTH_SHORT).show();
        assertEquals(shown, ShadowToast.shownToastCount());
    }

    /**
     * Ends this test's activity: its screens pause their poll threads and the service closes the
     * link, so nothing of this test writes to or broadcasts into the next one.
     */
    @After
    public void finish() {
        // Follows the Android lifecycle order: pause, then stop, then destroy.
        App.controller.pause().stop().destroy();
    }

    private static void connect() throws Exception {
        App.start();
        App.connect();
    }

    private static String title() {
        return ((TextView) App.view(R.id.cab_title)).getText().toString();
    }

    /** What a view draws: each arc's sweep, colour and width, each line's colour, each text's size. */
    private static String draw(View view) {
        final StringBuilder sb = new StringBuilder();
        // EXACTLY forces a 400 by 400 measure. The layout call then gives the view the bounds it
        // draws against.
        int size = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        view.measure(size, size);
        view.layout(0, 0, 400, 400);
        // Only arcs, lines and text are recorded. Any other drawing call goes to the plain Canvas
        // and leaves no trace in the result.
        view.draw(new Canvas() {
            @Override
            public void drawArc(RectF oval, float start, float sweep, boolean useCenter, Paint paint) {
                sb.append("arc ").append(sweep).append(' ').append(Integer.toHexString(paint.getColor()))
                        .append(' ').append(paint.getStrokeWidth()).append('\n');
            }

            @Override
            public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
                sb.append("line ").append(Integer.toHexString(paint.getColor())).append('\n');
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                sb.append("text ").append(paint.getTextSize()).append('\n');
            }
        });
        return sb.toString();
    }

    /**
     * Lets a caller name the view type in the call, as in this.<ViewPager>view(id), when the
     * result is not assigned to a typed variable.
     */
    private <T extends View> T view(int id) {
        return App.view(id);
    }
}
