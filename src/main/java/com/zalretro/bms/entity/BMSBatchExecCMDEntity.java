/*
 * Represents one parameter in a batch of settings, holding a command code, a display name, an
 * optional ParamFormat converter and unit switch, and a unit label. formatParams decodes a reply
 * through the converter into val and showVal. The setContent overloads encode a number or text
 * back into request content. The nested IViewShow wrappers let an EditText or Spinner supply and
 * show that value, and setViewShow must be called before setSettingValue reads from the view.
 */
package com.zalretro.bms.entity;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.zalretro.bms.util.CommonUtil;

public class BMSBatchExecCMDEntity extends BMSCommandEntity {
    private final static String TAG = "com.zalretro.bms.entity.BMSBatchExecCMDEntity";
    public final static String UNIT_V = "V";
    public final static String UNIT_A = "A";
    public final static String UNIT_US = "uS";
    public final static String UNIT_MS = "mS";
    public final static String UNIT_TEMP = "℃";//温度
    public final static String UNIT_TIME = "S";
    public final static String UNIT_MR = "mR";
    public final static String UNIT_AH = "AH";
    public final static String UNIT_P = "%";//百分比
    public final static String UNIT_R = "R";
    public View mView;
    public float val;
    public String showVal ;
    public String tagVal="";
    /**
     * Keeps showVal in step with val as Float text, so 3 becomes "3.0". Callers that want other
     * text overwrite showVal afterwards.
     */
    public void setVal(float val){
        this.val =val;
        showVal = Float.toString(this.val);
    }
    private IViewShow mViewShow;
    public void setViewShow(IViewShow vShow){
        mViewShow = vShow;
    }
    public IViewShow getViewShow(){
        return mViewShow;
    }
    public interface IViewShow{
        public View getView();
        public String getValue();
        public void setValue(String value,String tag);
        public void setValue(String value);
        public void setTag(String tag);
        public boolean isValueAvailable();  //获取view的值是否可用
    }
   //EditText的显示封装
    public static class EditViewShow implements IViewShow{
        float min;
        float max;
        public EditViewShow(EditText view,float min,float max) {
            mView = view;
            this.min = min;
            this.max = max;
            // Equal bounds, including the one-argument constructor's 0 and 0, mean no range, so no
            // watcher is attached.
            if(min != max){
                this.mView.addTextChangedListener(this.textWatcher);
            }
        }
        public EditViewShow(EditText view) {
            this(view,0.0f,0.0f);
        }
        /**
         * Field initializers run before the constructor body, so the watcher exists when the
         * constructor registers it. It reads mView and the bounds at each text change.
         */
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                try{
                    float value = Float.parseFloat(text.toString());
                    // Non-numeric text and values outside min..max both set the same range error
                    // message.
                    if(value < min){
                        mView.setError( "取值范围为：" + min+"~"+max);
                    }else if(value > max){
                        mView.setError( "取值范围为：" + min+"~"+max);
                    }
                }catch (Exception e){
                    mView.setError( "取值范围为：" + min+"~"+max);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after){}

            @Override
            public void afterTextChanged(Editable editable){}
        };
        public EditText mView;
        @Override
        public View getView() {
            return mView;
        }
        @Override
        public String getValue() {
            return mView.getText().toString();
        }
        @Override
        public void setValue(String value,String tag){
            setTag(tag);
            setValue(value);
        }
        @Override
        public void setValue(String value) {
            mView.setText(value);
        }
        @Override
        public void setTag(String tag) {
            mView.setTag(tag);
        }

        @Override
        public boolean isValueAvailable() {
            // Field text that isn't a number is not valid, even when no range is set.
            float val;
            try{
                val = Float.parseFloat(getValue());
            }catch (NumberFormatException e){
                return false;
            }
            if(min == max){
                return true;
            }
            // Bounds are inclusive: with 2.5 to 4.2, "4.2" passes and "4.3" fails.
            return val <= this.max && val >= this.min;
        }
    }
    //Spinner的显示封装
    public static class SpinnerViewwShow implements IViewShow{
        public SpinnerViewwShow(Spinner v) {
            mView = v;
        }
        private Spinner mView;
        @Override
        public View getView() {
            return mView;
        }

        @Override
        public String getValue() {
            return Integer.toString(mView.getSelectedItemPosition());
        }

        /**
         * The value argument is not used. The tag is taken as the item position, an empty tag
         * means position 0, and non-integer text makes parseInt throw.
         */
        public void setValue(String value,String tag) {
              if(tag.equals("")){
                  tag="0";
              }
            Log.i(TAG, "Spinner :" + tag + "   " +mView.getAdapter().getCount());
            mView.setSelection(Integer.parseInt(tag), true);
            mView.setTag(tag);
        }
        @Override
        public void setValue(String value) {
            Log.i(TAG, "Spinner :" + value + "   " +mView.getAdapter().getCount());
            // Text such as "2.0" is parsed as a float and truncated to position 2.
            mView.setSelection((int)Float.parseFloat(value), true);
        }
        @Override
        public void setTag(String tag) {
            mView.setTag(tag);
        }

        @Override
        public boolean isValueAvailable() {
            return true;
        }
    }
    private ParamFormat.FormatCMDParam formatCMDParam;

    public void setFormatCMDParam(ParamFormat.FormatCMDParam formatCMDParam) {
        this.formatCMDParam = formatCMDParam;
    }

    private ParamFormat.UnitSwitch unitSwitch;
    public String CMDName;
    public String valUnit;               //其值注意大小写问题请谨慎输入

    /**
     * Set only by setRelativeEntity; the main constructor resets it to false.
     */
    private boolean isRelativeEntity = false; //是否作为另外参数的相对参数
    private BMSBatchExecCMDEntity relativeEntity = null;
    public void setRelativeEntity(BMSBatchExecCMDEntity entity){
        this.relativeEntity = entity;
        this.isRelativeEntity = true;
    }
    public BMSBatchExecCMDEntity getRelativeEntity(){
        return  relativeEntity;
    }
    public boolean isRelativeEntity(){
        return this.isRelativeEntity;
    }
    public BMSBatchExecCMDEntity(char _cmd, String cmdName,ParamFormat.FormatCMDParam formatCMDParam,ParamFormat.UnitSwitch unitSwitch,String valUnit) {
        super(_cmd, new byte[]{}, READ_MODE);
        this.formatCMDParam = formatCMDParam;
        this.unitSwitch = unitSwitch;
        this.valUnit = valUnit;
        CMDName = cmdName;
        this.isRelativeEntity =false;
    }
    /**
     * Leaves formatCMDParam null, so formatParams returns false until setFormatCMDParam is called.
     */
    public BMSBatchExecCMDEntity(char cmd, byte[] content, char rwMode){
        super(cmd,content,rwMode);
    }
    public byte[] getCmdContent(){
        return cmdContent;
    }
    @Override
    public String getCmdAction() {
        return ACTION_COMMAND_RETURN_BASE + "batchCMD";
    }
    @Override
    public boolean formatParams(byte[] content){

        if(formatCMDParam == null){
            return false;
        }else{
              // getContent from the base class yields the payload passed to the converter. A
              // result that is neither Integer nor String leaves val and showVal unchanged but
              // still returns true.
              Object oVal = formatCMDParam.format(getContent(content));

            if(unitSwitch != null && oVal instanceof Integer){//指定单元转换为标准单元
                setVal(unitSwitch.mill2Normal((Integer)oVal,2));//小数点后两位
                showVal = Float.toString(this.val);
            }else if(oVal instanceof Integer){
                setVal(((Integer)oVal).intValue());
                // Without a unit switch, an integer is shown as whole-number text: 3650 gives
                // "3650" rather than the "3650.0" that setVal wrote.
                showVal =Integer.toString((Integer)oVal);
            }else if(oVal instanceof String){
                this.val = 0;
                showVal = oVal.toString();
            }
            return true;
        }
    }
    public void setSettingValue(){
        // Throws NumberFormatException when the view text is not a number; tagVal keeps the raw
        // text.
        this.val = Float.parseFloat(mViewShow.getValue());
        showVal = mViewShow.getValue();
        this.tagVal =showVal;
    }
    /**
     * 以小数点后几位为参数，格式化返回的内容
     */
    public boolean formatParams(byte[] content,int decimalPointCount){

        if(formatCMDParam == null){
            return false;
        }else{
              Object oVal = formatCMDParam.format(getContent(content));
            if(unitSwitch != null && oVal instanceof Integer){//指定单元转换为标准单元
                setVal(unitSwitch.mill2Normal((Integer)oVal,decimalPointCount));
                showVal =Float.toString(this.val);
            }else if(oVal instanceof Integer){
                setVal((Integer)oVal);
                // Unlike the one-argument form, an integer without a unit switch is shown as Float
                // text, so 3650 gives "3650.0".
                showVal =Float.toString(this.val);
            }else if(oVal instanceof String){
                this.val = 0;
                showVal = oVal.toString();
            }
            return true;
        }
    }

    /**
     * 以毫为单位返回转换后的数值
     */
    public int getMillVal(){
        if(unitSwitch == null){
            // Without a unit switch the value is truncated, so 3.7 gives 3.
            return (int)this.val;
        }else{
            return unitSwitch.normal2Mill(this.val);
        }
    }
    public void setContent(int val){
        if(this.formatCMDParam == null){
            cmdContent = CommonUtil.charToByteArray(val);
        }else{
            cmdContent = this.formatCMDParam.format2ByteArray(val);
        }
        // byte[] is more specific than Object, so this resolves to the inherited
        // setContent(byte[]), which rebuilds the request, and not to setContent(Object).
        setContent(cmdContent);
    }
    public void setContent(Object val){
        // showVal keeps the raw text only when it is not a number; otherwise setVal replaces it
        // with Float text, so "3" becomes "3.0".
        showVal = val.toString();
        try{
            setVal(Float.parseFloat(val.toString().trim()));
        }catch (NumberFormatException e){
            //可能文字类型
        }
        if(unitSwitch != null){//转换为单位
            // The milli value from normal2Mill replaces the argument, so both encodings below use
            // it. When a unit switch is set, non-numeric text throws NumberFormatException here.
            val = unitSwitch.normal2Mill(Float.parseFloat(val.toString().trim()));
        }
        if(this.formatCMDParam == null){
            // Without a converter the number is truncated to int before conversion, so "12.9"
            // encodes 12.
            cmdContent = CommonUtil.charToByteArray((int)Float.parseFloat(val.toString().trim()));
        }else{
            cmdContent = this.formatCMDParam.format2ByteArray(val.toString().trim());
        }

        setContent(cmdContent);
    }

}
