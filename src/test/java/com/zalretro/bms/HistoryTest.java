package com.zalretro.bms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.zalretro.bms.db.BatteryBaseRecord;
import com.zalretro.bms.db.DaoSession;
import com.zalretro.bms.db.InternalResistance;
import com.zalretro.bms.db.MainDbHelper;
import com.zalretro.bms.db.VoltageRecord;
import com.zalretro.bms.db.VoltageRecordDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * History (issue 6, jobs 7-10): what the service records while the dashboard has been opened, and
 * the pages that show it: pack and cell charts, battery check and protection timeline.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private static final int STATIC = 0x01, PRE_CHG = 0x20, CHARGE = 0x04, BEFORE_CHG_STOP = 0x200, PRE_DSG = 0x80,
            DISCHARGE = 0x02, AFTER_DSG = 0x100;

    /**
     * The threads of an app an earlier test started in this JVM would go on polling the device
     * (same address) and interleave their requests with this test's: close its connection.
     */
    private static DaoSession db() {
        return MainDbHelper.getDaoSession();
    }

    /** Lets time pass until cond holds; fails after 30 s of real time. */
    private static void waitFor(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!cond.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            App.run(500);
        }
    }

    /** Goes back to the dashboard, opens the cell grid and taps the cell at position: its chart. */
    private static LineChart openCellChart(int position) throws Exception {
        App.activity.onBackPressed();
        App.click(R.id.itemVoltageRange);
        GridView grid = App.view(R.id.voltageList);
        waitFor(() -> grid.getChildCount() == 4);
        grid.getChildAt(position).performClick();
        App.run(2000);
        return App.view(R.id.voltageChart);
    }

    /** Lets s seconds of real time pass: the service samples the device once a second. */
    private static void waitSeconds(int s) {
        long end = System.currentTimeMillis() + s * 1000L;
        while (System.currentTimeMillis() < end) {
            App.run(100);
        }
    }

    /**
     * The device's base info (0x03) with current in 10 mA, protection bits and both sensors
     * raised by rise tenths of a degree.
     */
    private static byte[] base(int current, int protection, int rise) {
        byte[] b = App.device.data(0x03).clone();
        b[2] = (byte) (current >> 8);
        b[3] = (byte) current;
        b[16] = (byte) (protection >> 8);
        b[17] = (byte) protection;
        b[24] += rise; // 2981 and 3001 have room in their low bytes
        b[26] += rise;
        return b;
    }

    /** Cell voltages (0x04) in mV. */
    private static byte[] cells(int... mv) {
        byte[] b = new byte[mv.length * 2];
        for (int i = 0; i < mv.length; i++) {
            b[2 * i] = (byte) (mv[i] >> 8);
            b[2 * i + 1] = (byte) mv[i];
        }
        return b;
    }

    /**
     * Changes the device's base info and cells together right after a cell poll was answered, so
     * the next sample pairs the new current with the new cells.
     */
    private static void changeAfterCellPoll(byte[] base, byte[] cells) {
        for (;;) {
            synchronized (App.device.frames) {
                byte[] last = App.device.frames.get(App.device.frames.size() - 1);
                if ((last[1] & 0xFF) == 0xA5 && last[2] == 0x04) {
                    App.device.put(0x03, base);
                    App.device.put(0x04, cells);
                    return;
                }
            }
            App.run(20);
        }
    }

    private static List<Integer> states() {
        List<Integer> states = new ArrayList<Integer>();
        for (VoltageRecord r : db().getVoltageRecordDao().queryBuilder().orderAsc(VoltageRecordDao.Properties.Id).list()) {
            states.add(r.getPackState());
        }
        return states;
    }

    private static long stateChanges() {
        return db().getVoltageRecordDao().queryBuilder().where(VoltageRecordDao.Properties.IsStateChange.eq(true)).count();
    }

    /** Checks the chart's data sets hold the records with ids first..last, in order. */
    private static void assertPage(LineChart chart, int first, int last) {
        ILineDataSet set = chart.getData().getDataSetByIndex(0);
        assertEquals(last - first + 1, set.getEntryCount());
        assertEquals(first, set.getEntryForIndex(0).getX(), 0);
        assertEquals(last, set.getEntryForIndex(set.getEntryCount() - 1).getX(), 0);
    }

    private static Entry lastEntry(LineChart chart, int set) {
        ILineDataSet s = chart.getData().getDataSetByIndex(set);
        return s.getEntryForIndex(s.getEntryCount() - 1);
    }

    @Test
    public void chartsShowRecordedRowsPageByPage() throws Exception {
        App.device();
        App.start();
        // 700 rows from earlier sessions, through the app's DAOs (recording them would take hours).
        long now = System.currentTimeMillis();
        List<BatteryBaseRecord> packRows = new ArrayList<BatteryBaseRecord>();
        List<VoltageRecord> cellRows = new ArrayList<VoltageRecord>();
        for (int i = 0; i < 700; i++) {
            BatteryBaseRecord b = new BatteryBaseRecord();
            b.setMac(App.device.address);
            b.setCreateTime(now - (700 - i) * 60000L);
            b.setPackVoltage(13.5f);
            b.setCurrent(2f);
            b.setRemaindCapacity(60f);
            b.setTemperatures("25.0,27.0");
            b.setProtectionState(-1);
            packRows.add(b);
            VoltageRecord v = new VoltageRecord();
            v.setMac(App.device.address);
            v.setCreateTime(now - (700 - i) * 60000L);
            v.setVoltages("3.4,3.41,3.39,3.4");
            v.setCurrent(2f);
            v.setPackState(CHARGE);
            v.setProtectionState(-1);
            cellRows.add(v);
        }
        db().getBatteryBaseRecordDao().insertInTx(packRows);
        db().getVoltageRecordDao().insertInTx(cellRows);
        App.connect();
        // The dashboard's recording adds the first snapshot as row 701.
        waitFor(() -> db().getBatteryBaseRecordDao().count() == 701 && db().getVoltageRecordDao().count() == 701);

        App.click(R.id.currentTxt);
        LineChart pack = App.view(R.id.currentChart);
        assertPage(pack, 102, 701);
        assertEquals(13.2f, lastEntry(pack, 0).getY(), 0.001);  // pack voltage
        assertEquals(50f, lastEntry(pack, 1).getY(), 0.001);    // remaining capacity
        assertEquals(-1.5f, lastEntry(pack, 2).getY(), 0.001);  // current
        App.click(R.id.prev);
        assertPage(pack, 1, 101);
        assertEquals(13.5f, lastEntry(pack, 0).getY(), 0.001);
        App.click(R.id.next);
        assertPage(pack, 102, 701);

        LineChart cell = openCellChart(1);
        assertPage(cell, 102, 701);
        assertEquals(3.301f, lastEntry(cell, 0).getY(), 0.0001); // cell 2
        App.click(R.id.prev);
        assertPage(cell, 1, 101);
        assertEquals(3.41f, lastEntry(cell, 0).getY(), 0.0001);
        App.click(R.id.next);
        assertPage(cell, 102, 701);
    }

    @Test
    public void chartsOfAnEmptyHistoryOpenAndShowTheNewestIds() throws Exception {
        App.device();
        App.start();
        App.connect();
        waitFor(() -> db().getBatteryBaseRecordDao().count() == 1 && db().getVoltageRecordDao().count() == 1);
        db().getBatteryBaseRecordDao().deleteAll();
        db().getVoltageRecordDao().deleteAll();
        // The chart draws its axes before any record exists; an x with no record has no label.
        App.click(R.id.currentTxt);
        LineChart pack = App.view(R.id.currentChart);
        assertEquals("", pack.getXAxis().getValueFormatter().getFormattedValue(1f, pack.getXAxis()));

        LineChart cell = openCellChart(0);
        assertEquals("", cell.getXAxis().getValueFormatter().getFormattedValue(1f, cell.getXAxis()));
        // Rows 1-10 and 1001-1010: the page spans more ids than the visible range, so it scrolls
        // to the newest.
        List<VoltageRecord> rows = new ArrayList<VoltageRecord>();
        for (long id = 1; id <= 1010; id += id == 10 ? 991 : 1) {
            VoltageRecord v = new VoltageRecord();
            v.setId(id);
            v.setMac(App.device.address);
            v.setCreateTime(System.currentTimeMillis());
            v.setVoltages("3.4,3.41,3.39,3.4");
            v.setCurrent(0f);
            rows.add(v);
        }
        db().getVoltageRecordDao().insertInTx(rows);
        App.click(R.id.prev);
        assertEquals(20, cell.getData().getDataSetByIndex(0).getEntryCount());
        assertEquals(1010, lastEntry(cell, 0).getX(), 0);
        assertEquals(1010, cell.getHighestVisibleX(), 0);
    }

    @Test
    public void batteryCheckScoresRecordedCellsAndResistance() throws Exception {
        App.device();
        App.device.put(0x03, base(0, 0, 0)); // resting pack
        App.device.put(0x04, cells(3260, 3340, 3260, 3340));
        App.start();
        App.connect();
        waitFor(() -> db().getVoltageRecordDao().count() == 1);
        App.click(R.id.batteryInfoBtn);
        // Cells 40 mV either side of 3.300 at rest, RSOC 50: 0.02 V per cell, weighted 0.65, gives
        // 100 - ceil(1.3) = 98. No resistance rows yet.
        assertEquals("98", ((TextView) App.view(R.id.volUniformity)).getText().toString());
        assertEquals("--", ((TextView) App.view(R.id.resUniformity)).getText().toString());
        assertEquals("98", ((TextView) App.view(R.id.batteryScore)).getText().toString());

        // A 10 A discharge starts at RSOC 50; the cells sag by 20, 11, 28 and 7 mV.
        changeAfterCellPoll(base(-1000, 0, 0), cells(3240, 3329, 3232, 3333));
        waitFor(() -> db().getInternalResistanceDao().count() == 1);
        App.activity.onBackPressed();
        App.click(R.id.batteryInfoBtn);
        assertEquals("98", ((TextView) App.view(R.id.volUniformity)).getText().toString());
        assertEquals("99", ((TextView) App.view(R.id.resUniformity)).getText().toString());
        assertEquals("99", ((TextView) App.view(R.id.batteryScore)).getText().toString());
    }

    @Test
    public void protectionTimelineShowsRecordedStateChanges() throws Exception {
        App.device();
        App.start();
        App.connect();
        waitFor(() -> db().getVoltageRecordDao().count() == 1);
        waitSeconds(2);
        // Discharge over-current protection (bit 9) cuts the 1.5 A discharge.
        App.device.put(0x03, base(0, 0x0200, 0));
        waitFor(() -> states().contains(AFTER_DSG));
        App.click(R.id.batteryProtectionDetailBtn);
        String screen = App.screen();
        assertTrue(screen, screen.matches("(?s).*Discharge over-current protection\n.*Discharging stopped\n.*"));
    }

    @Test
    public void recordsChargeDischargeAndTemperatureRise() throws Exception {
        App.device();
        App.device.put(0x03, base(0, 0, 0)); // resting pack
        App.start();
        App.connect();
        // The first samples after the dashboard opened: a snapshot of the resting pack.
        waitFor(() -> db().getBatteryBaseRecordDao().count() == 1 && db().getVoltageRecordDao().count() == 1);
        BatteryBaseRecord snapshot = db().getBatteryBaseRecordDao().loadAll().get(0);
        assertEquals(App.device.address, snapshot.getMac());
        assertEquals(13.2f, snapshot.getPackVoltage(), 0.001);
        assertEquals(50f, snapshot.getRemaindCapacity(), 0.001);
        assertEquals(Arrays.asList(STATIC), states());

        App.device.put(0x03, base(500, 0, 0)); // charging at 5 A
        waitFor(() -> states().contains(CHARGE));
        assertEquals(Arrays.asList(STATIC, PRE_CHG, CHARGE), states());
        waitSeconds(2);

        App.device.put(0x03, base(0, 0, 0)); // charge stops, the cells settle lower
        App.device.put(0x04, cells(3290, 3291, 3288, 3292));
        waitFor(() -> states().contains(BEFORE_CHG_STOP));
        waitSeconds(2);

        App.device.put(0x03, base(-1000, 0, 0)); // 10 A discharge at RSOC 50
        App.device.put(0x04, cells(3270, 3280, 3260, 3285));
        waitFor(() -> db().getInternalResistanceDao().count() == 1);
        // The discharge itself is saved a full period (60 samples) after its start.
        waitSeconds(55);
        waitFor(() -> db().getBatteryBaseRecordDao().count() == 2);
        assertTrue(states().containsAll(Arrays.asList(PRE_DSG, DISCHARGE)));
        InternalResistance resistance = db().getInternalResistanceDao().loadAll().get(0);
        assertEquals(App.device.address, resistance.getMac());
        assertEquals(4, resistance.getResistance().split(",").length);
        assertEquals(-10f, db().getBatteryBaseRecordDao().loadAll().get(1).getCurrent(), 0.001);

        long changes = stateChanges();
        App.device.put(0x03, base(-1000, 0, 80)); // both sensors 8 degrees warmer
        waitFor(() -> stateChanges() > changes);
        List<VoltageRecord> rows = db().getVoltageRecordDao().loadAll();
        assertEquals(App.device.address, rows.get(rows.size() - 1).getMac());
    }
}
