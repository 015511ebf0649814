package tech.i4m.gspreader;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hosts the screens. While resumed it polls the ECU for readings once a second; it sends the
 * screens' commands to the ECU, and broadcasts every reply to the visible screen, with the
 * screen's tag as the action and the ECU JSON as the "data" extra.
 */
public class MainActivity extends FragmentActivity implements MyFragmentToActivityHandler {

    // one thread, so requests and their replies keep their order
    private final ExecutorService ecuThread = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String ecuData = "";  // latest ECU JSON, "" before the first reply
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            request(null);
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // after a restart the fragment manager brings back the screens itself
        if(savedInstanceState == null) {
            openNewFragment("displayScreen", new MachineDisplayScreen());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(poll);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(poll);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        ecuThread.shutdown();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menuDevice) {
            openNewFragment("setupDeviceScreen", new SetupDeviceScreen());
        } else if(item.getItemId() == R.id.menuGps) {
            openNewFragment("setupGpsScreen", new SetupGpsScreen());
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void openNewFragment(String tag, Fragment fragment) {
        Bundle arguments = new Bundle();
        arguments.putString("data", ecuData);
        fragment.setArguments(arguments);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction().replace(R.id.container, fragment, tag);
        // Back returns from every screen but the first
        if(manager.findFragmentById(R.id.container) != null) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
    }

    @Override
    public void communicate(String jsonString) {
        request(jsonString);
    }

    // GETs the readings, or POSTs jsonString when it is not null; the reply goes to the screen
    private void request(final String jsonString) {
        final String url = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("ecuUrl", getString(R.string.ecuUrl));
        ecuThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // short enough that polls once a second don't pile up while the ECU is away
                    connection.setConnectTimeout(500);
                    connection.setReadTimeout(500);
                    if(jsonString != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.getOutputStream().write(jsonString.getBytes("UTF-8"));
                    }
                    final String reply = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
                    connection.disconnect();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showReply(reply);
                        }
                    });
                } catch (Exception e) {
                    Log.d("console", "error at request " + url + "\n" + e);
                }
            }
        });
    }

    private void showReply(String reply) {
        ecuData = reply;
        Fragment screen = getSupportFragmentManager().findFragmentById(R.id.container);
        if(screen != null) {
            sendBroadcast(new Intent(screen.getTag()).putExtra("data", reply));
        }
    }
}
