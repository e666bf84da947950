/*
 * Lists temperature probe readings, each row with a field and a button to calibrate that probe
 * over Bluetooth LE. A click builds the calibration command and sends the factory mode command
 * first. factoryResponse then sends the stored calibration command, and adjustTempResponse sends
 * the close factory mode command and reports the outcome. The calibration command lives in a field
 * shared by all rows, so each click replaces it and the chain sends whichever command was built
 * last. The context must be a MainActivity, whose Bluetooth service carries every command.
 */
package com.zalretro.bms.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalretro.bms.MainActivity;
import com.zalretro.bms.R;
import com.zalretro.bms.entity.BMSBatchExecCMDEntity;
import com.zalretro.bms.entity.BMSCloseFactoryModeCMDEntity;
import com.zalretro.bms.entity.BMSCommandEntity;
import com.zalretro.bms.entity.BMSFactoryModeCMDEntity;
import com.zalretro.bms.entity.CommandDefineEntity;
import com.zalretro.bms.entity.ICMDResponse;
import com.zalretro.bms.entity.KeyValEntity;
import com.zalretro.bms.entity.ParamFormat;

import java.util.ArrayList;

public class TempListAdapter extends BaseAdapter {

    private ArrayList<KeyValEntity> dataList;
    private MainActivity mContext;
    private BMSFactoryModeCMDEntity factoryModeCMDEntity;
    private BMSCloseFactoryModeCMDEntity closeFactoryModeCMDEntity;
    /**
     * Set on each calibrate click and read later by factoryResponse, so it is null until the first
     * click.
     */
    private BMSBatchExecCMDEntity adjustCmdEntity;
    /**
     * These two formatters are created once and shared by every calibration command this adapter
     * builds.
     */
    private ParamFormat.TwoByte2Int twoByte2Int;
    private ParamFormat.Temp2NormalUnitSwitch tempUnit;
    /**
     * The calibration command is sent only after factory mode is entered successfully; on failure
     * nothing more is sent. Replies arrive on a background thread, so toasts go to the UI thread.
     */
    private ICMDResponse factoryResponse = new ICMDResponse() {
        @Override
        public void response(BMSCommandEntity unused, int result) {

            if(result==0) {
                mContext.mBluetoothLeService.send(adjustCmdEntity);
            }else {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, mContext.getString(R.string.adjust_fail_tip)+" factory fail ", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    };

    /**
     * Replies to closing factory mode are ignored.
     */
    private ICMDResponse closeFactoryResponse = new ICMDResponse() {
        @Override
        public void response(BMSCommandEntity cmdEntity, int result) {

        }
    };

    private ICMDResponse adjustTempResponse = new ICMDResponse() {
        @Override
        public void response(BMSCommandEntity unused, final int result) {

            // Factory mode is closed whatever the calibration result, before the outcome toast is
            // shown.
            mContext.mBluetoothLeService.send(closeFactoryModeCMDEntity);
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(result!=0){
                        Toast.makeText(mContext, mContext.getString(R.string.adjust_fail_tip), Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(mContext, mContext.getString(R.string.adjust_success_tip), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    };

    public TempListAdapter(Context context, ArrayList<KeyValEntity> dataList) {
        // The cast throws ClassCastException unless the context is a MainActivity.
        this.mContext = (MainActivity) context;
        this.dataList = dataList;
        this.factoryModeCMDEntity = new BMSFactoryModeCMDEntity();
        this.closeFactoryModeCMDEntity = new BMSCloseFactoryModeCMDEntity();
        this.factoryModeCMDEntity.setCmdResponse(this.factoryResponse);
        this.closeFactoryModeCMDEntity.setCmdResponse(this.closeFactoryResponse);
        this.twoByte2Int = new ParamFormat.TwoByte2Int();
        this.tempUnit = new ParamFormat.Temp2NormalUnitSwitch();
    }

    public void setDatas(ArrayList<KeyValEntity> dataList) {
        this.dataList = dataList;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int tempNum, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.temp_listitem, null);
        }
        final KeyValEntity data = dataList.get(tempNum);
        TextView tempName = (TextView) convertView.findViewById(R.id.tempName);
        TextView itemTemp = (TextView) convertView.findViewById(R.id.itemTemp);
        final EditText adjustTemp = (EditText) convertView.findViewById(R.id.tempCalibrate);
        // Rows are labelled by zero-based position, so the first probe reads as temp-0.
        tempName.setText(mContext.getString(R.string.temp)+ "-"+tempNum);
        // The value is shown through toString, so any non-null value type works here.
        itemTemp.setText(data.val.toString());

        Button btn = (Button) convertView.findViewById(R.id.calibrateBtn);
        // A new listener is attached on every bind. It captures this row's position and input
        // field and replaces the listener from the row this view showed before.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Toast.makeText(mContext, "temp:"+data.val, Toast.LENGTH_SHORT).show();
                // Input that is empty or only whitespace stops the click with a prompt, and
                // nothing is sent.
                if (adjustTemp.getText().toString().trim().equals("")) {
                    Toast.makeText(mContext, mContext.getString(R.string.pls_input_temp), Toast.LENGTH_SHORT).show();
                    return;
                }
                // 温度校准命令从0xD0起，按探头序号递增
                adjustCmdEntity = new BMSBatchExecCMDEntity((char) (tempNum + CommandDefineEntity.tempAdjust), "", twoByte2Int, tempUnit, "");
                adjustCmdEntity.setCmdResponse(adjustTempResponse);
                adjustCmdEntity.setContent(adjustTemp.getText().toString());
                adjustCmdEntity.setWriteMode();
                // Only the factory mode command is sent here; calibration follows from its
                // response.
                mContext.mBluetoothLeService.send(factoryModeCMDEntity);
            }
        });

        return convertView;
    }
}
