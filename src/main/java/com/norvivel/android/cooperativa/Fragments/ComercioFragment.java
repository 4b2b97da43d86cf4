/*
 * Shows the Comercios menu and sets the toolbar title on attach and on resume. Two text views act
 * as buttons whose clicks are handed to MainActivity's getNewConsulta and getComercioHistorico,
 * which do the navigation.
 */
package com.norvivel.android.cooperativa.Fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvivel.android.cooperativa.MainActivity;
import com.norvivel.android.cooperativa.R;

public class ComercioFragment extends Fragment {


    MainActivity mainActivity;

    TextView consulta;
    TextView historico;

    @Override
    public void onAttach(Context context) {
        // Requires a MainActivity host. The title is set here and again in onResume, so it is
        // restored after returning from another screen.
        mainActivity=(MainActivity) context;
        mainActivity.tooltitle.setText("Comercios");
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        mainActivity=(MainActivity)getActivity();
        mainActivity.tooltitle.setText("Comercios");
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_comercio, container, false);

        consulta=(TextView)view.findViewById(R.id.comercioConsultaButton);
        historico=(TextView)view.findViewById(R.id.comercioHistoricoButton);

        // No state is kept here; each click only delegates to the activity.
        consulta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.getNewConsulta();
            }
        });

        historico.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.getComercioHistorico();
            }
        });
        return view;
    }


}
