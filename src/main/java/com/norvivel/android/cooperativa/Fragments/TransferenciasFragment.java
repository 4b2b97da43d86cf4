/*
 * Transfers menu screen with three buttons, each of which asks MainActivity to open one transfer
 * screen: account transfers, the postdated list, or a new postdated transfer. The toolbar title is
 * set on attach and again on every resume.
 */
package com.norvivel.android.cooperativa.Fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.norvivel.android.cooperativa.MainActivity;
import com.norvivel.android.cooperativa.R;

public class TransferenciasFragment extends Fragment {
    Button transCuentas;
    Button transPos;
    Button newTransPos;
    MainActivity mainActivity;

    @Override
    public void onAttach(Context context) {
        // The cast requires MainActivity as host, since the click handlers call its methods.
        mainActivity = (MainActivity) context;
        mainActivity.tooltitle.setText("Transferencias");
        super.onAttach(context);
    }
    @Override
    public void onResume() {
        // Resets the title when returning here, because the transfer screens opened from this menu
        // write their own titles.
        mainActivity = (MainActivity) getActivity();
        mainActivity.tooltitle.setText("Transferencias");
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_transferencias, container, false);

        transCuentas = view.findViewById(R.id.transferenciaEnCuentas);
        transPos = view.findViewById(R.id.transferenciaPostdatadas);
        newTransPos = view.findViewById(R.id.nuevaTransferenciaPostdatada);

        // The listeners only delegate; MainActivity decides how each screen is shown.
        transCuentas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.getTransfereciaDeCuentas();
            }
        });
        transPos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.getTransfereciaPosdata();
            }
        });
        newTransPos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.getNewTransPos();
            }
        });
        return view;
    }

}
