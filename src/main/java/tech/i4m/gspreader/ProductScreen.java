/*
 * Inflates the product screen's layout, and reads neither the data argument nor the broadcast
 * readings.
 */
package tech.i4m.gspreader;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ProductScreen extends Fragment {

    public ProductScreen() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // False: the fragment manager adds the view itself.
        return inflater.inflate(R.layout.fragment_product_screen, container, false);
    }
}
