/*
 * Decodes the reply to read command 0x03 into pack-level readings: voltage, current, capacities,
 * cycle count, production date, per-cell balance flags, protection flags, switch states, charge
 * percentage and temperatures. formatParams walks the content bytes at fixed offsets and hands
 * pieces to private helpers. Those helpers fill the public fields and two KeyValEntity lists for
 * display. setTempText must be called before formatParams for its label to appear in the
 * temperature entries.
 */
package com.zalretro.bms.entity;

import com.zalretro.bms.R;

import java.util.ArrayList;

/**
 * 获取基本信息及均衡、保护和开关状态指令
 * @see CMD 0x03
 */

public class BMSBaseInfoCMDEntity extends BMSCommandEntity {
    private final static String TAG = "com.zalretro.bms.entity.BMSBaseInfoCMDEntity";
    private static final char cmd = 0x03;
    private static final int rwMode = READ_MODE;  //读写
    private static final byte[] cmdContent = new byte[]{};
    /**
     * Order matters: index i matches bit i of the protection word, with bits 0 to 7 from the low
     * byte and 8 to 13 from the high byte.
     */
    public static int[] protectionTypes = new int[]{ //保护状态
            R.string.cell_over_vol,//保护类型-单体过压保护
            R.string.cell_under_vol,//保护类型-单体欠压保护
            R.string.pack_over_vol,//保护类型-整体过压保护
            R.string.pack_under_vol,//保护类型-整体欠压保护
            R.string.charge_over_temp,//保护类型-充电过温保护
            R.string.charge_low_temp,//保护类型-充电低温保护
            R.string.output_over_temp,//保护类型-放电过温保护
            R.string.output_low_temp,//保护类型-放电低温保护
            R.string.charge_over_current,//保护类型-充电过流保护
            R.string.outpub_over_current,//保护类型-放电过流保护
            R.string.DSG_protection,//保护类型-短路保护
            R.string.IC_error,//保护类型-前端检测IC错误
            R.string.software_lock_mos,//保护类型-软件锁定MOS
            R.string.charge_over_time//保护类型-充电超时保护
    };
    public int protectionStateIndex = -1;
    public int RSOC;
    public byte fetState;
  
    public int serial;

    public String productDate;

    public int cycleTimes;

    public float remaindPower;

    public float nominalPower;

    public float totalVoltage;

    public float current;

    //均衡状态，对应为0代表关闭，1代表开启
    public int balanceState = 0;
    public boolean[] balanceStates;
    // [0]为高字节，[1]为低字节
    public byte[] protectionState = new byte[2];
    public ArrayList<KeyValEntity> protectionStateList;
    public boolean chargeSwithOnOff = false;//充电开关开/关
    public boolean outputSwitchOnOff = false;//放电开关开/关
    public int version;
    public int ntcNum;
    public ArrayList<KeyValEntity> tempList;

    private String[] params = {"totalVoltage","totalCurrent", "remaindPower","nominalPower","cycleTimes",
            "productDate","balanceState","balanceState_h","protectionState","version","RSOC","FETState","batterySerial","NTCNum"};
    public BMSBaseInfoCMDEntity(){
        super(cmd, cmdContent, rwMode);
    }
    private String tempTitle="temp";
    public void setTempText(String text){
        tempTitle=text;
    }
    @Override
    public boolean formatParams(byte[] datas) {
        // Needs at least 23 content bytes for the fixed fields (offsets 0 to 22); shorter content
        // throws ArrayIndexOutOfBoundsException here. Missing temperature bytes are only skipped.
        byte[] data = getContent(datas);
        // Recreated on every parse, so temperatures from earlier replies are dropped.
        tempList = new ArrayList<KeyValEntity>();
        int offset = 0;
        // The high byte is sign-extended, so these read as signed 16-bit values in hundredths.
        totalVoltage  = ((data[offset]<<8) + (data[offset+1]&0xff)) / 100f;
        offset +=2;
        current     = ((data[offset]<<8)  + (data[offset+1]&0xff)) / 100f;
        offset +=2;
        remaindPower= ((data[offset]<<8)  + (data[offset+1]&0xff)) / 100f;
        offset +=2;
        nominalPower= ((data[offset]<<8)  + (data[offset+1]&0xff)) / 100f;
        offset +=2;
        // Adding 655.36 turns the signed reading back into an unsigned one: bytes FF 9C give
        // -1.00, then 654.36, which is 65436 / 100.
        if(nominalPower<0){
            nominalPower = 655.36f+nominalPower;
        }
        if(remaindPower<0){
            remaindPower = 655.36f+remaindPower;
        }
        cycleTimes      = ((data[offset]<<8)  + (data[offset+1]&0xff));
        offset +=2;
        formatProductDate((data[offset]<<8)  + (data[offset+1]&0xff));
        offset +=2;
        byte[] balanceStateBytes = new byte[]{data[offset],data[offset+1],data[offset+2],data[offset + 3]};
        // The OR of the four bytes is nonzero when any cell is balancing.
        balanceState = data[offset]&0xff|data[offset+1]&0xff|data[offset+2]&0xff|data[offset+3]&0xff;
        offset +=4;
        protectionState[0] = data[offset];
        protectionState[1] = data[offset+1];
        formatProtectionState(protectionState);
        offset +=2;
        formatVersion(data[offset]);
        offset+=1;
        RSOC            = data[offset]&0xff;
        offset +=1;
        fetState        = data[offset];
        offset +=1;
        serial          = data[offset]&0xff;
        offset +=1;
        ntcNum          = data[offset]&0xff;
        offset +=1;
        ArrayList<Byte> tempBytes = new ArrayList<Byte>();
        for(int i=0;i<ntcNum;i++){//每个温度值两个字节
            if(data.length-1 >= offset+i*2+1){// 防止数据出现下标越界问题
                tempBytes.add(data[offset+i*2]);
                tempBytes.add(data[offset+i*2+1]);
            }
        }
        formatFetState(fetState);
        // Sized from serial, which is read just above, so it must be allocated before
        // formatBalanceStates fills it.
        this.balanceStates = new boolean[serial];
        formatBalanceStates(balanceStateBytes);
        formatTemp(ntcNum,tempBytes);
        return true;
    }

    private void formatProductDate(int num){
        // Packed date: bits 9 and up are years since 2000, bits 5 to 8 the month and bits 0 to 4
        // the day. 0x2C6F (11375) gives "2022-3-15".
        productDate = (num>>9) + 2000 + "-" +
                (num>>5&0xF) + "-" +
                (num&0x1F);
    }
    private void formatVersion(byte pi){
        version = pi&0xff;
    }
    private void formatFetState(byte state){
        // Bit 0 is the charge switch and bit 1 the discharge switch.
        if((state&0x01) == 0x01){
            chargeSwithOnOff = true;
        }else {
            chargeSwithOnOff = false;
        }
        if((state&0x02) == 0x02){
            outputSwitchOnOff = true;
        }else {
            outputSwitchOnOff = false;
        }
    }
    private void formatProtectionState(byte[] state){
        if(protectionStateList == null){
            protectionStateList = new ArrayList<KeyValEntity>();
        }
        protectionStateList.clear();
        protectionStateIndex = -1;
        for(int i=0;i<protectionTypes.length;i++){
            boolean bit;
            if(i<8){
                bit = (((state[1]&0xff)>>i&0x01) == 0x01);
            }else {
                bit = (((state[0]&0xff)>>(i-8)&0x01) == 0x01);
            }
            // protectionStateIndex ends as the highest set bit, or -1 if none; a low byte of 0x05
            // leaves it at 2.
            if(bit){
                protectionStateIndex = i;
            }
            KeyValEntity keyValue = new KeyValEntity(protectionTypes[i],bit);
            protectionStateList.add(keyValue);
        }
    }

    private void formatBalanceStates(byte[] balanceState){
        for(int i=0;i<balanceStates.length;i++){
            boolean bit;
            byte balance;
            if(i<8){        balance = balanceState[1];} //每个字节对应8串电池，字节顺序为1、0、3、2
            else if(i>=8 && i<16){balance = balanceState[0];}
            else if(i>=16 && i<24){balance = balanceState[3];}
            else {balance = balanceState[2];}
            // The byte is sign-extended, but a shift of at most 7 followed by &0x01 still yields
            // the right bit. Cell 10 (i = 9) reads bit 1 of byte 0.
            bit = ((balance>>>i%8&0x01) == 0x01);
            balanceStates[i] = bit;
        }
    }
    private void formatTemp(int ntcNum,ArrayList<Byte> tempBytes){
        for(int k = 0;k<tempBytes.size();k+=2){
            // Each value is in tenths of a kelvin, and subtracting 2731 gives tenths of a degree
            // Celsius. 0x0BA5 (2981) becomes 25.0.
            int val = (((tempBytes.get(k)&0xff))*256 + (tempBytes.get(k+1)&0xff) - 2731);
            float realVal = val / 10f;
            // Labels are numbered from the running size of tempList.
            KeyValEntity keyValue = new KeyValEntity(tempTitle+"-"+(tempList.size()+1),Float.toString(realVal));
            tempList.add(keyValue);
        }
    }

}
