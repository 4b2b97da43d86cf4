/*
 * Stand-in for the Google Maps SDK's SupportMapFragment, which no registry here serves and which
 * is a map renderer: it draws no map, it only hands its GoogleMap stand-in to the callback once
 * the fragment's view exists, so that the app's code runs.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private OnMapReadyCallback pending;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (pending != null) {
            getMapAsync(pending);
            pending = null;
        }
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        // Only the last callback waits for the view, while the SDK calls every one.
        if (getView() == null)
            pending = callback;
        else
            getView().post(() -> callback.onMapReady(map));
    }
}
