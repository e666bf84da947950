/*
 * Two tests. The first fills one shared cell list and runs it through both grid adapters, checking
 * each bar's colour, width and balance mark. The second drives the app to the cell list page and
 * counts live SendCMDThread poll threads before and after leaving it. Each adapter keeps the list
 * it was built with, so changes made to cells after construction show in the next getView.
 */
package com.zalretro.bms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.zalretro.bms.adapter.VoltageListAdapter2;
import com.zalretro.bms.adapter.VoltageListForBoardAdapter;
import com.zalretro.bms.entity.VoltageDataStruct;
import com.zalretro.bms.thread.SendCMDThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The cell grid's rule (dashboard grid and cell list page): each cell's bar is coloured and sized
 * by where its voltage lies between the under- and over-voltage limits, the highest and lowest
 * cells get fixed colours, and a balancing cell shows a "B".
 */
@RunWith(RobolectricTestRunner.class)
public class CellGridTest {
    /**
     * Opaque ARGB colours at the two ends of the ramp the assertions compare against.
     */
    private static final int GREEN = 0xFF00FF00, YELLOW = 0xFFFFFF00;

    private static VoltageDataStruct cell(int serial, float voltage, char level, boolean balance) {
        VoltageDataStruct cell = new VoltageDataStruct();
        cell.serial = serial;
        cell.voltage = voltage;
        cell.voltageLevel = level;
        cell.isBalance = balance;
        return cell;
    }

    @Test
    public void cellsAreColouredBetweenTheLimits() {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<VoltageDataStruct> cells = new ArrayList<VoltageDataStruct>();
        VoltageListForBoardAdapter board = new VoltageListForBoardAdapter(context, cells);
        // Over-voltage 4.0 V, under-voltage 3.0 V: a 1.0 V span, so 3.70 V sits at 70 % and 3.20 V
        // at 20 %.
        board.setProtectionVoltage(4.0f, 3.0f);
        VoltageListAdapter2 list = new VoltageListAdapter2(context, cells);
        list.setProtectionVoltage(4.0f, 3.0f);
        // check clears and refills the list, so each adapter sees the same six cells.
        check(board, cells, context);
        check(list, cells, context);
    }

    private static void check(BaseAdapter adapter, ArrayList<VoltageDataStruct> cells, Context context) {
        cells.clear();
        cells.add(cell(1, 4.10f, VoltageDataStruct.VOL_NORMAL, false)); // over the limit
        cells.add(cell(2, 3.70f, VoltageDataStruct.VOL_NORMAL, true));  // 70 % of the span
        cells.add(cell(3, 3.20f, VoltageDataStruct.VOL_NORMAL, false)); // 20 %
        cells.add(cell(4, 2.90f, VoltageDataStruct.VOL_NORMAL, false)); // under the limit
        cells.add(cell(5, 3.60f, VoltageDataStruct.VOL_HIGHEST, false));
        cells.add(cell(6, 3.50f, VoltageDataStruct.VOL_LOWEST, false));
        // The bar width comes from the first row's measured background, as in a laid-out grid.
        View first = adapter.getView(0, null, null);
        // Exactly 200 px wide, height unconstrained; the measured background width then serves as
        // the 100 % bar width.
        first.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int full = first.findViewById(R.id.batteryBg).getMeasuredWidth();
        assertTrue(full > 0);

        // 4.10 V is above the limit yet still gives pure green at full width, so the position is
        // capped at 100 %.
        assertEquals(GREEN, bar(adapter, 0));
        assertEquals(full, width(adapter, 0));
        // The hex string is the failure message; red must lie within 2 of 0x80 while green stays
        // 0xFF.
        int mid = bar(adapter, 1); // halfway from yellow to green
        assertEquals(0xFF, mid >> 8 & 0xFF);
        assertTrue(Integer.toHexString(mid), Math.abs((mid >> 16 & 0xFF) - 0x80) <= 2);
        assertEquals(full * 0.7, width(adapter, 1), 1);
        // Here green must lie within 2 of 0x80 while red stays 0xFF.
        int low = bar(adapter, 2); // halfway from red to yellow
        assertEquals(0xFF, low >> 16 & 0xFF);
        assertTrue(Integer.toHexString(low), Math.abs((low >> 8 & 0xFF) - 0x80) <= 2);
        // 2.90 V is below the limit but keeps a minimum width of about 3 % of full, with green
        // under 0x20.
        int under = bar(adapter, 3); // still drawn: a red sliver
        assertEquals(0xFF, under >> 16 & 0xFF);
        assertTrue(Integer.toHexString(under), (under >> 8 & 0xFF) < 0x20);
        assertEquals(full * 0.03, width(adapter, 3), 1);
        // Highest and lowest cells take fixed colours, although their 3.60 V and 3.50 V lie inside
        // the span.
        assertEquals(context.getResources().getColor(R.color.red), bar(adapter, 4));
        assertEquals(context.getResources().getColor(R.color.gray_cc), bar(adapter, 5));

        // Position 1 is the 3.70 V cell built with isBalance true.
        TextView balance = (TextView) adapter.getView(1, null, null).findViewById(R.id.itemBalance);
        assertEquals(View.VISIBLE, balance.getVisibility());
        assertEquals("B", balance.getText().toString());
        assertEquals(View.GONE, adapter.getView(0, null, null).findViewById(R.id.itemBalance).getVisibility());
        // Balancing stops: the same row loses its mark.
        cells.get(1).isBalance = false;
        // A freshly built row reads the changed field from the shared list.
        assertEquals(View.GONE, adapter.getView(1, null, null).findViewById(R.id.itemBalance).getVisibility());
        // Voltage is shown with three decimals.
        assertEquals("3.700", ((TextView) adapter.getView(1, null, null).findViewById(R.id.itemVoltage))
                .getText().toString());
    }

    @Test
    public void leavingTheCellPageEndsItsPoller() throws Exception {
        App.device();
        App.start();
        App.connect();
        // Earlier tests' threads may still be counted, so the check is relative to before rather
        // than to zero.
        int before = pollers();
        App.click(R.id.itemVoltageRange);
        GridView grid = App.view(R.id.voltageList);
        // Waits until the four cells have rows, so the page's poller is running before counting.
        App.until(() -> grid.getChildCount() == 4);
        assertEquals(before + 1, pollers());
        App.activity.onBackPressed();
        // until gives up after 8 s without failing; the assertEquals that follows reports a poller
        // that outlives the page.
        App.until(() -> pollers() == before);
        assertEquals(before, pollers());
    }

    /** Poll threads alive in this JVM, earlier tests' included. */
    private static int pollers() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only live threads of this type count; finished ones can linger in the map until
            // collected.
            if (t instanceof SendCMDThread && t.isAlive()) {
                n++;
            }
        }
        return n;
    }

    private static int bar(BaseAdapter adapter, int position) {
        View row = adapter.getView(position, null, null);
        // The bar colour comes from a ColorDrawable background; any other drawable type fails this
        // cast.
        return ((ColorDrawable) row.findViewById(R.id.itemVoltageGraph).getBackground()).getColor();
    }

    private static int width(BaseAdapter adapter, int position) {
        // Reads the width the adapter set in the layout params, not a measured width.
        return adapter.getView(position, null, null).findViewById(R.id.itemVoltageGraph).getLayoutParams().width;
    }
}
