/*
 * Exercises BluetoothLeService through its binder against the BmsDevice from App.device, stepping
 * the main looper in 50 ms steps until responses or database rows appear. connect runs before
 * every test to bind, connect and turn notifications on; send attaches the shared ICMDResponse,
 * which records each entity's status in statuses for await to poll. The record-thread tests change
 * the content of the device's register 0x03 mid-run and check the greenDAO rows the service
 * writes, and close stops that thread after each test. The last test checks SendCMDThread's pause
 * on its own.
 */
package com.zalretro.bms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.zalretro.bms.db.BatteryBaseRecord;
import com.zalretro.bms.db.BatteryBaseRecordDao;
import com.zalretro.bms.db.DaoSession;
import com.zalretro.bms.db.MainDbHelper;
import com.zalretro.bms.db.VoltageRecord;
import com.zalretro.bms.db.VoltageRecordDao;
import com.zalretro.bms.entity.BLENameCMDEntity;
import com.zalretro.bms.entity.BMSBaseInfoCMDEntity;
import com.zalretro.bms.entity.BMSBatteryVoltageCMDEntity;
import com.zalretro.bms.entity.BMSCommandEntity;
import com.zalretro.bms.entity.BMSFactoryModeCMDEntity;
import com.zalretro.bms.entity.ICMDResponse;
import com.zalretro.bms.service.BluetoothLeService;
import com.zalretro.bms.thread.SendCMDThread;
import com.zalretro.bms.util.HexConvert;
import com.zalretro.standin.BmsDevice;

import org.greenrobot.greendao.query.QueryBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * BluetoothLeService bound through its LocalBinder, talking to the stand-in BMS from
 * stubs/bms-device.txt (4 cells, 13.20 V, -1.50 A, RSOC 50 %).
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * Supplies the address, name and profile for connecting, and its frame log and registers for
     * the assertions.
     */
    private BmsDevice device;
    private BluetoothLeService service;
    /** Response status per entity, as the service reports it through ICMDResponse. */
    private final Map<BMSCommandEntity, Integer> statuses = new ConcurrentHashMap<BMSCommandEntity, Integer>();
    private final ICMDResponse response = new ICMDResponse() {
        @Override
        public void response(BMSCommandEntity entity, int status) {
            statuses.put(entity, status);
        }
    };

    /** Binds the service as Android does, connects to the stand-in and turns notifications on. */
    @Before
    public void connect() throws Exception {
        device = App.device();
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        // The adapter is enabled and the remote device given the device's name before the service
        // connects to it.
        shadowOf(adapter.getRemoteDevice(device.address)).setName(device.name);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothLeService created = Robolectric.buildService(BluetoothLeService.class).create().get();
        service = ((BluetoothLeService.LocalBinder) created.onBind(new Intent(app, BluetoothLeService.class)))
                .getService();
        service.initialize(app);
        service.setBlueToothType(device.profile);
        // −100 is a value the callback is not expected to set, so if onResponse never runs the
        // assertion below fails.
        final int[] connected = {-100};
        service.connect(device.address, device.name, new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile profile) {
                connected[0] = code;
            }
        }, new BleConnectStatusListener() {
            @Override
            public void onConnectStatusChanged(String mac, int status) {
            }
        });
        App.run(100);
        // 0 from the callback and state 2 are the values the test expects once the connection is
        // up.
        assertEquals(0, connected[0]);
        assertEquals(2, service.getConnectedState());
        service.setNotify();
        // A 50 ms step lets setNotify take effect before a test sends anything.
        App.run(50);
    }

    @After
    public void close() {
        // Stops the record thread, so it writes nothing into a later test's database.
        service.close();
    }

    private BMSCommandEntity send(BMSCommandEntity entity) {
        // The callback is set before sending so even an immediate reply reaches statuses.
        entity.setCmdResponse(response);
        service.send(entity);
        return entity;
    }

    /** Runs the main looper until every entity has its response, or maxMs of real time has passed. */
    private void await(long maxMs, final BMSCommandEntity... entities) {
        until(maxMs, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                for (BMSCommandEntity entity : entities) {
                    if (!statuses.containsKey(entity)) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /** Runs the main looper until done holds, or maxMs of real time has passed. */
    private static void until(long maxMs, BooleanSupplier done) {
        long end = System.currentTimeMillis() + maxMs;
        // Bounded by wall-clock time, not looper time; on timeout it returns quietly and the
        // assertions after it report the failure.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            App.run(50);
        }
    }

    /** How many request frames for code the device has received. */
    private int requests(int code) {
        int n = 0;
        // Holds the list's monitor while iterating the frame log.
        synchronized (device.frames) {
            for (byte[] frame : device.frames) {
                // Byte 2 of a request is the register code, after DD and A5 or 5A.
                if ((frame[2] & 0xFF) == code) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void pollsAreParsedIntoTheEntities() {
        BMSBatteryVoltageCMDEntity cells = (BMSBatteryVoltageCMDEntity) send(new BMSBatteryVoltageCMDEntity());
        BMSBaseInfoCMDEntity info = (BMSBaseInfoCMDEntity) send(new BMSBaseInfoCMDEntity());
        // Both requests are queued at once; the test waits until each has a status.
        await(3000, cells, info);

        assertEquals(Integer.valueOf(0), statuses.get(cells));
        assertEquals(4, cells.getVoltageList().size());
        assertEquals(3.300f, cells.getVoltageList().get(0).voltage, 0.0001f);
        assertEquals(3.301f, cells.getVoltageList().get(1).voltage, 0.0001f);
        assertEquals(3.298f, cells.getVoltageList().get(2).voltage, 0.0001f);
        assertEquals(3.302f, cells.getVoltageList().get(3).voltage, 0.0001f);
        assertEquals(Integer.valueOf(0), statuses.get(info));
        assertEquals(13.2f, info.totalVoltage, 0.001f);
        assertEquals(-1.5f, info.current, 0.001f);
        assertEquals(50, info.RSOC);
    }

    @Test
    public void writeIsAcknowledgedAndStored() {
        BMSCommandEntity factory = send(new BMSFactoryModeCMDEntity());
        await(3000, factory);
        assertEquals(Integer.valueOf(0), statuses.get(factory));
        // The factory-mode write lands in register 0x00.
        assertArrayEquals(new byte[]{0x56, 0x78}, device.data(0x00));
    }

    @Test
    public void unansweredFrameTimesOutAndFreesTheQueue() {
        BLENameCMDEntity name = new BLENameCMDEntity();
        // This frame starts FF AA rather than DD, and the device sends no reply to it.
        name.setContent("BMS-2".getBytes());
        send(name);
        // Queued behind the unanswered frame: it goes out once that one has timed out.
        BMSCommandEntity info = send(new BMSBaseInfoCMDEntity());
        // 4000 ms covers the first frame's timeout and the queued request after it.
        await(4000, name, info);
        assertEquals(Integer.valueOf(BMSCommandEntity.RESPONSE_TIMEOUT), statuses.get(name));
        // byte2HexStr with a count of 4 renders only the first four bytes of the logged frame.
        assertEquals("FF AA 07 05", HexConvert.byte2HexStr(device.frames.get(0), 4));
        assertEquals(Integer.valueOf(0), statuses.get(info));
    }

    @Test
    public void recordThreadStoresSnapshotsAndStateChanges() {
        DaoSession session = MainDbHelper.getDaoSession();
        final VoltageRecordDao dao = session.getVoltageRecordDao();
        service.startRecordBatteryInfos();
        // The second voltage sample (one tick later) saves the first, static snapshot.
        until(3000, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return dao.count() > 0;
            }
        });
        List<BatteryBaseRecord> bases = session.getBatteryBaseRecordDao().loadAll();
        // Exactly one base snapshot has been stored at this point.
        assertEquals(1, bases.size());
        BatteryBaseRecord base = bases.get(0);
        assertEquals(device.address, base.getMac());
        assertEquals(13.2f, base.getPackVoltage(), 0.001f);
        assertEquals(-1.5f, base.getCurrent(), 0.001f);
        assertEquals(50f, base.getRemaindCapacity(), 0.001f);
        assertEquals(50, base.getRSOC());
        assertEquals("25.0,27.0", base.getTemperatures());
        VoltageRecord first = session.getVoltageRecordDao().loadAll().get(0);
        assertEquals(device.address, first.getMac());
        assertEquals("3.3,3.301,3.298,3.302", first.getVoltages());

        // One more discharge sample, then the pack charges at 5.00 A: the pair of samples around
        // the change is recorded as state-change rows (what the protection timeline lists) about
        // five ticks later.
        until(3000, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Four cell polls have gone out before the current changes.
                return requests(0x04) >= 4;
            }
        });
        byte[] charging = device.data(0x03).clone();
        charging[2] = 0x01;
        // Bytes 2–3 of register 0x03 hold the current: 0x01F4 = 500, or 5.00 A.
        charging[3] = (byte) 0xF4;
        device.put(0x03, charging);
        final QueryBuilder<VoltageRecord> timeline = dao.queryBuilder().where(
                VoltageRecordDao.Properties.IsStateChange.eq(true), VoltageRecordDao.Properties.Mac.eq(device.address));
        // Up to 12 s is allowed for the roughly five ticks before the rows appear.
        until(12000, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return timeline.count() >= 2;
            }
        });
        List<VoltageRecord> changes = timeline.orderAsc(VoltageRecordDao.Properties.Id).list();
        assertEquals(2, changes.size());
        assertEquals(-1.5f, changes.get(0).getCurrent(), 0.001f);
        assertEquals(0x400, (int) changes.get(0).getPackState()); // discharge stopped
        assertEquals(5f, changes.get(1).getCurrent(), 0.001f);
        assertEquals(0x100, (int) changes.get(1).getPackState()); // after discharge
        // The post-change row carries the unchanged cell voltages and RSOC.
        assertEquals("3.3,3.301,3.298,3.302", changes.get(1).getVoltages());
        assertEquals(50, changes.get(1).getRSOC());
    }

    @Test
    public void dischargeStartWaitsAFullPeriodBeforeTheNextSave() {
        DaoSession session = MainDbHelper.getDaoSession();
        final VoltageRecordDao dao = session.getVoltageRecordDao();
        final BatteryBaseRecordDao bases = session.getBatteryBaseRecordDao();
        byte[] discharging = device.data(0x03);
        byte[] idle = discharging.clone();
        idle[2] = 0x00;
        idle[3] = 0x00;
        // Zeroing bytes 2–3 sets the current to 0, so the pack starts idle.
        device.put(0x03, idle);
        service.startRecordBatteryInfos();
        until(3000, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return dao.count() > 0;
            }
        });
        // The pack starts discharging: the start is saved as pre-discharge about six ticks later.
        device.put(0x03, discharging);
        // Rows with pack state 0x80, the pre-discharge state.
        final QueryBuilder<VoltageRecord> start = dao.queryBuilder().where(VoltageRecordDao.Properties.PackState.eq(0x80));
        until(12000, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return start.count() > 0;
            }
        });
        assertEquals(1, start.count());
        // The next discharge save (highest current, lowest cell) waits a full period.
        until(2500, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return bases.count() > 1;
            }
        });
        // No second base record within 2500 ms.
        assertEquals(1, bases.count());
    }

    @Test
    public void temperatureRiseRecordsTheSamplesAroundIt() {
        final VoltageRecordDao dao = MainDbHelper.getDaoSession().getVoltageRecordDao();
        service.startRecordBatteryInfos();
        // The static snapshot is the temperature reference (25.0 and 27.0 C).
        until(3000, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return dao.count() > 0;
            }
        });
        // One more sample after the snapshot, so the sample before the rise is still buffered.
        final int polls = requests(0x04);
        until(3000, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return requests(0x04) >= polls + 2;
            }
        });
        byte[] warm = device.data(0x03).clone();
        warm[23] = 0x0B;
        // Bytes 23–24 hold the first sensor: 0x0BF5 = 3061, and 3061 − 2731 = 330 tenths.
        warm[24] = (byte) 0xF5; // 33.0 C
        device.put(0x03, warm);
        final QueryBuilder<VoltageRecord> changes = dao.queryBuilder().where(VoltageRecordDao.Properties.IsStateChange.eq(true));
        until(5000, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return changes.count() >= 2;
            }
        });
        List<VoltageRecord> list = changes.orderAsc(VoltageRecordDao.Properties.Id).list();
        assertEquals(2, list.size());
        assertEquals(0x02, (int) list.get(0).getPackState()); // discharge
        assertEquals(0x0A, (int) list.get(1).getPackState()); // discharge, unexpected temperature
        // Only the first sensor changed; the second keeps 27.0.
        assertEquals("33.0,27.0", list.get(1).getTemperatures());
    }

    @Test
    public void interruptWhilePausedIsKeptForTheWorker() throws Exception {
        final boolean[] interrupted = {false};
        final SendCMDThread[] worker = new SendCMDThread[1];
        worker[0] = new SendCMDThread(new Runnable() {
            @Override
            public void run() {
                // pauseThread blocks here while the thread is paused.
                worker[0].pauseThread();
                interrupted[0] = Thread.currentThread().isInterrupted();
            }
        });
        // Paused before start, so run finds the thread already paused.
        worker[0].onPause();
        worker[0].start();
        worker[0].interrupt();
        // The join is bounded so a thread that stays blocked cannot hang the test.
        worker[0].join(2000);
        assertTrue(worker[0].isPause());
        // The flag is still set after pauseThread returns, so the interrupt reaches the worker's
        // own code.
        assertTrue(interrupted[0]);
    }
}
