/*
 * Runs as a bound Android service that talks to a battery management board over BLE through a
 * shared client wrapper and records its readings in a local database. Commands go through send()
 * into cmdQueue, and CommandRunThread writes the head command in 20-byte packets. Notified bytes
 * come back through setNotify() into readData(), which rebuilds a frame, checks it and hands the
 * result to ResponseAsyncTask on a single-thread executor; that task calls each waiting command's
 * callback or sends a broadcast. cmdQueue is also the lock that guards the queue, cmdWaitingList
 * and the partial frame. initialize() must run before connect, send or close, and setNotify()
 * after connect, because they use the client, the queue and the stored address.
 * RecordBatteryInfoThread polls base info and cell voltages every second and saves samples when
 * the pack changes state.
 */
package com.zalretro.bms.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.zalretro.bms.db.BatteryBaseRecord;
import com.zalretro.bms.db.BatteryBaseRecordDao;
import com.zalretro.bms.db.InternalResistance;
import com.zalretro.bms.db.InternalResistanceDao;
import com.zalretro.bms.db.MainDbHelper;
import com.zalretro.bms.db.VoltageRecord;
import com.zalretro.bms.db.VoltageRecordDao;
import com.zalretro.bms.entity.BMSBaseInfoCMDEntity;
import com.zalretro.bms.entity.BMSBatteryVoltageCMDEntity;
import com.zalretro.bms.entity.BMSCommandEntity;
import com.zalretro.bms.entity.BluetoothClientSingle;
import com.zalretro.bms.entity.ICMDResponse;
import com.zalretro.bms.entity.KeyValEntity;
import com.zalretro.bms.util.CommonUtil;
import com.zalretro.bms.util.HexConvert;
import com.zalretro.bms.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 蓝牙服务，包含所有的蓝牙操作，如连接，断开,读取，写入，发现服务，通知等
 */
@SuppressLint("NewApi")
public class BluetoothLeService extends Service {
	private final static String TAG = BluetoothLeService.class.getSimpleName();

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothClientSingle bleClient;
	private String mBluetoothDeviceAddress;
	private String mBluetoothDeviceName;
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Public and starts at STATE_DISCHARGED's sibling STATE_DISCONNECTED; getConnectedState() asks
	 * the client instead of reading this field.
	 */
	public int mConnectionState = STATE_DISCONNECTED;
	// 返回最后一次的读到的字节
	private byte[] readContent;

	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;
	public final static String ACTION_GATT_CONNECTED = "com.zalretro.xiaoxiang.le.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.zalretro.xiaoxiang.le.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.zalretro.xiaoxiang.le.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_GATT_SERVICES_DISCOVER_FAIL = "com.zalretro.xiaoxiang.le.ACTION_GATT_SERVICES_DISCOVER_FAIL";
	public final static String ACTION_DATA_AVAILABLE = "com.zalretro.xiaoxiang.le.ACTION_DATA_AVAILABLE";
	public final static String ACTION_COMMAND_RETURN_BASE = "com.zalretro.xiaoxiang.ble.";
	public final static String EXTRA_DATA = "com.zalretro.xiaoxiang.bluetooth.le.EXTRA_DATA";
	private final static int READ_FAIL_NOTICE_TIMES = 5;
	private final static int READ_TIMEOUT = 5000;
	/**
	 * Counts failed reads in a row; readFailed() increments it and readComplete() resets it to 0.
	 */
	private int readFailTimes = 0;
	private BleConnectStatusListener mBleConListener;

	private BluetoothGattService rwService;
	private BluetoothGattCharacteristic rwGattCharacteristic;
	/**
	 * Full 128-bit forms of the service and characteristic UUIDs; getRWService() looks the service
	 * up by rwServiceUUID.
	 */
	private String rwServiceUUID = "0000ff00-0000-1000-8000-00805f9b34fb";
	private String rwCharaUUID = "0000ff02-0000-1000-8000-00805f9b34fb";
	/**
	 * FIFO of pending commands, where the head is the one in flight. The same object is the
	 * monitor for the queue, cmdWaitingList and readContent.
	 */
	private Queue<BMSCommandEntity> cmdQueue;
	/**
	 * Keyed by getCmdApiStr(). Each list holds every entity waiting on the same command bytes, so
	 * one reply answers all of them. A key is present from send() until its reply, timeout or
	 * close().
	 */
	private HashMap<String, ArrayList<BMSCommandEntity>> cmdWaitingList;
	/**
	 * Created lazily by send() and set to null by close(), so at most one runs per connection.
	 */
	private Thread mCommandRunThread;
	private RecordBatteryInfoThread mRecordBatteryInfoThread;
	/**
	 * A single thread, so responses are delivered in the order their frames completed or timed
	 * out.
	 */
	private ExecutorService responseExecutor;
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Hands out LocalBinder so clients in the same process can call getService() and use the
	 * methods directly.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		// The run thread and the response executor live until the service is destroyed.
		if (mCommandRunThread != null) {
			mCommandRunThread.interrupt();
		}
		if (responseExecutor != null) {
			responseExecutor.shutdown();
		}
		super.onDestroy();
	}

	/**
	 * Initializes the BLE client, the command queue and the response executor.
	 * 
	 * @return Always true.
	 */
	public boolean initialize(Context context) {
		bleClient = BluetoothClientSingle.getInstance(context);
		// Each structure is created only once, so calling initialize() again keeps queued commands
		// and waiting callers.
		if (cmdQueue == null) {
			cmdQueue = new LinkedList<BMSCommandEntity>();
		}
		if (cmdWaitingList == null) {
			cmdWaitingList = new HashMap<String, ArrayList<BMSCommandEntity>>();
		}
		
		if (responseExecutor == null) {
			responseExecutor = Executors.newSingleThreadExecutor();
		}
		return true;
	}

	/**
	 * 返回连接状态
	 * @return 客户端返回的连接状态，未连接设备时为 -1
	 */
	public int getConnectedState() {
		// The status comes from the client for the address that connect() stores and close()
		// clears.
		if (mBluetoothDeviceAddress != null&& mBluetoothDeviceAddress != "")
		{
			return bleClient.getConnectStatus(mBluetoothDeviceAddress);
		}
		else
		{
			return -1;
		}
	}

	public String getmBluetoothDeviceName() {
		return mBluetoothDeviceName;
	}

	public String getmBluetoothDeviceAddress() {
		return mBluetoothDeviceAddress;
	}

	/**
	 * 连接到GATTServer
	 * 
	 * @param address
	 * @return Always true. The connection result is reported asynchronously
	 *         through the given response.
	 */
	public boolean connect(final String address, final String name,
			final BleConnectResponse response, BleConnectStatusListener listener) {
		// The address and name are stored only here; setNotify, writeDataToDevice,
		// getConnectedState, close and the recorder's database rows all use this stored address.
		bleClient.connect(address, response);
		mBleConListener = listener;
		bleClient.registerConnectStatusListener(address,
				mBleConListener);
		mBluetoothDeviceAddress = address;
		mBluetoothDeviceName = name;
		return true;
	}

	/**
	 * Sends every notified value to readData() whatever its service or characteristic UUID. Call
	 * it after connect(), since it uses the stored address.
	 */
	public void setNotify() {
		bleClient.notify(mBluetoothDeviceAddress, new BleNotifyResponse() {
			@Override
			public void onResponse(int status) {
				Log.i(TAG, "notify response " + status);
			}

			@Override
			public void onNotify(UUID service, UUID character, byte[] value) {
				readData(value);
			}
		});
	}

	public void disconnect(String address) {
		bleClient.disconnect(address);
	}

	public void close() {
		close(mBluetoothDeviceAddress);
	}

	public void close(String address) {
		// The recorder stops first: setWait() ends its loop and interrupt() cuts short its
		// one-second sleep.
		if (mRecordBatteryInfoThread != null) {
			mRecordBatteryInfoThread.setWait();
			mRecordBatteryInfoThread.interrupt();
			mRecordBatteryInfoThread = null;
		}
		// The queue and waiting list are cleared under the lock so readData or the run thread
		// cannot act on a head that is being removed; callers still waiting get no callback.
		synchronized (cmdQueue) {
			cmdQueue.clear();
			cmdWaitingList.clear();
			// The run thread ends on interrupt; the next send() starts a new one.
			if (mCommandRunThread != null) {
				mCommandRunThread.interrupt();
				mCommandRunThread = null;
			}
		}
		disconnect(address);
		// This reads mBluetoothDeviceAddress, so it has to run before the address is cleared
		// below.
		unregisterConnectStatusListener();
		mBluetoothDeviceAddress = null;
		mBluetoothDeviceName = null;
		Log.i(TAG, "connect closed");
	}

	public void unregisterConnectStatusListener() {
		bleClient.unregisterConnectStatusListener(mBluetoothDeviceAddress,
				mBleConListener);
	}

	/**
	 * Passes the type to the client's setUUIDS.
	 */
	public void setBlueToothType(int type) {
		bleClient.setUUIDS(type);

	}

	public void search(final SearchResponse response) {
		// With Bluetooth off, the scan starts only once the state listener reports that the
		// adapter is on. The listener then removes itself, so repeated calls do not pile up.
		if (!bleClient.isBluetoothOpened()) {
			bleClient.openBluetooth();
			BluetoothStateListener stateListener = new BluetoothStateListener() {
				@Override
				public void onBluetoothStateChanged(boolean openOrClosed) {
					if (openOrClosed) {
						bleClient.unregisterBluetoothStateListener(this);
						bleClient.search(response);
					}
				}
			};
			bleClient.registerBluetoothStateListener(stateListener);
		} else {
			bleClient.search(response);
		}
	}

	public void stopSearch() {
		bleClient.stopSearch();
	}

	/**
	 * Enables or disables notification on a give characteristic.
	 * 
	 * @param characteristic
	 *            Characteristic to act on.
	 * @param enabled
	 *            If true, enable notification. False otherwise.
	 */
	public void setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
	}

	/**
	 * 写数据
	 * 
	 * @param datas
	 */
	public void writeDataToDevice(final byte[] datas) {
		// The write result is only logged. A lost packet shows up later as the 2000 ms reply
		// timeout in CommandRunThread.
		bleClient.write(mBluetoothDeviceAddress, datas,
				new BleWriteResponse() {
					@Override
					public void onResponse(int code) {
						Log.i(TAG, "write response :" + code);
					}
				});
	}

	public boolean send(BMSCommandEntity entity) {
		return send(entity, null);
	}

	/**
	 * Merges duplicate requests: if a command with the same API string is already queued, the
	 * entity joins that key's list, unless an equal one is already there, and no second copy is
	 * queued. Example: the recorder's base-info entity sent twice before the board answers is
	 * written once and answered once. Both branches return true; callers learn the outcome only
	 * through the entity's callback or broadcast.
	 */
	public boolean send(BMSCommandEntity entity, ICMDResponse response) {
		synchronized (cmdQueue) {
			if (cmdWaitingList.containsKey(entity.getCmdApiStr())) {
				try {
					if (!cmdWaitingList.get(entity.getCmdApiStr()).contains(entity)) {
						cmdWaitingList.get(entity.getCmdApiStr()).add(entity);
					}
				} catch (NullPointerException e) {
				}
				cmdQueue.notifyAll();
				return true;
			} else {
				// The thread is started under the lock, so two concurrent first sends cannot start
				// two run threads.
				if (mCommandRunThread == null) {
					mCommandRunThread = new CommandRunThread();
					mCommandRunThread.start();
				}
				entity.getCmdApi();
				ArrayList<BMSCommandEntity> tmpList = new ArrayList<BMSCommandEntity>();
				tmpList.add(entity);
				cmdWaitingList.put(entity.getCmdApiStr(), tmpList);
				cmdQueue.add(entity);
				cmdQueue.notifyAll();
				return true;
			}
		}

	}

	/**
	 * Retrieves a list of supported GATT services on the connected device. This
	 * should be invoked only after {@code BluetoothGatt#discoverServices()}
	 * completes successfully.
	 * 
	 * @return A {@code List} of supported services.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		if (mBluetoothGatt == null)
			return null;

		return mBluetoothGatt.getServices();
	}

	public BluetoothGatt getBluetoothGatt() {
		return mBluetoothGatt;
	}

	/** 
	* 性能敏感函数，尽量避免调用
	* @param trytime 尝试次数
	*/ 
	private void getRWService(int trytime) {
		rwService = mBluetoothGatt.getService(UUID.fromString(rwServiceUUID));
		int tryIndex = 0;
		while (rwService == null && tryIndex < trytime) {
			rwService = mBluetoothGatt.getService(UUID
					.fromString(rwServiceUUID));
			Log.i(TAG, "try get service:" + tryIndex);
			tryIndex++;
			if (rwService == null) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Joins notification chunks into one reply frame for the queue head. Byte 0 is CMD_START, byte
	 * 3 is the data length, the data starts at byte 4, and the checksum is the third- and
	 * second-to-last bytes. The frame is complete when its length equals dataLength +
	 * BASE_BYTE_LEN.
	 */
	public void readData(byte[] readDatas) {
		// Frames are assembled under the cmdQueue lock, so the timeout path can neither drop the
		// head nor clear readContent while a reply for that head is read.
		synchronized (cmdQueue) {
			BMSCommandEntity entity = cmdQueue.peek();
			// With nothing queued there is no command to match, so the notification is dropped.
			if (entity == null || readDatas == null || readDatas.length == 0) {
				return;
			}
			// A chunk that starts with the start byte while the head is still waiting opens a new
			// frame; startRead() moves the head out of READ_STATE_WAIT so later chunks append.
			if (readDatas[0] == (byte) BMSCommandEntity.CMD_START && entity.readState == BMSCommandEntity.READ_STATE_WAIT) {
				entity.startRead();
				readContent = readDatas;
			} else if (entity.readState == BMSCommandEntity.READ_STATE_WAIT) {
				return;
			} else {
				if (readContent == null) {
					return;
				}
				int readStoreLength = readContent.length;
				// copyOf grows the buffer to the combined length and arraycopy fills the tail with
				// the new chunk.
				readContent = Arrays.copyOf(readContent, readDatas.length
						+ readStoreLength);
				System.arraycopy(readDatas, 0, readContent, readStoreLength,
						readDatas.length);
			}
			// The length byte is at index 3, so nothing can be decided with fewer than 4 bytes.
			if (readContent.length < 4) {
				return;
			}
			// The length is a signed byte, so values above 127 read as negative and fail the
			// dataLength >= 0 test. Such a frame, or one that grows past the expected length,
			// never matches here and ends through the run thread's timeout.
			byte dataLength = readContent[3];
			if (dataLength >= 0 && readContent.length == dataLength + BMSCommandEntity.BASE_BYTE_LEN) {
				Log.i(TAG,
						"send:" + entity.getCmdApiStr() + "   read:"
								+ HexConvert.byte2HexStr(readContent, readContent.length));
				// The checksum covers byte 2 and the data bytes and is compared with the two
				// stored bytes below.
				byte[] validateSum = BMSCommandEntity.checkSum((char) readContent[2], Arrays
						.copyOfRange(readContent, 4, 4 + dataLength), dataLength);
				// The key is removed before delivery, so a send() of the same command from now on
				// queues a new request instead of joining a list that has already been answered.
				ArrayList<BMSCommandEntity> entities = cmdWaitingList.remove(entity.getCmdApiStr());
				if(validateSum[0] == readContent[readContent.length - 3] && validateSum[1] == readContent[readContent.length - 2]){
					// The task gets its own copy because readComplete() resets readContent right
					// after.
					new ResponseAsyncTask(Arrays.copyOfRange(readContent, 0, readContent.length), entities).executeOnExecutor(responseExecutor);
					readComplete();
				}else{
					// A checksum mismatch is delivered like a timeout: null content, which
					// ResponseAsyncTask reports as RESPONSE_TIMEOUT.
					new ResponseAsyncTask(null, entities).executeOnExecutor(responseExecutor);
					readFailed();
				}
				cmdQueue.notifyAll();
			}
		}
	}

	/**
	 * The caller must hold the cmdQueue lock and the queue must not be empty, since remove()
	 * throws NoSuchElementException on an empty queue.
	 */
	public BMSCommandEntity readComplete() {
		readContent = null;
		BMSCommandEntity entity = cmdQueue.remove();
		entity.readComplete();
		readFailTimes = 0;
		return entity;
	}

	/**
	 * Unlike readComplete() this allows an empty queue and returns null, but it still increments
	 * readFailTimes.
	 */
	public BMSCommandEntity readFailed() {
		BMSCommandEntity entity = null;
		readContent = null;
		if (cmdQueue!= null && cmdQueue.size() > 0) {
			entity = cmdQueue.remove();
			entity.readComplete();
			Log.i(TAG, "read failed:" + entity.getCmdApiStr());
		}
		readFailTimes++;
		return entity;
	}

	/**
	 * 队列执行线程
	 */
	private class CommandRunThread extends Thread {

		public void run() {
			while (!isInterrupted()) {
				if (cmdQueue != null && cmdQueue.size() > 0) {
					BMSCommandEntity entity = cmdQueue.peek();
					// The recorder queues the same entity objects every second, so a head can
					// still be in READ_STATE_END from its last round; it is reset to
					// COMMAND_SENDABLE and written again.
					if (entity == null || entity.readState == BMSCommandEntity.READ_STATE_END) {
						if(entity == null){
							continue;
						}
						entity.readState = BMSCommandEntity.COMMAND_SENDABLE;
					}
					// Any other state falls to the timeout branch below, which waits for readData
					// to complete the head.
					if (entity.readState == BMSCommandEntity.COMMAND_SENDABLE) {
						entity.startSend();
						byte[] cmdApi = entity.getCmdApi();
						Log.i("data length:", cmdApi.length + "   "
								+ Math.ceil(cmdApi.length / 20f));
						// 按每包 20 字节分包发送
						int packTimes = (int) Math.ceil(cmdApi.length / 20f);
						for (int packIndex = 0; packIndex < packTimes; packIndex++) {
							int startIndex = packIndex * 20;
							int endIndex = startIndex + 20;
							if (endIndex > cmdApi.length) {
								endIndex = cmdApi.length;
							}
							byte[] pack = Arrays.copyOfRange(
									entity.getCmdApi(), startIndex, endIndex);
							Log.i("send pack:" + packIndex + "/" + packTimes,
									HexConvert.byte2HexStr(pack, pack.length)
											);
							writeDataToDevice(pack);
							// This pauses 20 ms after each packet, the last included, before the
							// next write.
							if (packIndex < packTimes) {
								try {
									Thread.sleep(20);
								} catch (InterruptedException e) {
									// Thread.sleep clears the interrupt flag when it throws, so
									// the flag is set again; otherwise isInterrupted() would stay
									// false and close() could not stop the loop.
									interrupt();
								}
							}
						}
					} else {
						// The head is timed out 2000 ms after lastSendTime.
						if (System.currentTimeMillis() - entity.lastSendTime > 2000) {
							synchronized (cmdQueue) {
								// readData may have completed this head since it was peeked.
								if (cmdQueue.peek() != entity) {
									continue;
								}
								// The waiting callers get a null-content task, readFailed() drops
								// the head, and continue skips the 50 ms sleep so the next command
								// starts at once.
								entity.setResonseStatus(BMSCommandEntity.RESPONSE_TIMEOUT);
								ArrayList<BMSCommandEntity> entities = cmdWaitingList.remove(entity.getCmdApiStr());
								new ResponseAsyncTask(null, entities).executeOnExecutor(responseExecutor);
								Log.i(TAG,
										"cmd:"
												+ entity.getCmdApiStr()
												+ "   read time out  :"
												+ TimeUtil
														.getFormatTime(
																entity.lastSendTime,
																"HH:mm:SS"));
								readFailed();
								continue;
							}
						}
					}
				}
				try {
					// The loop polls the queue head every 50 ms until close() interrupts it.
					Thread.sleep(50);
				} catch (InterruptedException e) {
					interrupt();
				}
			}
		}
	}

	/**
	 * Delivers one finished head to every entity waiting on it, on responseExecutor. Non-null
	 * content is a checked frame; null means a timeout or checksum failure.
	 */
	private class ResponseAsyncTask extends AsyncTask<Void, Void, Void> {
		private byte[] resContents;
		private ArrayList<BMSCommandEntity> mEntities;

		public ResponseAsyncTask(byte[] resContents, ArrayList<BMSCommandEntity> entities){
			this.resContents = resContents;
			this.mEntities = entities;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try{
			// A null list throws NullPointerException, which the outer catch prints, and then no
			// callback runs.
			for (BMSCommandEntity entity : mEntities) {
				ICMDResponse mCMDResponse = entity.getCMDResponse();
				if (resContents != null) {
					try {
						// Byte 1 is masked to unsigned before comparing, so 0xA5 (the signed byte
						// -91) matches 165. A frame with 0xA5 is accepted for any entity;
						// otherwise byte 1 must equal entity.cmd, and a mismatched entity is
						// skipped without any callback.
						byte responseRegAddr = resContents[1];
						if ((responseRegAddr & 0x00ff) == 0xa5
								|| (responseRegAddr & 0x00ff) == entity.cmd) {
							// In read mode, formatParams runs only if getResponseStatus() reports
							// RESPONSE_SUCCESS once the raw bytes are stored; write mode just
							// stores the bytes.
							if (entity.getMode() == BMSCommandEntity.READ_MODE) {
								entity.setResponseSrcDatas(resContents);
								if (entity.getResponseStatus() == BMSCommandEntity.RESPONSE_SUCCESS) {
									entity.formatParams(resContents);
								}
							} else {
								entity.setResponseSrcDatas(resContents);
								Log.i(TAG,
										"send callback write mode :"
												+ entity.getMode());
							}
						} else {
							continue;
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.i(TAG,
								"send callback format exception :"
										+ e.getMessage());
						entity.setResonseStatus(BMSCommandEntity.RESPONSE_DATA_ERROR);
					}

					// An entity with its own ICMDResponse is called directly; otherwise a
					// broadcast on getCmdAction() carries the result.
					if (mCMDResponse == null) {
						sendSuccessBroadCast(entity);
					} else {
						mCMDResponse.response(entity,
								entity.getResponseStatus());
					}
				} else {
					entity.setResonseStatus(BMSCommandEntity.RESPONSE_TIMEOUT);
					entity.setResponseSrcDatas(null);
					if (mCMDResponse == null) {
						sendFaildBroadCast(entity);
					} else {
						mCMDResponse.response(entity, BMSCommandEntity.RESPONSE_TIMEOUT);
					}
				}
			}
			}catch(NullPointerException e){
				e.printStackTrace();
			}
			
			
			return null;
		}

		/**
		 * The raw frame goes in EXTRA_DATA, with the status, cmd and API string under the keys
		 * shown.
		 */
		private void sendSuccessBroadCast(BMSCommandEntity entity) {
			Intent intent = new Intent(entity.getCmdAction());
			intent.putExtra(EXTRA_DATA, entity.getResponseSrcDatas());
			intent.putExtra("RESPONSE_STATUS", entity.getResponseStatus());
			intent.putExtra("CMD", entity.getCmd());
			intent.putExtra("CMD_API", entity.getCmdApiStr());
			sendBroadcast(intent);
		}

		/**
		 * Same extras as on success but without EXTRA_DATA, since there is no frame.
		 */
		private void sendFaildBroadCast(BMSCommandEntity entity) {
			Intent intent = new Intent(entity.getCmdAction());
			intent.putExtra("RESPONSE_STATUS", entity.getResponseStatus());
			intent.putExtra("CMD", entity.getCmd());
			intent.putExtra("CMD_API", entity.getCmdApiStr());
			sendBroadcast(intent);
		}

		@Override
		protected void onPostExecute(Void aVoid) {
		}
	}

	/**
	 * 记录电池信息线程
	 */
	private class RecordBatteryInfoThread extends Thread {

		public BaseInfoStruct baseInfo;
		private BaseInfoStruct preBaseinfoStruct;
		private VoltageStruct preVoltageStruct;
		/**
		 * Both periods count loop ticks of about one second each, as timeCount does.
		 */
		private int staticRecordPeriod = 60;// 静置后记录周期
		private int dynamicRecordPeriod = 60;// 充电或者放电时候记录周期
		private ArrayList<VoltageStruct> mVoltageDatas;
		private ArrayList<BaseInfoStruct> mBaseInfoeDatas;
		/**
		 * Pack state at the last save. 0 means nothing has been saved yet, so the first paired
		 * sample is stored as static data.
		 */
		private int packState = 0;
		private int curPackState = 0;
		private boolean needSaveDatas = false;
		private int saveMode = SAVE_NORMAL;
		/**
		 * Ticks since the last save. A state change sets it near dynamicRecordPeriod so a save
		 * follows within a few ticks.
		 */
		private int timeCount = 0;
		private float timeCurrent = 0;
		private String timeTemplatures = "";
		private int RSOC = 0;
		private boolean isNeedInterrupt = false;

		private VoltageRecordDao mVoltageRecordDao;
		private BatteryBaseRecordDao mBaseRecordDao;
		private InternalResistanceDao mIResistanceDao;
		/**
		 * These two entities are reused every tick; their callbacks are wired in the constructor.
		 */
		private BMSBaseInfoCMDEntity baseInfoCMDEntity = new BMSBaseInfoCMDEntity();
		private BMSBatteryVoltageCMDEntity batteryVoltageCMDEntity = new BMSBatteryVoltageCMDEntity();
		
		/**
		 * 获取电压信息后的回调
		 */
		private ICMDResponse mVoltageCmdResponse = new ICMDResponse() {

			@Override
			public void response(BMSCommandEntity result, int state) {
				batteryVoltageCMDEntity = (BMSBatteryVoltageCMDEntity) result;
				if (baseInfo == null) {
					return;
				}
				if (batteryVoltageCMDEntity.getVoltageList() == null) {
					return;
				}
				VoltageStruct vStruct = new VoltageStruct();
				vStruct.state = curPackState;
				vStruct.time = System.currentTimeMillis();
				vStruct.timeCurrent = timeCurrent;
				float datas[] = new float[batteryVoltageCMDEntity.getVoltageList().size()];
				for (int i = 0; i < batteryVoltageCMDEntity.getVoltageList().size(); i++) {
					datas[i] = batteryVoltageCMDEntity.getVoltageList().get(i).voltage;
				}
				vStruct.voltages = datas;
				vStruct.protectionState = baseInfo.protectionState;
				vStruct.temperatures = baseInfo.temperatures;

				if (preVoltageStruct != null) {
					Log.i("isstatechange", preVoltageStruct.voltages
							+ " state:" + preVoltageStruct.state + "   cur:"
							+ curPackState + "   vstate:" + vStruct.state);
					// A change in protection state or pack state marks both the previous and the
					// new sample, so save methods can pick both sides of the change.
					if (preVoltageStruct.protectionState != vStruct.protectionState
							|| preVoltageStruct.state != vStruct.state) {
						preVoltageStruct.isStateChange = true;
						vStruct.isStateChange = true;
						// Example: with dynamicRecordPeriod 60, timeCount becomes 55; an
						// end-of-charge save (>= 60) follows after 5 more ticks, and a
						// start-of-charge save (> 60) after 6.
						timeCount = dynamicRecordPeriod - 5;
					}
					mVoltageDatas.add(vStruct);
					preVoltageStruct = vStruct;
					// The state machine runs only once a previous sample exists; the first sample
					// is just buffered.
					triggerPackStateChange(curPackState);
				} else {
					preVoltageStruct = vStruct;
					mVoltageDatas.add(vStruct);
				}
			}
		};

		/**
		 * 获取基本信息后的回调
		 */
		private ICMDResponse mBaseCmdResponse = new ICMDResponse() {

			@Override
			public void response(BMSCommandEntity result, int state) {
				baseInfoCMDEntity = (BMSBaseInfoCMDEntity) result;
				if (baseInfoCMDEntity.tempList == null) {
					return;
				}

				curPackState = 0;
				if (baseInfoCMDEntity.current == 0) {
					curPackState |= PACK_STATE_STATIC;
				} else if (baseInfoCMDEntity.current > 0) {
					curPackState |= PACK_STATE_CHARGE;
				} else {
					curPackState |= PACK_STATE_DISCHARGE;
				}

				timeCurrent = baseInfoCMDEntity.current;
				baseInfo = new BaseInfoStruct();
				baseInfo.temperatures = new float[baseInfoCMDEntity.tempList
						.size()];
				int index = 0;
				for (KeyValEntity<String, String> entity : baseInfoCMDEntity.tempList) {
					// If there are fewer slots than entries, the extra entries are not copied.
					if (index >= baseInfo.temperatures.length) {
						break;
					}
					baseInfo.temperatures[index] = Float.parseFloat(entity.val);
					index++;
				}

				curPackState |= getTempState(baseInfo.temperatures);
				baseInfo.remaindCapacity = baseInfoCMDEntity.remaindPower;
				baseInfo.time = System.currentTimeMillis();
				baseInfo.timeCurrent = baseInfoCMDEntity.current;
				baseInfo.totalVoltage = baseInfoCMDEntity.totalVoltage;
				baseInfo.chgMosState = baseInfoCMDEntity.chargeSwithOnOff ? 1
						: 0;
				baseInfo.dsgMosState = baseInfoCMDEntity.outputSwitchOnOff ? 1
						: 0;
				baseInfo.protectionState = baseInfoCMDEntity.protectionStateIndex;
				baseInfo.RSOC = baseInfoCMDEntity.RSOC;
				RSOC = baseInfo.RSOC;
				timeTemplatures = CommonUtil.join(baseInfo.temperatures, ',');

				mBaseInfoeDatas.add(baseInfo);
				// Both buffers keep only the newest dynamicRecordPeriod entries, dropping the
				// oldest first.
				while (mBaseInfoeDatas.size() > dynamicRecordPeriod) {
					mBaseInfoeDatas.remove(0);
				}

				while (mVoltageDatas.size() > dynamicRecordPeriod) {
					mVoltageDatas.remove(0);
				}
			}
		};

		/**
		 * Wires the callbacks into the reused entities and takes the three DAOs from the shared
		 * DAO session.
		 */
		public RecordBatteryInfoThread() {
			baseInfoCMDEntity.setCmdResponse(mBaseCmdResponse);
			batteryVoltageCMDEntity.setCmdResponse(mVoltageCmdResponse);
			mVoltageDatas = new ArrayList<VoltageStruct>();
			mBaseInfoeDatas = new ArrayList<BaseInfoStruct>();
			mVoltageRecordDao = MainDbHelper.getDaoSession()
					.getVoltageRecordDao();
			mBaseRecordDao = MainDbHelper.getDaoSession()
					.getBatteryBaseRecordDao();
			mIResistanceDao = MainDbHelper.getDaoSession()
					.getInternalResistanceDao();
		}

		@Override
		public void run() {
			// Base info is queued before voltages each tick, so in FIFO order the voltage callback
			// normally sees that tick's baseInfo.
			while (!isNeedInterrupt) {
				send(baseInfoCMDEntity);
				send(batteryVoltageCMDEntity);

				timeCount++;
				try {
					// An interrupt only cuts the sleep short; the loop ends on the isNeedInterrupt
					// check, so stopping needs setWait() as well as interrupt().
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			Log.i(TAG, "end record thread");
		}

		public void setWait() {
			isNeedInterrupt = true;
		}

		private static final char TEMP_ALERT = 60;// 温度告警值
		/**
		 * One-bit flags OR-ed into pack states. 0x01–0x10 come from live samples; 0x20 and up are
		 * only written as labels on saved voltage records.
		 */
		private static final int PACK_STATE_STATIC = 0x01;
		private static final int PACK_STATE_DISCHARGE = 0x02;
		private static final int PACK_STATE_CHARGE = 0x04;
		private static final int PACK_STATE_TEMPUNEXCEPTED = 0x08;
		private static final int PACK_STATE_OVERTEMP = 0x10;
		private static final int PACK_STATE_PRE_CHG = 0x20;
		private static final int PACK_STATE_AFTER_CHG = 0x40;
		private static final int PACK_STATE_PRE_DSG = 0x80;
		private static final int PACK_STATE_AFTER_DSG = 0x100;
		private static final int PACK_STATE_BEFORE_CHG_STOP = 0x200;
		private static final int PACK_STATE_STOP_DSG = 0x400;
		private static final int SAVE_NORMAL = 0;
		private static final int SAVE_ALL = 1;
		private static final char TEMP_CHANGE_STEP = 5;

		/**
		 * 根据温度判断温度状态
		 * 
		 * @param temperatures
		 * @return
		 */
		private int getTempState(float[] temperatures) {
			if (preBaseinfoStruct == null
					|| preBaseinfoStruct.temperatures.length != temperatures.length) {
				return 0;
			}
			int preIndex = 0;
			int state = 0;
			for (int i = 0; i < temperatures.length; i++) {
				float temp = temperatures[i];
				if (temp - preBaseinfoStruct.temperatures[preIndex] > TEMP_CHANGE_STEP) {
					state |= PACK_STATE_TEMPUNEXCEPTED;
				}
				if (temp > TEMP_ALERT) {
					state |= PACK_STATE_OVERTEMP;
				}
				preIndex++;
			}
			return state;
		}

		/**
		 * 在充电放电或静置间切换时触发
		 * 
		 * @param packState
		 */
		private void triggerPackStateChange(int packState) {
			Log.i("RecordBatteryInfo", "state:" + this.packState + "   timec:"
					+ timeCount);
			// Every save below reads the buffers, so nothing happens until both hold a sample.
			if (mBaseInfoeDatas.size() == 0 || mVoltageDatas.size() == 0) {
				return;
			}
			if (this.packState == 0
					|| (((this.packState & PACK_STATE_STATIC) == PACK_STATE_STATIC)
							&& ((packState & PACK_STATE_STATIC) == PACK_STATE_STATIC) && timeCount >= staticRecordPeriod)) {
				Log.i("RecordBatteryInfo", "record static");
				this.packState = packState;
				saveStaticData();
				timeCount = 0;
			} else if (PACK_STATE_CHARGE != (this.packState & PACK_STATE_CHARGE)
					&& PACK_STATE_CHARGE == (packState & PACK_STATE_CHARGE)
					&& timeCount > dynamicRecordPeriod) {
				Log.i("RecordBatteryInfo", "record start charge   state:"
						+ PACK_STATE_PRE_CHG);
				timeCount = 0;
				this.packState = packState;
				saveStartChgDatas();
			} else if (PACK_STATE_CHARGE == (this.packState & PACK_STATE_CHARGE)
					&& PACK_STATE_CHARGE != (packState & PACK_STATE_CHARGE)
					&& timeCount >= dynamicRecordPeriod) {
				Log.i("RecordBatteryInfo", "record end charge");
				this.packState = packState;
				timeCount = 0;
				saveAfterChgDatas();
			} else if (PACK_STATE_CHARGE == (this.packState & PACK_STATE_CHARGE)
					&& (PACK_STATE_CHARGE == (packState & PACK_STATE_CHARGE))
					&& timeCount >= dynamicRecordPeriod) {
				Log.i("RecordBatteryInfo", "record charging");
				saveMaxCurrent();
				saveMaxVoltage();
				this.packState = packState;
				timeCount = 0;
			} else if (PACK_STATE_DISCHARGE != (this.packState & PACK_STATE_DISCHARGE)
					&& PACK_STATE_DISCHARGE == (packState & PACK_STATE_DISCHARGE)
					&& timeCount > dynamicRecordPeriod) {
				Log.i("RecordBatteryInfo", "record start dsg");
				timeCount = 0;
				saveStartDSGDatas();
				this.packState = packState;
			} else if (PACK_STATE_DISCHARGE == (this.packState & PACK_STATE_DISCHARGE)
					&& PACK_STATE_DISCHARGE != (packState & PACK_STATE_DISCHARGE)
					&& timeCount >= dynamicRecordPeriod) {
				Log.i("RecordBatteryInfo", "record end dsg");
				this.packState = packState;
				timeCount = 0;
				saveAfterDSGDatas();
			} else if (PACK_STATE_DISCHARGE == (this.packState & PACK_STATE_DISCHARGE)
					&& (PACK_STATE_DISCHARGE == (packState & PACK_STATE_DISCHARGE))
					&& timeCount >= dynamicRecordPeriod) {
				Log.i("RecordBatteryInfo", "record dsging");
				saveMaxCurrent();
				saveMinVoltage();
				this.packState = packState;
				timeCount = 0;
			} else if ((PACK_STATE_TEMPUNEXCEPTED == (packState & PACK_STATE_TEMPUNEXCEPTED))) {
				Log.i("RecordBatteryInfo", "record temp unexcepted");
				saveTempUnexceptedDatas();
			} else if (PACK_STATE_OVERTEMP != (this.packState & PACK_STATE_OVERTEMP)
					&& PACK_STATE_OVERTEMP == (packState & PACK_STATE_OVERTEMP)
					&& timeCount > dynamicRecordPeriod) {
				Log.i("RecordBatteryInfo", "record overtemp");
				timeCount = 0;
				this.packState = packState;
				saveStaticData();
			}
		}

		/**
		 * Stores the newest base-info and voltage samples, makes that base info the baseline for
		 * getTempState, and clears both buffers. The check above keeps them from being empty.
		 */
		private void saveStaticData() {
			preBaseinfoStruct = mBaseInfoeDatas.get(mBaseInfoeDatas.size() - 1);
			insertBaseInfo(mBaseInfoeDatas.get(mBaseInfoeDatas.size() - 1));
			mBaseInfoeDatas.clear();
			insertVoltageData(mVoltageDatas.get(mVoltageDatas.size() - 1));
			mVoltageDatas.clear();
		}

		/**
		 * Follows each sample's highest cell voltage until the first drop and stores the sample
		 * before the drop as BEFORE_CHG_STOP. Example: maxima 4.15, 4.18, 4.12 store sample 1. At
		 * i == 0 the two values are equal, so get(i - 1) is never reached. After that, marked
		 * samples are stored as AFTER_CHG; the drop sample itself is unmarked first.
		 */
		private void saveAfterChgDatas() {
			float preVoltage = 0;
			boolean isStateChange = false;
			for (int i = 0; i < mVoltageDatas.size(); i++) {
				VoltageStruct struct = mVoltageDatas.get(i);
				float curVoltage = getMaxVoltage(struct.voltages);
				if (i == 0) {
					preVoltage = curVoltage;
				}
				if (preVoltage > curVoltage && !isStateChange) {
					VoltageStruct preStruct = mVoltageDatas.get(i - 1);
					struct.isStateChange = false;
					preStruct.isStateChange = true;
					preStruct.state = PACK_STATE_BEFORE_CHG_STOP;
					preStruct.protectionState = struct.protectionState;
					insertVoltageData(preStruct);
					isStateChange = true;
				} else if (!isStateChange) {
					preVoltage = curVoltage;
				}
				if (struct.isStateChange && isStateChange) {
					struct.state = PACK_STATE_AFTER_CHG;
					insertVoltageData(struct);
				}
			}
			mVoltageDatas.clear();
		}

		/**
		 * The first marked sample is stored as PRE_CHG and every later marked sample as CHARGE.
		 */
		private void saveStartChgDatas() {
			boolean isStateChangeTime = false;
			for (int i = 0; i < mVoltageDatas.size(); i++) {
				VoltageStruct struct = mVoltageDatas.get(i);
				if (struct.isStateChange && !isStateChangeTime) {
					struct.state = PACK_STATE_PRE_CHG;
					insertVoltageData(struct);
					isStateChangeTime = true;
				} else if (struct.isStateChange && isStateChangeTime) {
					struct.state = PACK_STATE_CHARGE;
					insertVoltageData(struct);
				}
			}
			mVoltageDatas.clear();
		}

		/**
		 * The first marked sample is stored as STOP_DSG and every later one as AFTER_DSG.
		 */
		private void saveAfterDSGDatas() {
			boolean isStateChange = false;
			for (int i = 0; i < mVoltageDatas.size(); i++) {
				VoltageStruct struct = mVoltageDatas.get(i);
				if (struct.isStateChange && !isStateChange) {
					struct.state = PACK_STATE_STOP_DSG;
					insertVoltageData(struct);
					isStateChange = true;
				} else if (struct.isStateChange && isStateChange) {
					struct.state = PACK_STATE_AFTER_DSG;
					insertVoltageData(struct);
				}
			}
			mVoltageDatas.clear();
		}

		/**
		 * Stores marked samples as PRE_DSG, then DISCHARGE. When both exist and RSOC is strictly
		 * between 45 and 90, it also stores per-cell resistance as (pre voltage − last marked
		 * voltage) / that sample's current. Example: 3.30 V to 3.25 V at −10 A gives −0.005.
		 */
		private void saveStartDSGDatas() {
			boolean isStateChange = false;
			VoltageStruct preStruct = null;
			VoltageStruct curStruct = null;
			for (int i = 0; i < mVoltageDatas.size(); i++) {
				VoltageStruct struct = mVoltageDatas.get(i);
				if (struct.isStateChange && !isStateChange) {
					struct.state = PACK_STATE_PRE_DSG;
					insertVoltageData(struct);
					isStateChange = true;
					preStruct = struct;
				} else if (struct.isStateChange && isStateChange) {
					struct.state = PACK_STATE_DISCHARGE;
					insertVoltageData(struct);
					curStruct = struct;
				}
			}
			if (preStruct != null && curStruct != null) {
				if (RSOC > 45 && RSOC < 90) {
					float[] preVoltages = preStruct.voltages;
					float[] curVoltages = curStruct.voltages;
					float[] resistance = new float[preVoltages.length];
					for (int j = 0; j < preVoltages.length; j++) {
						resistance[j] = (preVoltages[j] - curVoltages[j])
								/ curStruct.timeCurrent;
					}
					float avgR = getAvgVoltage(resistance);
					float resConsistency = calVoltageUniformity(avgR,
							resistance);
					InternalResistance aResistance = new InternalResistance();
					aResistance.setAvgRes(avgR);
					aResistance.setResConsistency(resConsistency);
					aResistance.setCreateTime(System.currentTimeMillis());
					aResistance.setMac(mBluetoothDeviceAddress);
					aResistance.setResistance(CommonUtil.join(resistance, ','));
					mIResistanceDao.insert(aResistance);
				}
			}
			mVoltageDatas.clear();
		}

		private void saveOverTempDatas() {
			for (int i = 0; i < mVoltageDatas.size(); i++) {
				VoltageStruct struct = mVoltageDatas.get(i);
				if (struct.isStateChange) {
					struct.state = PACK_STATE_AFTER_DSG;
					insertVoltageData(struct);
					break;
				}
			}
			mVoltageDatas.clear();
		}

		/**
		 * Stores every marked sample with its state unchanged, then clears the voltage buffer.
		 */
		private void saveTempUnexceptedDatas() {
			for (int i = 0; i < mVoltageDatas.size(); i++) {
				VoltageStruct struct = mVoltageDatas.get(i);
				if (struct.isStateChange) {
					insertVoltageData(struct);
				}
			}
			mVoltageDatas.clear();
		}

		/**
		 * Stores the sample with the highest cell voltage; with <=, a tie goes to the later
		 * sample.
		 */
		private void saveMaxVoltage() {
			float maxVoltage = 0;
			VoltageStruct maxStruct = null;
			for (int i = 0; i < mVoltageDatas.size(); i++) {
				VoltageStruct struct = mVoltageDatas.get(i);
				float curMax = getMaxVoltage(struct.voltages);
				if (maxStruct == null || maxVoltage <= curMax) {
					maxStruct = struct;
					maxVoltage = curMax;
				}
			}
			insertVoltageData(maxStruct);
			mVoltageDatas.clear();
		}

		/**
		 * Stores the sample with the lowest cell voltage, where a tie goes to the later sample; it
		 * clears the buffer only when a sample was found.
		 */
		private void saveMinVoltage() {
			float minVoltage = 0;
			VoltageStruct minStruct = null;
			for (int i = 0; i < mVoltageDatas.size(); i++) {
				VoltageStruct struct = mVoltageDatas.get(i);
				float curMin = getMinVoltage(struct.voltages);
				if (minStruct == null || minVoltage >= curMin) {
					minStruct = struct;
					minVoltage = curMin;
				}
			}
			if (minStruct != null) {
				insertVoltageData(minStruct);
				mVoltageDatas.clear();
			}
		}

		/**
		 * Stores the base-info sample with the largest absolute current, where a tie goes to the
		 * later one, and makes it the temperature baseline.
		 */
		private void saveMaxCurrent() {
			float maxCurrent = 0;
			BaseInfoStruct maxStruct = null;
			for (BaseInfoStruct struct : mBaseInfoeDatas) {
				if (maxStruct == null) {
					maxCurrent = Math.abs(struct.timeCurrent);
					maxStruct = struct;
				} else {
					float curCurrent = Math.abs(struct.timeCurrent);
					if (maxCurrent <= curCurrent) {
						maxStruct = struct;
						maxCurrent = curCurrent;
					}
				}
			}
			if (maxStruct != null) {
				preBaseinfoStruct = maxStruct;
				insertBaseInfo(maxStruct);
				mBaseInfoeDatas.clear();
			}
		}

		/**
		 * An empty array returns 0.
		 */
		private float getMaxVoltage(float[] voltages) {
			float max = 0;
			for (float f : voltages) {
				if (max == 0 || max <= f) {
					max = f;
				}
			}
			return max;
		}

		private float getMinVoltage(float[] voltages) {
			float min = 0;
			for (float f : voltages) {
				if (min == 0 || min >= f) {
					min = f;
				}
			}
			return min;
		}

		/**
		 * 获取平均电压
		 * 
		 * @param voltages
		 * @return
		 */
		private float getAvgVoltage(float[] voltages) {
			float avg = 0;
			for (float f : voltages) {
				avg += f;
			}
			return avg / voltages.length;
		}

		/**
		 * 计算电压一致性
		 * 
		 * @param avgVoltage
		 * @param voltages
		 * @return
		 */
		private float calVoltageUniformity(float avgVoltage, float[] voltages) {
			float sum = 0;
			for (float v : voltages) {
				sum += Math.pow(v - avgVoltage, 2);
			}
			return (float) Math.sqrt(sum);
		}

		/**
		 * Maps one base-info sample to a row tagged with the connected device's address.
		 */
		private void insertBaseInfo(BaseInfoStruct baseInfo) {
			BatteryBaseRecord batteryBaseRecord = new BatteryBaseRecord();
			batteryBaseRecord.setMac(mBluetoothDeviceAddress);
			batteryBaseRecord.setCurrent(baseInfo.timeCurrent);
			batteryBaseRecord.setCreateTime(baseInfo.time);
			batteryBaseRecord.setPackVoltage(baseInfo.totalVoltage);
			batteryBaseRecord.setRemaindCapacity(baseInfo.remaindCapacity);
			batteryBaseRecord.setTemperatures(CommonUtil.join(
					baseInfo.temperatures, ','));
			batteryBaseRecord.setDsgMostState(baseInfo.dsgMosState);
			batteryBaseRecord.setChgMosState(baseInfo.chgMosState);
			batteryBaseRecord.setProtectionState(baseInfo.protectionState);
			batteryBaseRecord.setRSOC(baseInfo.RSOC);
			mBaseRecordDao.insert(batteryBaseRecord);
		}

		private void insertVoltageData(VoltageStruct struct) {
			VoltageRecord voltageRecord = new VoltageRecord();
			voltageRecord.setCreateTime(struct.time);
			// Divides the time by 600,000 ms, so the value counts ten-minute intervals since the
			// epoch; for example 1,200,000 ms gives 2.
			voltageRecord.setCreateMinute((int) (struct.time / (1000 * 60 * 10)));
			voltageRecord.setCurrent(struct.timeCurrent);
			voltageRecord.setMac(mBluetoothDeviceAddress);
			voltageRecord.setPackState(struct.state);
			voltageRecord.setIsStateChange(struct.isStateChange);
			voltageRecord.setProtectionState(struct.protectionState);
			float[] datas = new float[struct.voltages.length];
			for (int i = 0; i < struct.voltages.length; i++) {
				Log.i(TAG, "level:" + i);
				datas[i] = struct.voltages[i];
			}
			String voltagesStr = CommonUtil.join(datas, ',');
			if (voltagesStr == "") {
				return;
			}
			voltageRecord.setTemperatures(CommonUtil.join(
					struct.temperatures, ','));
			// RSOC is the latest value from the base-info callback, not the value when the sample
			// was taken.
			voltageRecord.setRSOC(RSOC);
			float curAvgV = getAvgVoltage(datas);
			voltageRecord.setVolConsistency(calVoltageUniformity(curAvgV,
					datas));
			voltageRecord
					.setVoltages(voltagesStr);
			voltageRecord.setAvgVoltage(curAvgV);
			mVoltageRecordDao.insert(voltageRecord);
		}

		/**
		 * 电池基础发送数据
		 */
		private class BaseInfoStruct {
			private float remaindCapacity;
			private float totalVoltage;
			private int RSOC;
			private float timeCurrent;
			private long time;
			private int protectionState = -1;
			private float[] temperatures;
			private int chgMosState;
			private int dsgMosState;
			public boolean isSaved = false;
		}

		/**
		 * 缓存电池信息
		 */
		private class VoltageStruct {
			public int state;
			public long time;
			public float timeCurrent;
			public float[] voltages;
			public float[] temperatures;
			public int protectionState = -1;
			public boolean isStateChange = false;
			public boolean isSaved = false;
		}
	}

	/**
	 * Only one recorder runs at a time. close() sets it to null, so it can start again after a
	 * reconnect.
	 */
	public void startRecordBatteryInfos() {
		if (mRecordBatteryInfoThread == null) {
			mRecordBatteryInfoThread = new RecordBatteryInfoThread();
			mRecordBatteryInfoThread.start();
			Log.i(TAG, "Start record thread");
		}
	}

	/**
	 * Returns the running service instance to clients that bind inside the same process.
	 */
	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}
}
