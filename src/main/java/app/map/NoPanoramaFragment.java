/*
 * A fragment whose whole view is one centred TextView showing the missing_single_file string,
 * built in code with no layout file.
 */
package app.map;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellelix.dev3.R;

/**
 * Shown in place of the panorama when the spot has none.
 */
public class NoPanoramaFragment extends Fragment {

    public static NoPanoramaFragment newInstance() {
        return new NoPanoramaFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The TextView is returned as the fragment's root; nothing is inflated and nothing is
        // attached to the container here.
        TextView textView = new TextView(getActivity());
        textView.setGravity(Gravity.CENTER);
        textView.setText(getString(R.string.missing_single_file));
        return textView;
    }
}
