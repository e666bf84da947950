/*
 * Converts command parameters between raw bytes and usable values. Each FormatCMDParam
 * implementation decodes a response byte array into a String or Integer and encodes a value back
 * into bytes, covering gb2312 text with a length prefix, packed dates, unsigned and signed 16-bit
 * integers, and a command that carries two byte values. TwoCmdValueFormat shares its second value
 * through a BMSBatchExecCMDEntity, which it writes when decoding and reads when encoding.
 * UnitSwitch implementations separately scale raw integers to display values and back, by 1000,
 * 100 or 10, or with a temperature offset.
 */
package com.zalretro.bms.entity;

import com.zalretro.bms.util.CommonUtil;

import java.io.UnsupportedEncodingException;

public class ParamFormat {
    public ParamFormat() {

    }

    //each format has its own decoder and encoder interface
    public interface FormatCMDParam<T> {
        /**
         * Decodes a raw response; the implementations here are declared raw, so their encode side
         * takes Object and casts or calls toString.
         */
        public T format(byte[] rsp);

        public byte[] format2ByteArray(T var);
    }


    /**
     * gb2312 string formatter, encoded with a leading length byte
     */

    public static class Byte2Sting implements FormatCMDParam {

        @Override
        public String format(byte[] rsp) {
            String desc = null;
            try {
                // Decodes the array as gb2312 and trims it, so padding spaces and control bytes are
                // dropped. A leading length byte equal to the count of bytes after it is skipped,
                // even when it is printable (33 and up); an unsupported charset yields "".
                int start = rsp.length > 0 && (rsp[0] & 0xFF) == rsp.length - 1 ? 1 : 0;
                desc = new String(rsp, start, rsp.length - start, "gb2312").trim();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                desc = "";
            }
            return desc;
        }

        @Override
        public byte[] format2ByteArray(Object mString) {
            // The prefix counts bytes, not characters: "AB中" encodes to four gb2312 bytes, giving
            // a five-byte array that starts with 4. If the charset is unsupported, textBytes stays
            // empty and the result is the single byte 0.
            String desc = mString.toString().trim();
            byte[] textBytes = new byte[0];
            try {
                textBytes = desc.getBytes("gb2312");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            int textLength = textBytes.length;
            byte[] result = new byte[textLength + 1];
            result[0] = (byte) textLength;
            System.arraycopy(textBytes, 0, result, 1, textLength);
            return result;
        }
    }

    /**
     * 日期传输的格式转换: two bytes, bits 9-15 for year (+2000), bits 5-8 for month, bits 0-4 for the day
     */
    public static class FormatDate implements FormatCMDParam {

        @Override
        public String format(byte[] rsp) {

            // The two bytes combine high byte first; month and day come out unpadded, so
            // format2ByteArray can parse this output back.
            int date = (rsp[0] << 8) + (rsp[1] & 0xFF);

            int year = 2000 + (date >> 9);
            int month = date >> 5 & 0x000F;
            int day = (date & 0x001F);

            return year + "-" + month + "-" + day;
        }

        @Override
        public byte[] format2ByteArray(Object date) {
            String[] dates = ((String) date).trim().split("-");
            int m;
            try {
                // Subtraction binds tighter than the shift, so this is (year - 2000) << 9. The
                // input must be year-month-day with plain numbers; if a part is not a number, the
                // result is an empty array instead of an exception.
                m = Integer.parseInt(dates[0]) - 2000 << 9;
                m |= Integer.parseInt(dates[1]) << 5;
                m |= Integer.parseInt(dates[2]);
                return CommonUtil.charToByteArray(m);
            } catch (NumberFormatException e2) {
                return new byte[] {};
            }
        }

    }

    /**
     * 比如循环寿命单位为次，只显示实际数据，不添加单位
     */
    public static class TwoByte2Int implements FormatCMDParam {

        @Override
        public Integer format(byte[] rsp) {
            if (rsp.length < 2) {
                // Fewer than two bytes yields this sentinel instead of an exception.
                return -99999999;
            }
            int val = (rsp[0] << 8) + (rsp[1] & 0xFF);
            // Maps a negative result from the signed high byte into 0..65535: bytes 0xFF, 0x38
            // give -256 + 56 = -200, returned as 65336.
            return val < 0 ? 65536 + val : val;
        }

        @Override
        public byte[] format2ByteArray(Object mString) {
            return CommonUtil.charToByteArray(Integer.parseInt(mString.toString()));
        }
    }

    public static class TwoByte2SignedInt implements FormatCMDParam {

        @Override
        public Integer format(byte[] rsp) {
            if (rsp.length < 2) {
                return -99999999;
            }
            // Keeps the sign from the high byte, so bytes 0xFF, 0x38 return -200, not 65336.
            return (rsp[0] << 8) + (rsp[1] & 0xFF);
        }

        @Override
        public byte[] format2ByteArray(Object mString) {
            return CommonUtil.charToByteArray(Integer.parseInt(mString.toString()));
        }
    }

    /**
     * Two values in one command: the first byte is the value returned here,
     * the second byte is stored in highCmdEntity.
     */
    public static class TwoCmdValueFormat implements FormatCMDParam {
        BMSBatchExecCMDEntity highCmdEntity;

        public TwoCmdValueFormat(BMSBatchExecCMDEntity highCmdEntity) {
            this.highCmdEntity = highCmdEntity;

        }

        @Override
        public Integer format(byte[] rsp) {
            // Needs at least two bytes. The second byte is passed as a signed byte, while the
            // first is returned unsigned (0..255).
            highCmdEntity.setVal(rsp[1]);  //get the second val
            return rsp[0] & 0xFF;  //get the first val

        }

        @Override
        public byte[] format2ByteArray(Object str) {
            float val = Float.parseFloat(str.toString().trim());
            int iVal = (int) val;
            // Truncates toward zero into the high byte and ORs in the entity's current value as
            // the low byte: "3.7" becomes 0x0300 | getMillVal(). The entity must already hold the
            // value to send.
            return CommonUtil.charToByteArray((iVal << 8) | highCmdEntity.getMillVal());
        }
    }

    public interface UnitSwitch {
        /**
         * None of the implementations shown use highCmdVal; each divides by its own scale, and
         * normal2Mill multiplies and then truncates toward zero.
         */
        public float mill2Normal(int mcmdVal, int highCmdVal);

        public int normal2Mill(float a);
    }

    public static class Mill2NormalUnitSwitch implements UnitSwitch {
        public Mill2NormalUnitSwitch() {

        }

        public float mill2Normal(int millVal, int highCmdVal) {
            // Example: raw 3456 gives 3.456, and 3.456 encodes back to 3456.
            return millVal / 1000f;
        }

        public int normal2Mill(float val) {
            return (int) (1000 * val);
        }
    }

    public static class TenMill2NormalUnitSwitch implements UnitSwitch {
        // the value must divide 100 not 1000 while changing format
        public TenMill2NormalUnitSwitch() {

        }

        public float mill2Normal(int millVal, int highCmdVal) {
            return millVal / 100f;
        }

        public int normal2Mill(float val) {
            return (int) (val * 100);
        }
    }

    public static class TenMill2NormalUnitSwitch2 implements UnitSwitch {
        // the value must divide 100 not 1000 while changing format
        public TenMill2NormalUnitSwitch2() {

        }

        public float mill2Normal(int millVal, int highCmdVal) {
            // Decodes the magnitude only, while normal2Mill negates: 1.5 encodes to -150, and -150
            // decodes back to 1.5.
            return Math.abs(millVal) / 100f;
        }

        public int normal2Mill(float val) {
            return (int) (-val * 100);
        }
    }

    public static class SensorResistorUnitSwitch implements UnitSwitch {
        public SensorResistorUnitSwitch() {

        }

        public float mill2Normal(int millVal, int highCmdVal) {
            return millVal / 10f;
        }

        public int normal2Mill(float val) {
            return (int) (val * 10);
        }
    }

    public static class TenUnitSwitch implements UnitSwitch {
        public TenUnitSwitch() {

        }

        public float mill2Normal(int millVal, int highCmdVal) {
            return millVal / 10f;
        }

        public int normal2Mill(float val) {
            return (int) (val * 10);
        }
    }

    public static class Temp2NormalUnitSwitch implements UnitSwitch {
        private final static int ZERO = 2731; // 0 °C expressed in 0.1 K

        public Temp2NormalUnitSwitch() {

        }

        public float mill2Normal(int millVal, int highCmdVal) {
            // Raw values are tenths of a kelvin: 2981 gives (2981 - 2731) / 10 = 25.0 °C, and
            // -10.0 °C encodes to -100 + 2731 = 2631.
            return (millVal - ZERO) / 10f;
        }

        public int normal2Mill(float val) {
            return (int) (val * 10 + ZERO);
        }
    }

    // static factory methods for the formatters and unit switches
    public static TwoByte2Int getTwoByte2Int() {
        // Each factory call returns a new instance.
        return new TwoByte2Int();
    }

    public static Mill2NormalUnitSwitch getMill2NormalUnitSwitch() {
        return new Mill2NormalUnitSwitch();

    }

    public static TenMill2NormalUnitSwitch getTenMill2NormalUnitSwitch() {
        return new TenMill2NormalUnitSwitch();

    }

    public static Temp2NormalUnitSwitch getTemp2NormalUnitSwitch() {
        return new Temp2NormalUnitSwitch();
    }
}
