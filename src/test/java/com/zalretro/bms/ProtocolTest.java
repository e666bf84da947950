/*
 * Tests the BMS protocol entities with no connection: request frames are compared as hex text, and
 * replies built by reply() are fed to formatParams to check the parsed fields. The packed-register
 * tests link several BMSBatchExecCMDEntity objects through HardTimeFormat or HardDSGFormat, decode
 * one register into all of them and encode it back, so both directions must agree. Further tests
 * cover the text and field helpers, the extreme search of VoltageRecordEntity and a round trip
 * through every greenDAO table.
 */
package com.zalretro.bms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.zalretro.bms.db.BatteryBaseRecord;
import com.zalretro.bms.db.DaoSession;
import com.zalretro.bms.db.InternalResistance;
import com.zalretro.bms.db.MainDbHelper;
import com.zalretro.bms.db.MileRSOC;
import com.zalretro.bms.db.OffsetCapacity;
import com.zalretro.bms.db.VoltageRecord;
import com.zalretro.bms.entity.BMSBaseInfoCMDEntity;
import com.zalretro.bms.entity.BMSBatchExecCMDEntity;
import com.zalretro.bms.entity.BMSBatteryVoltageCMDEntity;
import com.zalretro.bms.entity.BMSCommandEntity;
import com.zalretro.bms.entity.BMSFactoryModeCMDEntity;
import com.zalretro.bms.entity.BMSLockCMDEntity;
import com.zalretro.bms.entity.BMSLockOldCMDEntity;
import com.zalretro.bms.entity.BMSManufacturerCMDEntity;
import com.zalretro.bms.entity.BMSPasswdPairCMDEntity;
import com.zalretro.bms.entity.HardDSGFormat;
import com.zalretro.bms.entity.HardTimeFormat;
import com.zalretro.bms.entity.KeyValEntity;
import com.zalretro.bms.entity.ParamFormat;
import com.zalretro.bms.entity.VoltageDataStruct;
import com.zalretro.bms.entity.VoltageRecordEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The BMS protocol below the screens: request frames, reply parsing, the packed registers and the
 * database the application opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    /** A reply frame DD cmd 00 len data ckH ckL 77, as the BMS sends it. */
    private static byte[] reply(int cmd, int... data) {
        byte[] content = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // Each int is cut to its low byte, so callers pass values 0x00–0xFF.
            content[i] = (byte) data[i];
        }
        // The checksum is computed over the data bytes only, with a zero first argument.
        byte[] sum = BMSCommandEntity.checkSum((char) 0, content, content.length);
        // Four header bytes, two checksum bytes and the end byte 0x77 surround the data; byte 2 is
        // left 0 as the layout requires.
        byte[] frame = new byte[content.length + 7];
        frame[0] = (byte) 0xDD;
        frame[1] = (byte) cmd;
        frame[3] = (byte) content.length;
        System.arraycopy(content, 0, frame, 4, content.length);
        frame[content.length + 4] = sum[0];
        frame[content.length + 5] = sum[1];
        frame[content.length + 6] = 0x77;
        return frame;
    }

    @Test
    public void requestFramesCarryTheirChecksum() {
        // Read requests start DD A5 and write requests DD 5A.
        assertEquals("DD A5 03 00 FF FD 77", new BMSBaseInfoCMDEntity().getCmdApiStr());
        assertEquals("DD 5A 00 02 56 78 FF 30 77", new BMSFactoryModeCMDEntity().getCmdApiStr());
        // The pairing password goes out one byte per digit, after a length byte.
        BMSPasswdPairCMDEntity pair = new BMSPasswdPairCMDEntity();
        pair.setPasswd("123456");
        // The length 07 counts the digit-count byte 06 plus the six digits.
        assertEquals("DD 5A 06 07 06 01 02 03 04 05 06 FF D8 77", pair.getCmdApiStr());
    }

    @Test
    public void defaultCommandsKeepTheirCodeAfterOtherConstructors() {
        // Building other entity kinds first must not change the code a later default instance
        // uses: lock stays on 08, and manufacturer on A0 even after one was built for A1 in write
        // mode.
        new BMSLockOldCMDEntity();
        assertEquals("DD 5A 08 00 FF F8 77", new BMSLockCMDEntity().getCmdApiStr());
        new BMSManufacturerCMDEntity((char) 0xA1, new byte[]{0x01}, (char) BMSCommandEntity.WRITE_MODE);
        assertEquals("DD A5 A0 00 FF 60 77", new BMSManufacturerCMDEntity().getCmdApiStr());
    }

    @Test
    public void baseInfoReplyIsParsed() {
        BMSBaseInfoCMDEntity info = new BMSBaseInfoCMDEntity();
        // Current is a signed 16-bit count of 10 mA, 0xFBE6 = 64486 − 65536 = −1050; the date
        // packs (year − 2000) × 512 + month × 32 + day, 21 × 512 + 96 + 15 = 10863 = 0x2A6F;
        // temperatures are tenths of a kelvin above 2731, 0x0BA5 = 2981 giving 25.0.
        assertTrue(info.formatParams(reply(0x03,
                0x14, 0x72,             // 52.34 V
                0xFB, 0xE6,             // -10.50 A
                0x1F, 0x40,             // 80.00 Ah left
                0x9C, 0x40,             // 400.00 Ah nominal (top bit set)
                0x01, 0x2C,             // 300 cycles
                0x2A, 0x6F,             // 2021-3-15
                0x02, 0x05, 0x00, 0x00, // balancing cells 1, 3 (low byte) and 10 (high byte)
                0x02, 0x02,             // protections: bit 9 (high byte), bit 1 (low byte)
                0x22, 0x50, 0x02, 0x0A, 0x03, // version, RSOC 80, discharge MOS only, 10 cells, 3 sensors
                0x0B, 0xA5, 0x0A, 0x47, 0x0C, 0x9F))); // 25.0, -10.0, 50.0 C

        assertEquals(52.34f, info.totalVoltage, 0.001f);
        assertEquals(-10.5f, info.current, 0.001f);
        assertEquals(80f, info.remaindPower, 0.001f);
        // 0x9C40 = 40000 hundredths; the wider tolerance allows for float rounding at this size.
        assertEquals(400f, info.nominalPower, 0.01f);
        assertEquals(300, info.cycleTimes);
        assertEquals("2021-3-15", info.productDate);
        assertEquals(0x22, info.version);
        assertEquals(80, info.RSOC);
        // The MOS byte 0x02 sets the discharge switch only.
        assertFalse(info.chargeSwithOnOff);
        assertTrue(info.outputSwitchOnOff);
        assertEquals(10, info.serial);
        boolean[] balancing = new boolean[10];
        // balanceStates is 0-based: cells 1, 3 and 10 are entries 0, 2 and 9.
        balancing[0] = balancing[2] = balancing[9] = true;
        assertTrue(java.util.Arrays.equals(balancing, info.balanceStates));
        // With protection bits 1 and 9 set, the reported index is 9.
        assertEquals(9, info.protectionStateIndex);
        for (int i = 0; i < info.protectionStateList.size(); i++) {
            KeyValEntity kv = info.protectionStateList.get(i);
            // Each flag in protectionStateList lines up by position with protectionTypes.
            assertEquals(BMSBaseInfoCMDEntity.protectionTypes[i], kv.key);
            assertEquals("protection bit " + i, i == 1 || i == 9, kv.val);
        }
        assertEquals(3, info.tempList.size());
        assertEquals("25.0", info.tempList.get(0).val);
        assertEquals("-10.0", info.tempList.get(1).val);
        assertEquals("50.0", info.tempList.get(2).val);
    }

    @Test
    public void cellVoltagesAreParsedAndExtremesMarked() {
        BMSBatteryVoltageCMDEntity cells = new BMSBatteryVoltageCMDEntity();
        // 3.300, 3.350, 3.280, 3.310 V: 70 mV apart, so the highest and lowest are marked.
        assertTrue(cells.formatParams(reply(0x04, 0x0C, 0xE4, 0x0D, 0x16, 0x0C, 0xD0, 0x0C, 0xEE)));
        ArrayList<VoltageDataStruct> list = cells.getVoltageList();
        assertEquals(4, list.size());
        assertEquals(3.35f, list.get(1).voltage, 0.0001f);
        // serial is 1-based: the third entry is cell 3.
        assertEquals(3, list.get(2).serial);
        assertEquals(VoltageDataStruct.VOL_NORMAL, list.get(0).voltageLevel);
        assertEquals(VoltageDataStruct.VOL_HIGHEST, list.get(1).voltageLevel);
        assertEquals(VoltageDataStruct.VOL_LOWEST, list.get(2).voltageLevel);
        // Same cell count: the list is refreshed in place; 3 mV apart clears the marks.
        assertTrue(cells.formatParams(reply(0x04, 0x0C, 0xE4, 0x0C, 0xE5, 0x0C, 0xE6, 0x0C, 0xE7)));
        // 0x0CE6 = 3302 mV; asserting on the list fetched before the second reply shows it was
        // updated in place.
        assertEquals(3.302f, list.get(2).voltage, 0.0001f);
        assertEquals(VoltageDataStruct.VOL_NORMAL, list.get(1).voltageLevel);
        assertEquals(VoltageDataStruct.VOL_NORMAL, list.get(2).voltageLevel);
    }

    @Test
    public void packedRegistersReadBackWhatTheyWrote() {
        // Register '9': OV delay code 1 (2 s), UV delay code 2 (8 s), SC release 5 s.
        BMSBatchExecCMDEntity ovDelay = new BMSBatchExecCMDEntity('9', "ov", null, null, "S");
        BMSBatchExecCMDEntity uvDelay = new BMSBatchExecCMDEntity('9', "uv", null, null, "S");
        BMSBatchExecCMDEntity scRelease = new BMSBatchExecCMDEntity('9', "sc", null, null, "S");
        scRelease.setFormatCMDParam(new HardTimeFormat(scRelease, ovDelay, uvDelay));
        // Parsing through the HardTimeFormat holder also fills ovDelay and uvDelay, which get no
        // reply of their own.
        scRelease.formatParams(reply('9', 0x21, 0x05));
        assertEquals(2f, ovDelay.val, 0);
        assertEquals(8f, uvDelay.val, 0);
        assertEquals("5", scRelease.showVal);
        scRelease.setWriteMode();
        scRelease.setContent((Object) scRelease.showVal);
        // Encoding the shown value together with the linked entities' values must rebuild the
        // exact two bytes read.
        assertArrayEquals(new byte[]{0x21, 0x05}, scRelease.getCmdContent());

        // Register '8' with the double range flag set and a 2.0 mR sense resistor.
        BMSBatchExecCMDEntity resistor = new BMSBatchExecCMDEntity(',', "r", new ParamFormat.TwoByte2Int(),
                new ParamFormat.SensorResistorUnitSwitch(), "mR");
        // 0x0014 = 20, shown through the unit switch as the 2.0 mR resistor; it is read first
        // because register '8' currents depend on it.
        resistor.formatParams(reply(',', 0x00, 0x14));
        BMSBatchExecCMDEntity isDouble = new BMSBatchExecCMDEntity('8', "d", null, null, "");
        BMSBatchExecCMDEntity disOC = new BMSBatchExecCMDEntity('8', "oc", null, null, "A");
        BMSBatchExecCMDEntity disOCDelay = new BMSBatchExecCMDEntity('8', "ocd", null, null, "mS");
        BMSBatchExecCMDEntity dsgOC = new BMSBatchExecCMDEntity('8', "sc", null, null, "A");
        BMSBatchExecCMDEntity scDelay = new BMSBatchExecCMDEntity('8', "scd", null, null, "uS");
        scDelay.setFormatCMDParam(new HardDSGFormat(scDelay, disOC, disOCDelay, dsgOC, resistor, isDouble));
        // Byte 0: flag, SC delay code 1, DSG code 3; byte 1: OC delay code 3, OC code 2.
        scDelay.formatParams(reply('8', 0x8B, 0x32));
        assertEquals(1f, isDouble.val, 0);
        assertEquals(100f, scDelay.val, 0);
        // With the 2.0 mR resistor, DSG code 3 gives 111 / 2 A and OC code 2 gives 28 / 2 A.
        assertEquals(111 / 2f, dsgOC.val, 0.001f);
        assertEquals(28 / 2f, disOC.val, 0.001f);
        assertEquals(80f, disOCDelay.val, 0);
        scDelay.setWriteMode();
        scDelay.setContent((Object) scDelay.showVal);
        // The round trip keeps the range flag bit as well as all four codes.
        assertArrayEquals(new byte[]{(byte) 0x8B, 0x32}, scDelay.getCmdContent());
    }

    @Test
    public void hardRegisterWrittenBeforeAnyReadTakesTheDefaultCodes() {
        BMSBatchExecCMDEntity scDelay = new BMSBatchExecCMDEntity('8', "scd", null, null, "uS");
        scDelay.setFormatCMDParam(new HardDSGFormat(scDelay, new BMSBatchExecCMDEntity('8', "oc", null, null, "A"),
                new BMSBatchExecCMDEntity('8', "ocd", null, null, "mS"), new BMSBatchExecCMDEntity('8', "sc", null, null, "A"),
                new BMSBatchExecCMDEntity(',', "r", null, null, "mR"), new BMSBatchExecCMDEntity('8', "d", null, null, "")));
        scDelay.setWriteMode();
        scDelay.setContent(0);
        // Nothing was read, yet the result equals 0x8B 0x32 without its range flag bit: the unread
        // linked entities fall back to those codes.
        assertArrayEquals(new byte[]{0x0B, 0x32}, scDelay.getCmdContent());
    }

    @Test
    public void textOf33BytesReadsBackWithoutItsLengthByte() {
        // The length byte of 33 is the printable '!'.
        ParamFormat.Byte2Sting text = new ParamFormat.Byte2Sting();
        String name = "BMS-0123456789-ABCDEFGHIJKLMNOPQR";
        // format2ByteArray adds a length byte that format must strip when reading back.
        assertEquals(name, text.format(text.format2ByteArray(name)));
        // Bytes with no length byte in front come back unchanged.
        assertEquals("ZR-BMS", text.format("ZR-BMS".getBytes()));
    }

    @Test
    public void emptyOrNonNumericFieldIsNotValid() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        BMSBatchExecCMDEntity.EditViewShow show = new BMSBatchExecCMDEntity.EditViewShow(field, 1f, 5f);
        // An empty field is not valid.
        assertFalse(show.isValueAvailable());
        field.setText("4,2");
        // A comma as decimal separator does not parse.
        assertFalse(show.isValueAvailable());
        field.setText("4.2");
        assertTrue(show.isValueAvailable());
    }

    @Test
    public void zeroReadingsTakePartInTheExtremes() {
        // Indexes are 1-based and 0.0 readings take part: the lowest voltage is 0.0 at cell 1, and
        // the middle 0.0 temperature lies between −5.0 at 1 and 5.0 at 3.
        VoltageRecordEntity record = new VoltageRecordEntity(new VoltageRecord(null, "A4:C1:38:00:00:01", 2000L, 7,
                "0.0,3.3,3.2", 2, true, 1, 12, "-5.0,0.0,5.0", 2.2f, 0f, -1.5f, 50, 100f, 50f));
        assertEquals(-5f, record.minTemp, 0);
        assertEquals(1, record.minTempIndex);
        assertEquals(5f, record.maxTemp, 0);
        assertEquals(3, record.maxTempIndex);
        assertEquals(0f, record.minVol, 0);
        assertEquals(1, record.minVolindex);
        assertEquals(3.3f, record.maxVol, 0);
        assertEquals(2, record.maxVolIndex);
    }

    @Test
    public void everyDaoStoresARow() {
        // XXApplication has opened the database before the test runs.
        DaoSession session = MainDbHelper.getDaoSession();

        // Null ids let greenDAO assign keys on insert.
        session.getBatteryBaseRecordDao().insert(new BatteryBaseRecord(null, "A4:C1:38:00:00:01", 1000L,
                13.2f, -1.5f, 1, 0, 100f, 50f, 12, "25.0,27.0", 3, 50));
        session.getVoltageRecordDao().insert(new VoltageRecord(null, "A4:C1:38:00:00:01", 2000L, 7,
                "3.3,3.301", 2, true, 1, 12, "25.0", 3.3005f, 0.0007f, -1.5f, 50, 100f, 50f));
        session.getMileRSOCDao().insert(new MileRSOC(null, 12.5f, 3.5f, 3000L));
        session.getInternalResistanceDao().insert(new InternalResistance(null, "A4:C1:38:00:00:01", 4000L,
                "0.005,0.006", 0.0055f, 0.0007f));
        session.getOffsetCapacityDao().insert(new OffsetCapacity(null, 2.5f));
        // Drop the cached entities so the rows come back from the database.
        session.getBatteryBaseRecordDao().detachAll();
        session.getVoltageRecordDao().detachAll();
        session.getMileRSOCDao().detachAll();
        session.getInternalResistanceDao().detachAll();
        session.getOffsetCapacityDao().detachAll();

        // get(0) relies on each table holding only the row inserted here.
        BatteryBaseRecord base = session.getBatteryBaseRecordDao().loadAll().get(0);
        assertEquals("A4:C1:38:00:00:01", base.getMac());
        assertEquals(1000L, (long) base.getCreateTime());
        assertEquals(13.2f, base.getPackVoltage(), 0);
        assertEquals(-1.5f, base.getCurrent(), 0);
        assertEquals(1, (int) base.getChgMosState());
        assertEquals(0, (int) base.getDsgMostState());
        assertEquals(100f, base.getRealCapacity(), 0);
        assertEquals(50f, base.getRemaindCapacity(), 0);
        assertEquals("25.0,27.0", base.getTemperatures());
        assertEquals(3, (int) base.getProtectionState());
        assertEquals(50, base.getRSOC());

        VoltageRecord volt = session.getVoltageRecordDao().loadAll().get(0);
        assertEquals(2000L, (long) volt.getCreateTime());
        assertEquals(7, volt.getCreateMinute());
        assertEquals("3.3,3.301", volt.getVoltages());
        assertEquals(2, (int) volt.getPackState());
        assertTrue(volt.getIsStateChange());
        assertEquals(1, volt.getProtectionState());
        assertEquals(12, volt.getCycletimes());
        assertEquals("25.0", volt.getTemperatures());
        assertEquals(3.3005f, volt.getAvgVoltage(), 0);
        assertEquals(0.0007f, volt.getVolConsistency(), 0);
        assertEquals(-1.5f, volt.getCurrent(), 0);
        assertEquals(50, volt.getRSOC());
        assertEquals(100f, volt.getRealCapacity(), 0);
        assertEquals(50f, volt.getRemaindCapacity(), 0);

        MileRSOC mile = session.getMileRSOCDao().loadAll().get(0);
        assertEquals(12.5f, mile.getMile(), 0);
        assertEquals(3.5f, mile.getUsePower(), 0);
        assertEquals(3000L, (long) mile.getCreateTime());

        InternalResistance res = session.getInternalResistanceDao().loadAll().get(0);
        assertEquals("A4:C1:38:00:00:01", res.getMac());
        assertEquals(4000L, (long) res.getCreateTime());
        assertEquals("0.005,0.006", res.getResistance());
        assertEquals(0.0055f, res.getAvgRes(), 0);
        assertEquals(0.0007f, res.getResConsistency(), 0);

        assertEquals(2.5f, session.getOffsetCapacityDao().loadAll().get(0).getOffsetRSOC(), 0);
    }
}
