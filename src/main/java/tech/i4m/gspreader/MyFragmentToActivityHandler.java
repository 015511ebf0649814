package tech.i4m.gspreader;

import android.support.v4.app.Fragment;

/**
 * Implemented by the host activity: the screens open other screens and send commands to the ECU
 * through it.
 */
public interface MyFragmentToActivityHandler {
    void openNewFragment(String tag, Fragment fragment);

    void communicate(String jsonString);
}
