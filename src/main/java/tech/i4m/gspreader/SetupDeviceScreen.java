/*
 * Fragment for device maintenance: it shows the controller's current network name and sends reset,
 * factory and network-name commands. Readings arrive two ways: once from the "data" argument when
 * the view is created, and afterwards from broadcasts with action "setupDeviceScreen" received
 * between onStart and onStop. Both routes go through showReadings. Each button handler passes a
 * resource post ID to MyJsonHandler and hands the resulting string to the host activity via
 * dataPasser.communicate. It then shows a dialog that closes by itself.
 */
package tech.i4m.gspreader;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SetupDeviceScreen extends Fragment {

    /**
     * Only showDialogAutoClose consults this flag; while it is false, dialog errors are swallowed
     * without a log line.
     */
    private static boolean logging = false;  // log to LogCat for debugging
    /**
     * Host activity cast to the callback interface in onAttach; every command string leaves the
     * fragment through it.
     */
    private MyFragmentToActivityHandler dataPasser;
    Toast toast;
    /**
     * Registered in onStart and unregistered in onStop, so broadcasts update the screen only while
     * the fragment is started. The intent must carry the JSON in a String extra named "data".
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // call the fragment handler and pass the json string to the fragment to process
            String jsonString = intent.getExtras().getString("data");
            showReadings(jsonString);
        }
    };
    /**
     * Action name the host must broadcast for this screen's readings; the filter matches on the
     * action alone.
     */
    private IntentFilter filter = new IntentFilter("setupDeviceScreen");
    /**
     * Choices offered in the spinner; the selected label is sent as it stands as the new network
     * name.
     */
    private String[] networkNames = new String[]{"MACHINE WIFI 1", "MACHINE WIFI 2", "MACHINE WIFI 3",
            "MACHINE WIFI 4", "MACHINE WIFI 5", "RECOVERY MODE"};
    /**
     * Counts taps on the hidden button and is never reset. Taps one to four do nothing, and tap
     * five and every later tap show both developer layouts.
     */
    int secretCounter = 0;

    public SetupDeviceScreen() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_setup_device_screen, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Shows the readings handed over in the arguments Bundle before any broadcast arrives. The
        // fragment must have been given arguments; a missing or empty "data" string just skips
        // this first display.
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
        // The receiver is paired with the started state by unregistering it in onStop. initInputs
        // runs here, after the view exists, because it looks up its controls through getView().
        getActivity().registerReceiver(broadcastReceiver, filter);
        initInputs();
    }

    @Override
    public void onStop() {
        super.onStop();
        if(broadcastReceiver != null) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException;
                // it is caught and logged so onStop still completes.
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
            // The host activity must implement MyFragmentToActivityHandler; otherwise the cast
            // throws, the error is logged and dataPasser is not set.
            dataPasser = (MyFragmentToActivityHandler) context;
        } catch (Exception e){
            Log.d("console", "Error attaching MyFragmentToActivityHandler");
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        // Cleared before super.onDetach so the fragment keeps no reference to the activity it is
        // leaving.
        dataPasser = null;  // unset the fragment handler
        super.onDetach();
    }

    /**
     * Shows text in a dialog at the top of the screen with 30 sp message text and dismisses it
     * after timeMs milliseconds; for example, 3500 gives three and a half seconds. Any failure is
     * caught, so callers never see an exception from here.
     */
    public void showDialogAutoClose(String text, int timeMs) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(text);
            final AlertDialog dialog = builder.create();
            dialog.getWindow().setGravity(Gravity.TOP);
            dialog.show();
            // The message TextView is looked up after show(), since the dialog builds its content
            // views when it is shown.
            TextView textView = dialog.findViewById(android.R.id.message);
            textView.setTextSize(30);

            final Timer tmr = new Timer();  // use a timer to automatically dismiss the dialog after a few seconds
            tmr.schedule(new TimerTask() {
                public void run() {
                    dialog.dismiss();
                    // Cancelling ends the timer's background thread once its single task has run.
                    tmr.cancel();    //also stop the timer
                }
            }, timeMs);  // delay in milliseconds
        } catch (Exception e) {
            if(logging) Log.d("console", "error at showDialogAutoClose", e);
        }
    }

    // show on UI thread
    private void showReadings(final String jsonString) {
        // Parses the JSON and, if it has a "networkName" key, writes that value to the SSID label.
        // The work is posted to the UI thread because view changes must happen there. Other keys
        // are ignored, and a parse error is logged and leaves the label as it was.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // convert the json string to jsonObject
                    JSONObject ecuData = new JSONObject(jsonString);
                    if(ecuData.has("networkName")) {
                        String networkName = ecuData.getString("networkName");
                        ((TextView) getView().findViewById(R.id.textViewSetupDeviceSsid)).setText(networkName);
                    }
                } catch (Exception e) {
                    Log.d("console", "error at showReadings\n" + e);
                }
            }
        });
    }

    // initialise input and button controls
    private void initInputs() {

        // factory settings button
        Button btnFactorySetup = getView().findViewById(R.id.buttonSetupDeviceFactorySetup);
        // Sends the resetFactory command; the dialog warns that the controller and Wi-Fi reboot
        // afterwards.
        btnFactorySetup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int postID = getContext().getResources().getInteger(R.integer.resetFactory);
                String jsonString = MyJsonHandler.getJsonString(postID);
                dataPasser.communicate(jsonString);

                showDialogAutoClose("Loading Factory Setup\n\nController and Wifi will reboot", 3500);
            }
        });

        // reset controller button
        Button btnReset = getView().findViewById(R.id.buttonSetupDeviceReset);
        // Same request path as the factory button, using the resetController ID.
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int postID = getContext().getResources().getInteger(R.integer.resetController);
                String jsonString = MyJsonHandler.getJsonString(postID);
                dataPasser.communicate(jsonString);

                showDialogAutoClose("Resetting\n\nController and Wifi will reboot", 3500);
            }
        });

        // network names spinner and button
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_style, networkNames);
        // The spinner is found through the activity's view tree, unlike the other controls, which
        // are found through getView().
        final Spinner spinner = getActivity().findViewById(R.id.spinnerSetupDeviceSsid);
        spinner.setAdapter(adapter);

        Button btnSaveSsid = getView().findViewById(R.id.buttonSetupDeviceSaveSsid);
        btnSaveSsid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getSelectedItem returns the chosen label from networkNames, for example "MACHINE
                // WIFI 3", which goes into the request along with the setNetworkName ID.
                String text = spinner.getSelectedItem().toString();
                int postID = getContext().getResources().getInteger(R.integer.setNetworkName);
                String jsonString = MyJsonHandler.getJsonString(postID, text);
                dataPasser.communicate(jsonString);

                showDialogAutoClose("Saving\n\nConnect this tablet to the new network name", 3500);
            }
        });

        // secret button, click to show hidden developer section
        Button btnSecret = getView().findViewById(R.id.buttonSetupDeviceSecret);
        btnSecret.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                secretCounter++;
                // Once shown, both developer layouts stay visible, since this class never hides
                // them again.
                if(secretCounter > 4) {
                    getView().findViewById(R.id.layoutSetupDeviceFactorySave).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.layoutSetupDeviceInitEeprom).setVisibility(View.VISIBLE);
                }
            }
        });

        // Save factory settings button
        Button btnSaveFactory = getView().findViewById(R.id.buttonSetupDeviceFactorySave);
        // Sends the saveFactory command and shows a 2500 ms notice instead of the 3500 ms reboot
        // notices.
        btnSaveFactory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int postID = getContext().getResources().getInteger(R.integer.saveFactory);
                String jsonString = MyJsonHandler.getJsonString(postID);
                dataPasser.communicate(jsonString);

                showDialogAutoClose("\nSaving factory setup\n", 2500);
            }
        });

        // init eeprom button in developer testing area
        Button btnInitEeprom = getView().findViewById(R.id.buttonSetupDeviceInitEeprom);
        btnInitEeprom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the initNewEeprom command; the dialog warns that the controller erases,
                // resets and reboots.
                int postID = getContext().getResources().getInteger(R.integer.initNewEeprom);
                String jsonString = MyJsonHandler.getJsonString(postID);
                dataPasser.communicate(jsonString);

                showDialogAutoClose("Erasing and Resetting\n\nController and Wifi will reboot", 3500);
            }
        });

        // instructions popup
        getView().findViewById(R.id.textViewSetupDeviceNetworkName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the network-name label shows how to pick and save a name; the dialog is
                // displayed by MyDialogHandler rather than shown directly.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Each machine must use a different network name.\n\nSelect a name from the dropdown list then tap SAVE, "
                                    + "device will reboot.\n\nIf GPS installed, check it is connected before changing networks.");
                MyDialogHandler.showDialog(builder, null, 1000, 10000, true);
            }
        });
    }
}
