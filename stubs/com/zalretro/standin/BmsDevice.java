// Small stand-in for a BMS device on the Bluetooth LE link, written for this project (there is no radio here).
package com.zalretro.standin;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * A BMS with a table code -> (status, data). It reassembles written chunks into a request frame
 * DD mode cmd len data ckH ckL 77. A read (A5) answers DD cmd status len data ckH ckL 77 from the
 * table (a code it lacks: status 0x80, no data). A write (5A) to a code whose status is nonzero
 * answers that status with no data and stores nothing; otherwise it stores the data under the
 * code with status 0 and answers DD cmd 00 00 ckH ckL 77. Frames not starting with DD (such as
 * the BLE-name frame FF AA 07 len data ck) get no answer.
 */
public class BmsDevice {
    private static final List<BmsDevice> devices = new ArrayList<BmsDevice>();

    public final String name, address;
    public int rssi, profile;
    /** Every reassembled request frame, in the order received. */
    public final List<byte[]> frames = Collections.synchronizedList(new ArrayList<byte[]>());

    private final HashMap<Integer, Integer> statuses = new HashMap<Integer, Integer>();
    private final HashMap<Integer, byte[]> datas = new HashMap<Integer, byte[]>();
    private byte[] pending = new byte[0];

    /**
     * @param profile 1: service ffe0 with characteristic ffe1; 2: service ff00 with ff02 and ff01
     */
    public BmsDevice(String name, String address, int rssi, int profile) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        this.profile = profile;
    }

    public static synchronized void add(BmsDevice device) {
        devices.add(device);
    }

    public static synchronized void clear() {
        devices.clear();
    }

    public static synchronized BmsDevice find(String address) {
        for (BmsDevice device : devices) {
            if (device.address.equals(address)) {
                return device;
            }
        }
        return null;
    }

    /** A copy of the devices in range. */
    public static synchronized List<BmsDevice> all() {
        return new ArrayList<BmsDevice>(devices);
    }

    public synchronized void put(int code, byte[] data) {
        put(code, 0, data);
    }

    public synchronized void put(int code, int status, byte[] data) {
        statuses.put(code, status);
        datas.put(code, data);
    }

    /** The data stored under code, or null. */
    public synchronized byte[] data(int code) {
        return datas.get(code);
    }

    /** The status stored under code, 0x80 when the code is absent. */
    public synchronized int status(int code) {
        Integer status = statuses.get(code);
        return status == null ? 0x80 : status;
    }

    public synchronized void remove(int code) {
        statuses.remove(code);
        datas.remove(code);
    }

    /**
     * Takes one written chunk. Returns the reply frame once a request frame is complete, or null
     * (frame still incomplete, or no answer).
     */
    public synchronized byte[] write(byte[] chunk) {
        int old = pending.length;
        pending = Arrays.copyOf(pending, old + chunk.length);
        System.arraycopy(chunk, 0, pending, old, chunk.length);
        if (pending.length < 4) {
            return null;
        }
        // DD frames carry two checksum bytes and the closing 77; the FF AA frame one checksum byte.
        boolean dd = (pending[0] & 0xFF) == 0xDD;
        int total = (pending[3] & 0xFF) + (dd ? 7 : 5);
        if (pending.length < total) {
            return null;
        }
        byte[] frame = Arrays.copyOf(pending, total);
        pending = new byte[0];
        frames.add(frame);
        if (!dd) {
            return null;
        }
        int code = frame[2] & 0xFF;
        if ((frame[1] & 0xFF) == 0x5A) {
            Integer status = statuses.get(code);
            if (status != null && status != 0) {
                return reply(code, status, new byte[0]);
            }
            put(code, Arrays.copyOfRange(frame, 4, total - 3));
            return reply(code, 0, new byte[0]);
        }
        byte[] data = datas.get(code);
        return reply(code, status(code), data == null ? new byte[0] : data);
    }

    /**
     * DD code status len data ckH ckL 77, where ck = -(data bytes + ((len + status) & 0xFF)), as
     * the app's BMSCommandEntity.checkSum computes it with the status in place of the command.
     */
    private static byte[] reply(int code, int status, byte[] data) {
        byte[] frame = new byte[data.length + 7];
        frame[0] = (byte) 0xDD;
        frame[1] = (byte) code;
        frame[2] = (byte) status;
        frame[3] = (byte) data.length;
        System.arraycopy(data, 0, frame, 4, data.length);
        int sum = (data.length + status) & 0xFF;
        for (byte b : data) {
            sum += b & 0xFF;
        }
        frame[data.length + 4] = (byte) (-sum >> 8);
        frame[data.length + 5] = (byte) -sum;
        frame[data.length + 6] = 0x77;
        return frame;
    }

    /**
     * Reads a device file: lines "name ...", "address ...", "rssi ...", "profile ...", then one
     * line per command code, "03 05 28 ..." (hex code, then the data bytes in hex), optionally
     * "06 status=80" for a nonzero status. Lines starting with # are comments.
     */
    public static BmsDevice load(String path) {
        String name = null, address = null;
        int rssi = 0, profile = 1;
        List<String[]> codes = new ArrayList<String[]>();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(path));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] words = line.split("\\s+");
                if (words[0].equals("name")) {
                    name = line.substring(4).trim();
                } else if (words[0].equals("address")) {
                    address = words[1];
                } else if (words[0].equals("rssi")) {
                    rssi = Integer.parseInt(words[1]);
                } else if (words[0].equals("profile")) {
                    profile = Integer.parseInt(words[1]);
                } else {
                    codes.add(words);
                }
            }
            reader.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        BmsDevice device = new BmsDevice(name, address, rssi, profile);
        for (String[] words : codes) {
            int status = 0;
            byte[] data = new byte[0];
            for (int i = 1; i < words.length; i++) {
                if (words[i].startsWith("status=")) {
                    status = Integer.parseInt(words[i].substring(7), 16);
                } else {
                    data = Arrays.copyOf(data, data.length + 1);
                    data[data.length - 1] = (byte) Integer.parseInt(words[i], 16);
                }
            }
            device.put(Integer.parseInt(words[0], 16), status, data);
        }
        return device;
    }
}
