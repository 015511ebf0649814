/*
 * Fragment for hectare counter setup: it shows the controller's hectare count and lets the user
 * zero it or calibrate it by typing the true area. Readings arrive from the "data" argument at
 * view creation and from "setupHectaresScreen" broadcasts between onStart and onStop. showReadings
 * stores the latest count in hectareCounter, which the calibration handler later divides by.
 * Commands reach the host activity via dataPasser as JSON strings built by MyJsonHandler.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

public class SetupHectaresScreen extends Fragment {

    private MyFragmentToActivityHandler dataPasser;
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // call the fragment handler and pass the json string to the fragment to process
            String jsonString = intent.getExtras().getString("data");
            showReadings(jsonString);
        }
    };
    private IntentFilter filter = new IntentFilter("setupHectaresScreen");
    /**
     * Last count received, in hectares. It stays 0 until a reading with haCounterOneX1000000
     * arrives, and while it is 0, calibration sends the default factor.
     */
    private double hectareCounter = 0;

    public SetupHectaresScreen() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_setup_hectares_screen, container, false);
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

                    // update hectares counter
                    if (ecuData.has("haCounterOneX1000000")) {
                        double haCounterOneX1000000 = ecuData.getDouble("haCounterOneX1000000");
                        // The controller sends hectares scaled by one million, so 12345678 becomes
                        // 12.345678 ha.
                        hectareCounter = haCounterOneX1000000 / 1000000.0;  // convert to hectares
                        EditText etHectares = getView().findViewById(R.id.editTextSetupHectares);
                        // A field the user is editing is left alone so incoming readings do not
                        // overwrite their typing.
                        if(!etHectares.hasFocus()) {
                            // Locale.US keeps a dot as the decimal separator, which
                            // Double.parseDouble accepts when the value is read back; 12.345678
                            // shows as 12.3.
                            etHectares.setText(String.format(Locale.US, "%.1f", 
                                                hectareCounter));
                        }
                    }
                } catch (Exception e) {
                    Log.d("console", "error at showReadings\n" + e);
                }
            }
        });
    }

    // initialise input and button controls
    private void initInputs() {

        // hectares reset button
        Button btnZero = getView().findViewById(R.id.buttonSetupHectaresZero);
        btnZero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the zeroHectares command; the field changes only when the controller
                // reports the new count.
                int postID = getContext().getResources().getInteger(R.integer.zeroHectares);
                String jsonString = MyJsonHandler.getJsonString(postID);
                dataPasser.communicate(jsonString);
            }
        });

        // input field for entering calibration hectares
        final MyEditTextAutoClear inputCal = getView().findViewById(R.id.editTextSetupHectares);
        inputCal.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                // Only the Done action triggers calibration; other editor actions fall straight
                // through to the return.
                if (actionId == EditorInfo.IME_ACTION_DONE) {  // is done button pressed?
                    String text = inputCal.getText().toString();
                    // An empty field sends nothing but still drops focus below.
                    if (!TextUtils.isEmpty(text)) {
                        try {
                            double newHectares = Double.parseDouble(text);
                            // Scaled the same way the counter arrives, so 12.5 ha becomes
                            // 12500000. The cast truncates, and entries above 2147.483647 ha clamp
                            // at Integer.MAX_VALUE.
                            int newHectareCounterX1000000 = (int) (newHectares * 1000000);
                            // 1000 stands for a factor of 1.0 and is sent unchanged when either
                            // the entry or the stored counter is 0.
                            int newHectareFactorX1000 = 1000;

                            // calc new hectare factor
                            if ((newHectares != 0) && (hectareCounter != 0)) {
                                // Ratio of the true area to the counted area, times 1000: entering
                                // 12.5 while the counter holds 10.0 gives 1250.
                                newHectareFactorX1000 = (int) ((newHectares / hectareCounter) * 1000);
                            }

                            // send factor x1000 and counter x1000000
                            int postID = getContext().getResources().getInteger(R.integer.calHectaresOne);
                            String jsonString = MyJsonHandler.getJsonStringCalHectares(postID, newHectareFactorX1000, newHectareCounterX1000000);
                            dataPasser.communicate(jsonString);
                        } catch (NumberFormatException e) {
                            // An entry that is no number, such as "." alone, sends nothing.
                            Log.d("console", "error at calHectares\n" + e);
                        }
                    }
                    // Clearing focus lets showReadings resume writing readings into the field.
                    inputCal.clearFocus();
                }
                // Returning false leaves the action to the view's default handling as well.
                return false;
            }
        });
    }
}
