/*
 * Reads and writes the switch, load-check, balance and eight NTC settings shown by sliders,
 * through the activity's Bluetooth LE service, as a chain of command replies. Each command entity
 * reports its result to an ICMDResponse that posts a Message to mHandler under a code taken from
 * the current read or write set, so each follow-up step runs on the handler's thread in reply
 * order. A read sends the factory-mode command, then the function and NTC commands, updates the
 * sliders from them and sends the close command. A write or capacity reset sends the factory-mode
 * command first, then the edited command or a close command with init set, and the close reply
 * shows a toast.
 */
package com.zalretro.bms;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.zalretro.bms.entity.BMSCloseFactoryModeCMDEntity;
import com.zalretro.bms.entity.BMSCommandEntity;
import com.zalretro.bms.entity.BMSFactoryModeCMDEntity;
import com.zalretro.bms.entity.BMSFunctionCMDEntity;
import com.zalretro.bms.entity.BMSNTCCMDEntity;
import com.zalretro.bms.entity.ICMDResponse;
import com.zalretro.bms.view.SlideButton;
import com.zalretro.bms.view.SlideButton.OnMClickListener;

public class FragmentFuncSetting extends Fragment implements View.OnClickListener {
	
	private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
	private BMSFactoryModeCMDEntity mFactoryCMD;
	private BMSCloseFactoryModeCMDEntity mCloseFactoryCMD;
	private BMSFunctionCMDEntity mFuncCMD;
	private BMSNTCCMDEntity mNTCCMD;
	
	private View mFragview;
	private MainActivity mActivity;
	
	private Button mResetCapacityBtn;
	
	private Handler mHandler;
	/**
	 * Failed factory-command replies counted in the current read or write; cases 601 and 611
	 * resend the factory command on each failure until this reaches 3.
	 */
	private int factoryFailNum = 0;
	/**
	 * Codes the four response callbacks post. They start as the read set (601-604) and are swapped
	 * by setReadMsg and setWriteMsg; callbacks read these fields when a reply arrives, so the set
	 * in force then decides which handler case runs.
	 */
	private int factoryMsg = 601;
	private int cmdFuncMsg = 602;
	private int cmdNtcMsg = 603;
	private int closeMsg = 604;
	
	/**
	 * Code posted after a successful factory reply in write mode: 612 for a function write, 613
	 * for an NTC write, 615 for capacity reset. It is assigned after setWriteMsg because it copies
	 * cmdFuncMsg or cmdNtcMsg, which hold 612 and 613 only once the write set is in force.
	 */
	private int settingMsg;
	
	private SlideButton mSwitchBtn;
	private SlideButton mLoadBtn;
	private SlideButton mBalanceBtn;
	private SlideButton mChargeBalanceBtn;
	
	private SlideButton mNtc1;
	private SlideButton mNtc2;
	private SlideButton mNtc3;
	private SlideButton mNtc4;
	private SlideButton mNtc5;
	private SlideButton mNtc6;
	private SlideButton mNtc7;
	private SlideButton mNtc8;
	
	/**
	 * Passes the result as arg1 under the current factoryMsg so the reply is handled on mHandler's
	 * thread; the other three callbacks follow the same pattern with their own code.
	 */
	private ICMDResponse factoryResponse = new ICMDResponse() {
		
		@Override
		public void response(BMSCommandEntity entity, int result) {
			Message msg = new Message();
			msg.what = factoryMsg;
			msg.arg1 = result;
			mHandler.sendMessage(msg);
		}
	};
	
	private ICMDResponse closeFactoryResponse = new ICMDResponse() {
		
		@Override
		public void response(BMSCommandEntity entity, int result) {
			Message msg = new Message();
			msg.what = closeMsg;
			msg.arg1 = result;
			mHandler.sendMessage(msg);
		}
	};
	
	private ICMDResponse functionResponse = new ICMDResponse() {
		
		@Override
		public void response(BMSCommandEntity entity, int result) {
			Message msg = new Message();
			msg.what = cmdFuncMsg;
			msg.arg1 = result;
			mHandler.sendMessage(msg);
		}
	};
	
	private ICMDResponse ntcResponse = new ICMDResponse() {
		
		@Override
		public void response(BMSCommandEntity entity, int result) {
			Message msg = new Message();
			msg.what = cmdNtcMsg;
			msg.arg1 = result;
			mHandler.sendMessage(msg);
		}
	};
	
	private OnFragmentInteractionListener mListener;

	public FragmentFuncSetting() {
        // Required empty public constructor
    }
	
    /**
     * No arguments are set, so getArguments() is null in onCreate and mParam1 and mParam2 stay
     * null.
     */
    public static FragmentFuncSetting newInstance() {
    	FragmentFuncSetting fragment = new FragmentFuncSetting();
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        
        // The four commands are created once and reused for every read and write, so a value set
        // by a slider is kept in its entity between sends.
        mFactoryCMD = new BMSFactoryModeCMDEntity();
        mCloseFactoryCMD = new BMSCloseFactoryModeCMDEntity();
        mFuncCMD = new BMSFunctionCMDEntity();
        mNTCCMD = new BMSNTCCMDEntity();
        
        mFactoryCMD.setCmdResponse(factoryResponse);
        mCloseFactoryCMD.setCmdResponse(closeFactoryResponse);
        mFuncCMD.setCmdResponse(functionResponse);
        mNTCCMD.setCmdResponse(ntcResponse);
        // The Handler takes no Looper argument, so it runs on the looper of the thread calling
        // onCreate; it must exist before the first send in onCreateView, since every callback
        // posts to it.
        initHandler();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	mFragview = inflater.inflate(R.layout.fragment_func_setting, container, false);
    	
    	mResetCapacityBtn = (Button)mFragview.findViewById(R.id.resetCapacity);
		mSwitchBtn = (SlideButton)mFragview.findViewById(R.id.switchFunc);
		mLoadBtn = (SlideButton)mFragview.findViewById(R.id.loadCheck);
		mBalanceBtn = (SlideButton)mFragview.findViewById(R.id.balanceEnable);
		mChargeBalanceBtn = (SlideButton)mFragview.findViewById(R.id.chargeBalance);
		
		mNtc1 = (SlideButton)mFragview.findViewById(R.id.ntc1);
		mNtc2 = (SlideButton)mFragview.findViewById(R.id.ntc2);
		mNtc3 = (SlideButton)mFragview.findViewById(R.id.ntc3);
		mNtc4 = (SlideButton)mFragview.findViewById(R.id.ntc4);
		mNtc5 = (SlideButton)mFragview.findViewById(R.id.ntc5);
		mNtc6 = (SlideButton)mFragview.findViewById(R.id.ntc6);
		mNtc7 = (SlideButton)mFragview.findViewById(R.id.ntc7);
		mNtc8 = (SlideButton)mFragview.findViewById(R.id.ntc8);
    	
    	mResetCapacityBtn.setOnClickListener(this);
    	// Each slider only stores its value (right as 1, left as 0) in mFuncCMD or mNTCCMD and
    	// sends the factory command; the edited command itself goes out from case 612 or 613 after
    	// a successful factory reply.
    	mSwitchBtn.setOnMbClickListener(new OnMClickListener() {
			
			@Override
			public void onClick(boolean isRight) {
				setWriteMsg();
				settingMsg = cmdFuncMsg;
				mFuncCMD.setSwitchEnable(isRight ? 1 : 0);
				mActivity.mBluetoothLeService.send(mFactoryCMD);
			}
		});
    	mLoadBtn.setOnMbClickListener(new OnMClickListener() {
			
			@Override
			public void onClick(boolean isRight) {
				setWriteMsg();
				settingMsg = cmdFuncMsg;
				mFuncCMD.setLoadCheckEnable(mLoadBtn.isRight ? 1 : 0);
				mActivity.mBluetoothLeService.send(mFactoryCMD);
			}
		});
    	mBalanceBtn.setOnMbClickListener(new OnMClickListener() {
			
			@Override
			public void onClick(boolean isRight) {
				setWriteMsg();
				settingMsg = cmdFuncMsg;
				mFuncCMD.setBalanceEnable(mBalanceBtn.isRight ? 1 : 0);
				mActivity.mBluetoothLeService.send(mFactoryCMD);
			}
		});
    	mChargeBalanceBtn.setOnMbClickListener(new OnMClickListener() {
			
			@Override
			public void onClick(boolean isRight) {
				setWriteMsg();
				settingMsg = cmdFuncMsg;
				mFuncCMD.setBalanceMode(mChargeBalanceBtn.isRight ? 1 : 0);
				mActivity.mBluetoothLeService.send(mFactoryCMD);
			}
		});
    	
    	mNtc1.setOnMbClickListener(new OnMClickListener() {
			
			@Override
			public void onClick(boolean isRight) {
				setWriteMsg();
				settingMsg = cmdNtcMsg;
				mNTCCMD.setNtc1(mNtc1.isRight ? 1 : 0);
				mActivity.mBluetoothLeService.send(mFactoryCMD);
			}
		});
    	mNtc2.setOnMbClickListener(new OnMClickListener() {
			
			@Override
			public void onClick(boolean isRight) {
				setWriteMsg();
				settingMsg = cmdNtcMsg;
				mNTCCMD.setNtc2(mNtc2.isRight ? 1 : 0);
				mActivity.mBluetoothLeService.send(mFactoryCMD);
			}
		});
    	mNtc3.setOnMbClickListener(new OnMClickListener() {
			
			@Override
			public void onClick(boolean isRight) {
				setWriteMsg();
				settingMsg = cmdNtcMsg;
				mNTCCMD.setNtc3(mNtc3.isRight ? 1 : 0);
				mActivity.mBluetoothLeService.send(mFactoryCMD);
			}
		});
    	mNtc4.setOnMbClickListener(new OnMClickListener() {
			
			@Override
			public void onClick(boolean isRight) {
				setWriteMsg();
				settingMsg = cmdNtcMsg;
				mNTCCMD.setNtc4(mNtc4.isRight ? 1 : 0);
				mActivity.mBluetoothLeService.send(mFactoryCMD);
			}
		});
    	mNtc5.setOnMbClickListener(new OnMClickListener() {
			
			@Override
			public void onClick(boolean isRight) {
				setWriteMsg();
				settingMsg = cmdNtcMsg;
				mNTCCMD.setNtc5(mNtc5.isRight ? 1 : 0);
				mActivity.mBluetoothLeService.send(mFactoryCMD);
			}
		});
    	mNtc6.setOnMbClickListener(new OnMClickListener() {
			
			@Override
			public void onClick(boolean isRight) {
				setWriteMsg();
				settingMsg = cmdNtcMsg;
				mNTCCMD.setNtc6(mNtc6.isRight ? 1 : 0);
				mActivity.mBluetoothLeService.send(mFactoryCMD);
			}
		});
    	mNtc7.setOnMbClickListener(new OnMClickListener() {
			
			@Override
			public void onClick(boolean isRight) {
				setWriteMsg();
				settingMsg = cmdNtcMsg;
				mNTCCMD.setNtc7(mNtc7.isRight ? 1 : 0);
				mActivity.mBluetoothLeService.send(mFactoryCMD);
			}
		});
    	mNtc8.setOnMbClickListener(new OnMClickListener() {
			
			@Override
			public void onClick(boolean isRight) {
				setWriteMsg();
				settingMsg = cmdNtcMsg;
				mNTCCMD.setNtc8(mNtc8.isRight ? 1 : 0);
				mActivity.mBluetoothLeService.send(mFactoryCMD);
			}
		});
    	
    	// A read starts as soon as the view exists; with the read codes set, the factory reply
    	// leads through 601, 602 and 603 to the close command.
    	setReadMsg();
    	mActivity.mBluetoothLeService.send(mFactoryCMD);
    	return mFragview;
    }
    
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreate and onCreateView, so mActivity is set before any send; the
        // cast throws ClassCastException if the host is not a MainActivity.
        mActivity = (MainActivity)getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
    
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
    
    @Override
    public void onClick(View view) {
    	switch(view.getId()) {
		case R.id.resetCapacity:
			// Capacity reset uses the write codes, but settingMsg 615 makes the step after the
			// factory reply send the close command with init set instead of a settings command.
			setWriteMsg();
			settingMsg = 615;
    		mActivity.mBluetoothLeService.send(mFactoryCMD);
			break;
		}
    }
    
    private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 601:
					// Once three failures have been counted, further factory replies are dropped.
					// The count is cleared in the success branch below and when the next read or
					// write starts.
					if (factoryFailNum == 3) {
						break;
					}
					// Any nonzero result counts as a failure and resends. Example: three failed
					// replies raise the count to 1, 2 and 3 with a resend each, so the fourth
					// reply is dropped even on success and the chain stops.
					if (msg.arg1 != 0) {
						factoryFailNum++;
						mActivity.mBluetoothLeService.send(mFactoryCMD);
						break;
					}
					factoryFailNum = 0;
					mActivity.mBluetoothLeService.send(mFuncCMD);
					break;
				// On success this posts settingMsg with arg1 1001, which marks the message as
				// coming from here rather than from a command reply posted under the same code.
				case 611:
					if (factoryFailNum == 3) {
						break;
					}
					if (msg.arg1 != 0) {
						mActivity.mBluetoothLeService.send(mFactoryCMD);
						factoryFailNum++;
						break;
					}
					factoryFailNum = 0;
					Message nmsg = new Message();
					nmsg.what = settingMsg;
					nmsg.arg1 = 1001;
					mHandler.sendMessage(nmsg);
					break;
					
				// setUnInit leaves the close command in the same state that 603, 612 and 613 set
				// before sending it; result 0 shows the success toast and any other value the
				// failure toast.
				case 614:
					mCloseFactoryCMD.setUnInit();
					if (msg.arg1 == 0) {
						Toast.makeText(mActivity, R.string.handle_succ, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mActivity, R.string.handle_fail, Toast.LENGTH_SHORT).show();
					}
					break;
					
				case 615:
					mCloseFactoryCMD.setInit();
					mActivity.mBluetoothLeService.send(mCloseFactoryCMD);
					break;
				case 602:
					// A device value of 1 puts a slider on the left and any other value on the
					// right; the NTC read then follows, and its reply comes back as 603.
					mSwitchBtn.setRight(mFuncCMD.getSwitchEnable()==1 ? false : true);
					mLoadBtn.setRight(mFuncCMD.getLoadCheckEnable()==1 ? false : true);
					mBalanceBtn.setRight(mFuncCMD.getBalanceEnable()==1 ? false : true);
					mChargeBalanceBtn.setRight(mFuncCMD.getBalanceMode()==1 ? false : true);

					mActivity.mBluetoothLeService.send(mNTCCMD);
					break;
					
				case 603:
					mNtc1.setRight(mNTCCMD.getNtc1()==1 ? false : true);
					mNtc2.setRight(mNTCCMD.getNtc2()==1 ? false : true);
					mNtc3.setRight(mNTCCMD.getNtc3()==1 ? false : true);
					mNtc4.setRight(mNTCCMD.getNtc4()==1 ? false : true);
					mNtc5.setRight(mNTCCMD.getNtc5()==1 ? false : true);
					mNtc6.setRight(mNTCCMD.getNtc6()==1 ? false : true);
					mNtc7.setRight(mNTCCMD.getNtc7()==1 ? false : true);
					mNtc8.setRight(mNTCCMD.getNtc8()==1 ? false : true);

					// Last step of a read; the close reply is posted under 604, which this switch
					// has no case for, so the read chain ends there.
					mCloseFactoryCMD.setUnInit();
					mActivity.mBluetoothLeService.send(mCloseFactoryCMD);
					break;
					
				case 612:
					// Only the 1001 posted by case 611 triggers the write, since the function
					// command's own reply also arrives as 612 with its result in arg1. The close
					// command is sent right after, without waiting for that reply.
					if (msg.arg1 == 1001) {
						mFuncCMD.setWriteMode();
						mActivity.mBluetoothLeService.send(mFuncCMD);
						mCloseFactoryCMD.setUnInit();
						mActivity.mBluetoothLeService.send(mCloseFactoryCMD);
					}
					break;
					
				case 613:
					// Same as 612, for the NTC command.
					if (msg.arg1 == 1001) {
						mNTCCMD.setWriteMode();
						mActivity.mBluetoothLeService.send(mNTCCMD);
						mCloseFactoryCMD.setUnInit();
						mActivity.mBluetoothLeService.send(mCloseFactoryCMD);
					}
					break;
				}
			}
		};
	}
    
    /**
     * setReadMsg and setWriteMsg start each read or write, so each also clears the factory
     * failure count left by an earlier one.
     */
    private void setReadMsg() {
    	factoryFailNum = 0;
    	factoryMsg = 601;
		cmdFuncMsg = 602;
		cmdNtcMsg = 603;
		closeMsg = 604;
    }
    
    private void setWriteMsg() {
    	factoryFailNum = 0;
    	// Write set: routes replies to cases 611-614 instead of the read cases 601-604.
    	factoryMsg = 611;
		cmdFuncMsg = 612;
		cmdNtcMsg = 613;
		closeMsg = 614;
    }
}
