/*
 * Fragment for GPS setup: it shows whether a GPS receiver is installed and lets the user set the
 * GPS distance with a seek bar whose scale is inverted. Readings come from the "data" argument at
 * view creation and from "setupGpsScreen" broadcasts received between onStart and onStop, both
 * handled by showReadings. The updateSeekbar flag is shared between showReadings and the seek bar
 * listener. It stops incoming readings from moving the thumb while the user drags it. Commands go
 * to the host activity through dataPasser as JSON strings built by MyJsonHandler.
 */
package tech.i4m.gspreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;

public class SetupGpsScreen extends Fragment {

    /**
     * Cached in onStart for use by showReadings and by the listener set in initInputs.
     */
    private SeekBar seekbarOverlap;
    /**
     * True when incoming distance readings may move the seek bar; false from the start of a touch
     * until its release.
     */
    private boolean updateSeekbar;
    private MyFragmentToActivityHandler dataPasser;
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // call the fragment handler and pass the json string to the fragment to process
            String jsonString = intent.getExtras().getString("data");
            showReadings(jsonString);
        }
    };
    private IntentFilter filter = new IntentFilter("setupGpsScreen");


    public SetupGpsScreen() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_setup_gps_screen, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // get readings from arguments sent from activity by constructor & bundle
        String jsonString = getArguments().getString("data");
        if(!TextUtils.isEmpty(jsonString)) {
            showReadings(jsonString);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start re-enables updates from readings, whatever value the flag was left at.
        updateSeekbar = true;
        seekbarOverlap = getView().findViewById(R.id.seekBarOverlap);
        getActivity().registerReceiver(broadcastReceiver, filter);
        initInputs();
    }

    @Override
    public void onStop() {
        super.onStop();
        if(broadcastReceiver != null) {
            try {
                getActivity().unregisterReceiver(broadcastReceiver);
            } catch (Exception e) {
                Log.d("console", "Error unregistering broadcast receiver");
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // set the fragment handler
        try {
            dataPasser = (MyFragmentToActivityHandler) context;
        } catch (Exception e){
            Log.d("console", "Error attaching MyFragmentToActivityHandler");
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        dataPasser = null;  // unset the fragment handler
        super.onDetach();
    }

    // show on UI thread
    private void showReadings(final String jsonString) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // convert the json string to jsonObject
                    JSONObject ecuData = new JSONObject(jsonString);

                    // gpsInstalled shows or hides the whole GPS settings container and sets the
                    // status text; if the key is absent, both stay as they were.
                    if(ecuData.has("gpsInstalled")) {
                        if(ecuData.getBoolean("gpsInstalled")) {
                            getView().findViewById(R.id.linearLayoutSetupGpsContainer).setVisibility(View.VISIBLE);
                            ((TextView) getView().findViewById(R.id.textViewSetupGpsInstalled)).setText("i4M GPS Receiver is installed");
                        } else {
                            getView().findViewById(R.id.linearLayoutSetupGpsContainer).setVisibility(View.GONE);
                            ((TextView) getView().findViewById(R.id.textViewSetupGpsInstalled)).setText("i4M GPS Receiver is not installed");
                        }
                    }

                    if (ecuData.has("gpsDistanceMm") && updateSeekbar) {
                        double gpsDistanceMm = ecuData.getDouble("gpsDistanceMm");
                        // The cast applies before the division, so the millimetres are truncated
                        // and then integer-divided: 12500.7 mm becomes 12500 and then 12 m.
                        int gpsDistanceMetre = (int) gpsDistanceMm /1000;

                        // seekbar reads an inverted distance
                        int barMin = seekbarOverlap.getMin();
                        int barMax = seekbarOverlap.getMax();
                        // Progress runs opposite to distance: with a max of 30, 12 m gives
                        // progress 18 and 0 m gives 30.
                        int overlapVal = barMax - gpsDistanceMetre;

                        // A distance outside the bar's range leaves the thumb where it is; for
                        // example, with min 0 and max 30, a distance of 40 m gives -10 and is
                        // skipped.
                        if (overlapVal >= barMin && overlapVal <= barMax) {
                            seekbarOverlap.setProgress(overlapVal);
                        }
                    }
                } catch (Exception e) {
                    Log.d("console", "error at showReadings\n" + e);
                }
            }
        });
    }

    // initialise inputs controls
    private void initInputs() {

        // GPS installed toggle button
        Button btnInstalledToggle = getView().findViewById(R.id.buttonSetupGpsInstalledToggle);
        // Sends only a toggle command; the displayed state changes when the next reading
        // containing gpsInstalled arrives.
        btnInstalledToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int postID = getContext().getResources().getInteger(R.integer.gpsInstalledToggle);
                String jsonString = MyJsonHandler.getJsonString(postID);
                dataPasser.communicate(jsonString);
            }
        });

        // seekbar for setting GPS overlap distance
        seekbarOverlap.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Nothing is sent while dragging; the value goes out once, on release.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Keeps showReadings from repositioning the thumb under the user's finger.
                updateSeekbar = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int overlapVal = seekbarOverlap.getProgress();
                int  maxOverlap = seekbarOverlap.getMax();
                // Inverse of the mapping in showReadings: with max 30 and progress 18, the new
                // distance is 12 m, sent as 12000 mm.
                int newGpsDistanceM = maxOverlap - overlapVal;
                int newGpsDistanceMm = newGpsDistanceM * 1000;

                int postID = getContext().getResources().getInteger(R.integer.setGpsDistance);
                String jsonString = MyJsonHandler.getJsonString(postID, newGpsDistanceMm);
                dataPasser.communicate(jsonString);

                // Readings may move the bar again once the command has been handed off.
                updateSeekbar = true;
            }
        });
    }
}
