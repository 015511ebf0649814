/*
 * Shows live machine readings (product name, swath width, hopper kilograms and hectare count)
 * parsed from JSON, and sends door and navigation requests to the hosting activity. Readings
 * arrive two ways: a snapshot in the fragment arguments, shown once the view exists, and
 * broadcasts with action "displayScreen", received only between onStart and onStop. Both paths end
 * in showReadings, which updates only the buttons whose keys are present. Outgoing actions go
 * through dataPasser, which is set in onAttach and cleared in onDetach, so the click and touch
 * handlers rely on the fragment still being attached.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MachineDisplayScreen extends Fragment {

    /**
     * Host activity as the handler type; stays null if the cast in onAttach fails, and is set back
     * to null in onDetach.
     */
    private MyFragmentToActivityHandler dataPasser;
    /**
     * Each broadcast carries its JSON as the "data" string extra, which is passed straight to
     * showReadings.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            String jsonString = intent.getExtras().getString("data");
            showReadings(jsonString);
        }
    };
    /**
     * Matches only the "displayScreen" action; this filter is registered in onStart and removed in
     * onStop.
     */
    private IntentFilter filter = new IntentFilter("displayScreen");
    private boolean doorIsOpen = true;
    private boolean doorActive = false;

    public MachineDisplayScreen() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_machine_display_screen, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Initial snapshot from the arguments; a null or empty string is skipped, leaving the
        // layout's default button texts.
        String jsonString = getArguments().getString("data");
        if(!TextUtils.isEmpty(jsonString)) {
            showReadings(jsonString);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs after onViewCreated, so getView returns the inflated layout that initInputs
        // searches for its buttons.
        getActivity().registerReceiver(broadcastReceiver, filter);
        initInputs();
    }

    @Override
    public void onStop() {
        super.onStop();
        if(broadcastReceiver != null) {
            // unregisterReceiver throws if the receiver is not registered; that case is logged
            // rather than allowed to crash the stop.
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
        try {
            // The cast throws ClassCastException when the host does not implement the handler; it
            // is caught and logged, leaving dataPasser null.
            dataPasser = (MyFragmentToActivityHandler) context;
        } catch (Exception e) {
            Log.d("console", "Error attaching MyFragmentToActivityHandler");
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        dataPasser = null;
        super.onDetach();
    }

    private void showReadings(final String jsonString) {
        // Posts the whole update to the UI thread, since the views may only be changed there,
        // whichever thread called this method.
        getActivity().runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject ecuData = new JSONObject(jsonString);
                    // productPointer indexes both storedProducts and storedWidths, so the name and
                    // the width shown come from the same slot.
                    if(ecuData.has("storedProducts") && ecuData.has("productPointer")) {
                        JSONArray productsJson = ecuData.getJSONArray("storedProducts");
                        int productPointer = ecuData.getInt("productPointer");
                        String product = productsJson.getString(productPointer);
                        Button btnProduct = getView().findViewById(R.id.buttonMachineDisplayProduct);
                        btnProduct.setText(product);
                    }
                    if(ecuData.has("storedWidths") && ecuData.has("productPointer")) {
                        JSONArray widthsJson = ecuData.getJSONArray("storedWidths");
                        int productPointer = ecuData.getInt("productPointer");
                        // Widths are stored in hundredths, e.g. 1250 becomes 12.50.
                        double width = widthsJson.getDouble(productPointer) / 100.00;
                        Button btnSwath = getView().findViewById(R.id.buttonMachineDisplaySwath);
                        // Locale.US keeps a dot as the decimal separator whatever the device
                        // locale is.
                        btnSwath.setText(String.format(Locale.US, "%.2f", width));
                    }
                    // The flag picks the hopper figure: the hopperKg reading when load cells are
                    // on, otherwise the countdown value; when the flag is absent the hopper button
                    // is not touched.
                    if(ecuData.has("loadcellsEnabled")) {
                        if(ecuData.getBoolean("loadcellsEnabled")) {
                            if(ecuData.has("hopperKg")) {
                                int hopperKg = ecuData.getInt("hopperKg");
                                Button btnHopper = getView().findViewById(R.id.buttonMachineDisplayHopperKg);
                                btnHopper.setText(String.format(Locale.US, "%d", hopperKg));
                            }
                        } else {
                            if(ecuData.has("countdownKgX10000")) {
                                // Integer division drops the fraction, e.g. 12345678 becomes 1234
                                // kg; the rounding below then gives 1234 / 10 = 123.4, rounded to
                                // 123, times 10 = 1230, while 1235 gives 123.5, rounded to 124, so
                                // 1240.
                                int countdownKg = ecuData.getInt("countdownKgX10000") / 10000;
                                // round to the nearest 10 kg
                                int roundedKg = Math.round(countdownKg / 10f) * 10;
                                Button btnHopper = getView().findViewById(R.id.buttonMachineDisplayHopperKg);
                                btnHopper.setText(String.format(Locale.US, "%d", roundedKg));
                            }
                        }
                    }
                    if(ecuData.has("haCounterOneX1000000")) {
                        // The stored count is in millionths of a hectare, e.g. 12345678 becomes
                        // 12.345678 and is shown as "12.3".
                        double hectares = ecuData.getDouble("haCounterOneX1000000") / 1000000;
                        Button btnHectares = getView().findViewById(R.id.buttonMachineDisplayHectares);
                        btnHectares.setText(String.format(Locale.US, "%.1f", hectares));
                    }
                } catch(Exception e) {
                    // A bad value, such as a pointer past the end of an array, ends the update at
                    // that point; buttons already updated keep their new text.
                    Log.d("console", "error at showReadings\n" + e);
                }
            }
        });
    }

    private void initInputs() {
        // The product and swath buttons open the same product screen under the same tag.
        Button btnProduct = getView().findViewById(R.id.buttonMachineDisplayProduct);
        btnProduct.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dataPasser.openNewFragment("productScreen", new ProductScreen());
            }
        });
        Button btnSwath = getView().findViewById(R.id.buttonMachineDisplaySwath);
        btnSwath.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dataPasser.openNewFragment("productScreen", new ProductScreen());
            }
        });
        Button btnHopper = getView().findViewById(R.id.buttonMachineDisplayHopperKg);
        btnHopper.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dataPasser.openNewFragment("setupHopperScreen", new SetupHopperScreen());
            }
        });
        Button btnHectares = getView().findViewById(R.id.buttonMachineDisplayHectares);
        btnHectares.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dataPasser.openNewFragment("setupHectaresScreen", new SetupHectaresScreen());
            }
        });
        final Button btnOpenDoor = getView().findViewById(R.id.buttonMachineDisplayOpenDoor);
        btnOpenDoor.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent event) {
                // The door moves only while the button is held. Press sends the move command, and
                // release or a cancelled press sends the stop command.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    btnOpenDoor.setText("Opening");
                    // The command id comes from an integer resource and MyJsonHandler turns it
                    // into the JSON sent through the host.
                    int postID = getContext().getResources().getInteger(R.integer.doorOpen);
                    String jsonString = MyJsonHandler.getJsonString(postID);
                    dataPasser.communicate(jsonString);
                } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    btnOpenDoor.setText("Open Door");
                    int postID = getContext().getResources().getInteger(R.integer.doorStop);
                    String jsonString = MyJsonHandler.getJsonString(postID);
                    dataPasser.communicate(jsonString);
                }
                // Returning false leaves the event unconsumed, so the button's own touch handling,
                // such as its pressed state, still runs.
                return false;
            }
        });
        // Works like the open button but sends the doorClose command; both buttons send the same
        // doorStop command on release or cancel.
        final Button btnCloseDoor = getView().findViewById(R.id.buttonMachineDisplayCloseDoor);
        btnCloseDoor.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    btnCloseDoor.setText("Closing");
                    int postID = getContext().getResources().getInteger(R.integer.doorClose);
                    String jsonString = MyJsonHandler.getJsonString(postID);
                    dataPasser.communicate(jsonString);
                } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    btnCloseDoor.setText("Close Door");
                    int postID = getContext().getResources().getInteger(R.integer.doorStop);
                    String jsonString = MyJsonHandler.getJsonString(postID);
                    dataPasser.communicate(jsonString);
                }
                // Returns false for the same reason as the open button, keeping the standard
                // button feedback while the close command is held.
                return false;
            }
        });
    }
}
