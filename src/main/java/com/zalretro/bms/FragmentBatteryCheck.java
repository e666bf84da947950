/*
 * Computes and shows a battery health score for the connected pack. When the view is created, a
 * background task reads this device's recent voltage records and the latest internal-resistance
 * rows through DAOs taken from the shared database session in onCreate. Voltage consistency is
 * averaged in three state-of-charge bands and blended by weight; resistance consistency is
 * averaged over ten rows. Both are normalised per cell. onPostExecute turns the results into 0–100
 * figures. The task reads mActivity, which onAttach sets before onCreateView runs.
 */
package com.zalretro.bms;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalretro.bms.db.BatteryBaseRecordDao;
import com.zalretro.bms.db.InternalResistance;
import com.zalretro.bms.db.InternalResistanceDao;
import com.zalretro.bms.db.MainDbHelper;
import com.zalretro.bms.db.VoltageRecord;
import com.zalretro.bms.db.VoltageRecordDao;
import com.zalretro.bms.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Voltage and resistance results travel from the background task to the views only through the
 * task's own fields. No state is kept across runs.
 */
public class FragmentBatteryCheck extends Fragment {

    private final static String TAG = FragmentBatteryCheck.class.getSimpleName();
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private BatteryBaseRecordDao mBBRecordDao;
    private VoltageRecordDao mVRecordDao;
    private InternalResistanceDao mIResistanceDao;

    private TextView volUniformityTxt;
    private TextView resUniformityTxt;
    private TextView capacityAttenuateTxt;
    private TextView cycleTimeTxt;
    private TextView batteryScoreTxt;
    private MainActivity mActivity;

    private OnFragmentInteractionListener mListener;

    /**
     * Puts both strings in the arguments bundle so that they are still there when the framework
     * recreates the fragment with the no-argument constructor. onCreate reads them back.
     */
    public static FragmentBatteryCheck newInstance(String param1, String param2) {
        FragmentBatteryCheck fragment = new FragmentBatteryCheck();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentBatteryCheck() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the bare constructor instead of
        // newInstance, and then both params stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // The three DAOs are fetched once here and used later from the background thread of
        // CalculateBatterystate.
        mBBRecordDao = MainDbHelper.getDaoSession().getBatteryBaseRecordDao();
        mVRecordDao = MainDbHelper.getDaoSession().getVoltageRecordDao();
        mIResistanceDao = MainDbHelper.getDaoSession().getInternalResistanceDao();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_battery_check, container, false);
        // These views are written only in onPostExecute, on the main thread, after the background
        // work has finished.
        volUniformityTxt = (TextView) view.findViewById(R.id.volUniformity);
        resUniformityTxt = (TextView) view.findViewById(R.id.resUniformity);
        capacityAttenuateTxt = (TextView) view.findViewById(R.id.capacityAttenuate);
        cycleTimeTxt = (TextView) view.findViewById(R.id.cycleTimes);
        batteryScoreTxt = (TextView) view.findViewById(R.id.batteryScore);

        // A new task starts each time the view is inflated, so the figures are recomputed whenever
        // the fragment's view is rebuilt.
        new CalculateBatterystate().execute();
        Log.i(TAG, "start");

        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not MainActivity. The task and
        // onResume both depend on this reference.
        mActivity = (MainActivity) activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.showActionBar();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Callback for interactions in this fragment.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * The three float fields are written in doInBackground and read in onPostExecute. AsyncTask
     * makes writes from the background step visible to the post-execute step. The Integer result
     * is always null and is ignored.
     */
    private class CalculateBatterystate extends AsyncTask<Integer, Integer, Integer> {
        /**
         * The per-cell mean voltage consistency, blended across bands. It is clamped to zero or
         * more before display.
         */
        private float volUniformity;
        /**
         * The per-cell mean resistance consistency over the ten newest rows. An exact 0 makes
         * onPostExecute score on voltage alone.
         */
        private float resUniformity;
        private float capacityAttenuate;

        @Override
        protected Integer doInBackground(Integer... params) {
            // Takes the newest 2000 rows, by descending id, that have Current equal to 0 and
            // IsStateChange equal to 0 for the address the BLE service reports. Fewer rows just
            // give smaller bands.
            List<VoltageRecord> validRecords = mVRecordDao.queryBuilder()
                    .where(VoltageRecordDao.Properties.Current.eq(0),
                            VoltageRecordDao.Properties.IsStateChange.eq(0),
                            VoltageRecordDao.Properties.Mac.eq(mActivity.mBluetoothLeService.getmBluetoothDeviceAddress()))
                    .orderDesc(VoltageRecordDao.Properties.Id)
                    .limit(2000)
                    .list();
            ArrayList<VoltageRecord> recordsRSOCFrom85 = new ArrayList<>();
            ArrayList<VoltageRecord> recordsRSOCFrom45To85 = new ArrayList<>();
            ArrayList<VoltageRecord> recordsRSOCBelow45 = new ArrayList<>();
            VoltageRecord r = null;
            for (int i = 0; i < validRecords.size(); i++) {
                r = validRecords.get(i);
                String[] vols = r.getVoltages().split(",");
                float[] validVols = new float[vols.length];
                int index = 0;
                for (String vol : vols) {
                    validVols[index] = Float.parseFloat(vol);
                    index++;
                }

                // Three bands: 85 and up, 45 to 84, and below 45.
                if (r.getRSOC() >= 85) {
                    // For example, an RSOC of 85 goes here, 84 goes to the middle band and 44 goes
                    // to the lowest band.
                    recordsRSOCFrom85.add(r);
                } else if (r.getRSOC() >= 45 && r.getRSOC() < 85) {
                    recordsRSOCFrom45To85.add(r);
                } else {
                    recordsRSOCBelow45.add(r);
                }
            }

            // Weighted mix of the three bands, 20%, 65% and 15%. An empty band adds 0, so its
            // weight is not moved to the other bands. Example: 0.01, 0.02, 0.03 give 0.002 + 0.013
            // + 0.0045 = 0.0195; onPostExecute scales it by 100 as it does resUniformity.
            volUniformity = getAvgUniformity(recordsRSOCFrom85) * 0.2f
                    + getAvgUniformity(recordsRSOCFrom45To85) * 0.65f
                    + getAvgUniformity(recordsRSOCBelow45) * 0.15f;

            // Scores are computed as 100 minus the scaled value, so a negative value would push
            // them above 100. Clamping here keeps the largest possible score at 100.
            if (volUniformity < 0.0f) {
                volUniformity = 0.0f;
            }

            // Takes the ten newest internal-resistance rows by id. No device filter is applied.
            List<InternalResistance> resistances = mIResistanceDao.queryBuilder()
                    .orderDesc(InternalResistanceDao.Properties.Id)
                    .limit(10)
                    .list();
            resUniformity = 0.0f;
            // With no rows, resUniformity stays 0, which onPostExecute treats as having no
            // resistance data.
            if (resistances.size() > 0) {
                for (InternalResistance res : resistances) {
                    resUniformity += res.getResConsistency();
                }
                // Works as the mean consistency divided by the cell count, which comes from the
                // comma list of the newest row. For example, 0.2 and 0.4 average to 0.3, and with
                // 4 cells that gives 0.075, shown later as 100 − ceil(7.5) = 92.
                resUniformity /= resistances.size();
                resUniformity /= resistances.get(0).getResistance().split(",").length;
            }

            // Same reason as the voltage clamp: a negative value would lift the scores above 100.
            if (resUniformity < 0.0f) {
                resUniformity = 0.0f;
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // Rounding up makes any fraction cost a whole point. For example, 0.0195 × 100 = 1.95,
            // which rounds up to 2 and shows as 98. This figure is not clamped the way the overall
            // score is.
            volUniformityTxt.setText(CommonUtil.formatFloat(100 - (float) Math.ceil(volUniformity * 100), 0));
            // Without resistance data, the score is the voltage figure alone, floored at 0, and
            // resUniformityTxt keeps whatever the layout gave it.
            if (resUniformity == 0.0f) {
                float tmp = 100 - (float) Math.ceil(volUniformity * 100);
                if (tmp < 0.0f) {
                    tmp = 0.0f;
                }
                batteryScoreTxt.setText(CommonUtil.formatFloat(tmp, 0));
            } else {
                resUniformityTxt.setText(CommonUtil.formatFloat(100 - (float) Math.ceil(resUniformity * 100), 0));
                // Resistance weighs 55% and voltage 45%. For example, with voltage 0.0195 and
                // resistance 0.075: 0.008775 + 0.04125 = 0.050025, which is 5.0025 after × 100,
                // rounds up to 6, and scores 94.
                float totalScore = 100 - (float) Math.ceil((volUniformity * 0.45f + resUniformity * 0.55f) * 100);
                // A combined value above 1 would give a negative score, so it is floored at 0.
                if (totalScore < 0.0f) {
                    totalScore = 0.0f;
                }
                batteryScoreTxt.setText(CommonUtil.formatFloat(totalScore, 0));
            }
        }

        private float calCapacityAttenuate() {
            List<VoltageRecord> initRecords = mVRecordDao.queryBuilder()
                    .where(VoltageRecordDao.Properties.Current.eq(0),
                            VoltageRecordDao.Properties.Mac.eq(mActivity.mBluetoothDevice.getAddress()),
                            VoltageRecordDao.Properties.RSOC.between(40, 85))
                    .orderAsc(VoltageRecordDao.Properties.Id)
                    .limit(1000)
                    .list();

            List<VoltageRecord> nowRecords = mVRecordDao.queryBuilder()
                    .where(VoltageRecordDao.Properties.Current.eq(0),
                            VoltageRecordDao.Properties.Mac.eq(mActivity.mBluetoothDevice.getAddress()),
                            VoltageRecordDao.Properties.RSOC.between(40, 85))
                    .orderDesc(VoltageRecordDao.Properties.Id)
                    .limit(1000)
                    .list();

            HashMap<Integer, ArrayList<Float>> initAVolMap = new HashMap<>();
            HashMap<Integer, ArrayList<Float>> nowAVolMap = new HashMap<>();
            for (VoltageRecord r : initRecords) {
                if (initAVolMap.containsKey(r.getRSOC())) {
                    initAVolMap.get(r.getRSOC()).add(r.getAvgVoltage());
                } else {
                    ArrayList<Float> tmpArrays = new ArrayList<>();
                    tmpArrays.add(r.getAvgVoltage());
                    initAVolMap.put(r.getRSOC(), tmpArrays);
                }
            }

            initRecords.clear();

            for (VoltageRecord r : nowRecords) {
                if (nowAVolMap.containsKey(r.getRSOC())) {
                    nowAVolMap.get(r.getRSOC()).add(r.getAvgVoltage());
                } else {
                    ArrayList<Float> tmpArrays = new ArrayList<>();
                    tmpArrays.add(r.getAvgVoltage());
                    nowAVolMap.put(r.getRSOC(), tmpArrays);
                }
            }

            nowRecords.clear();

            HashMap<Integer, Float> initAvgMap = new HashMap<>();
            for (Map.Entry<Integer, ArrayList<Float>> entry : initAVolMap.entrySet()) {
                float total = 0.0f;
                for (float v : entry.getValue()) {
                    total += v;
                }
                float avg = total / entry.getValue().size();
                initAvgMap.put(entry.getKey(), avg);
            }

            initAVolMap.clear();

            HashMap<Integer, Float> nowAvgMap = new HashMap<>();
            for (Map.Entry<Integer, ArrayList<Float>> entry : nowAVolMap.entrySet()) {
                float total = 0.0f;
                for (float v : entry.getValue()) {
                    total += v;
                }
                float avg = total / entry.getValue().size();
                nowAvgMap.put(entry.getKey(), avg);
            }

            nowAVolMap.clear();

            HashMap<Float, ArrayList<Float>> resultAverageVolMap = new HashMap<>();
            for (Map.Entry<Integer, Float> nowEntry : nowAvgMap.entrySet()) {
                int rsoc = nowEntry.getKey();
                float avg = nowEntry.getValue();
                Map.Entry<Integer, Float> closestMatching = null;
                for (Map.Entry<Integer, Float> initEntry : initAvgMap.entrySet()) {
                    Log.i(TAG, "avg vol plus:" + (avg - initEntry.getValue()));
                    if (Math.abs(avg - initEntry.getValue()) > 0.030f) {
                        continue;
                    }
                    if (closestMatching == null ||
                            Math.abs(avg - closestMatching.getValue()) > Math.abs(avg - initEntry.getValue())) {
                        closestMatching = initEntry;
                    }
                }

                if (closestMatching != null) {
                    ArrayList<Float> tmpList = new ArrayList<>();
                    tmpList.add(Float.valueOf(rsoc));
                    tmpList.add(Float.valueOf(closestMatching.getKey()));
                    tmpList.add(closestMatching.getValue());
                    resultAverageVolMap.put(avg, tmpList);
                }
            }

            if (resultAverageVolMap.size() <= 1) {
                return -1f;
            }

            // min starts above any voltage, so both extremes are keys of the map.
            float max = 0.0f;
            float min = Float.MAX_VALUE;
            for (float voltage : resultAverageVolMap.keySet()) {
                if (voltage > max) {
                    max = voltage;
                }
                if (voltage < min) {
                    min = voltage;
                }
            }

            ArrayList<Float> minValList = resultAverageVolMap.get(min);
            ArrayList<Float> maxValList = resultAverageVolMap.get(max);
            float rsocRange = maxValList.get(0) - minValList.get(0);
            Log.i(TAG, "RSOC range:" + rsocRange + "  max:" + maxValList.get(0) + "   min:" + minValList.get(0));
            if (maxValList.get(0) - minValList.get(0) < 30) {
                return -2f;
            }
            return (maxValList.get(0) - minValList.get(0)) / (maxValList.get(1) - minValList.get(1));
        }

        /**
         * Means the records' stored volConsistency values and divides by the cell count taken from
         * the first record's comma-separated voltages. This assumes every record in the band has
         * the same number of cells.
         */
        private float getAvgUniformity(ArrayList<VoltageRecord> records) {
            // An empty band returns 0 and so adds nothing to the weighted sum.
            if (records.size() == 0) {
                return 0.0f;
            }
            float avgUniformity = 0.0f;
            for (VoltageRecord r : records) {
                avgUniformity += r.getVolConsistency();
            }

            // For example, consistencies of 0.08 and 0.12 over a 4-cell string "v1,v2,v3,v4" give
            // 0.1 / 4 = 0.025.
            return (avgUniformity / records.size()) / records.get(0).getVoltages().split(",").length;
        }

        private float getAvgVoltage(float[] voltages) {
            float total = 0.0f;
            for (float v : voltages) {
                total += v;
            }

            return total / voltages.length;
        }

        private float calVoltageUniformity(float avgVoltage, float[] voltages) {
            float uniformity = 0.0f;
            for (float v : voltages) {
                uniformity += Math.pow(v - avgVoltage, 2);
            }

            return (float) Math.sqrt(uniformity);
        }
    }
}
