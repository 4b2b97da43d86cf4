/*
 * Builds the form for a transfer between accounts made today and, once it passes its checks, hands
 * the origin account, destination account, amount and today's date to the activity's
 * FinalizarTransfereciaCuenta. The fields, adapters, dialog, progress dialog and conectOrSignOut
 * all come from NuevaTransPosFragment. onCreateView fills those inherited fields. It shows the
 * progress dialog and then calls conectOrSignOut, so any use of the fields that follows finds them
 * set. Account picking goes through one Dialog shared by both adapters.
 */
package com.norvivel.android.cooperativa.Fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.norvivel.android.cooperativa.Adapters.TransferenciaCuentaDestinoAdapter;
import com.norvivel.android.cooperativa.Adapters.TransferenciaCuentasOrigenAdapter;
import com.norvivel.android.cooperativa.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import stleary.org.json.JSONArray;
import stleary.org.json.JSONException;

/**
 * Form for a transfer between accounts made today: origin and destination accounts and an amount,
 * handed to the activity, which shows FinalizarTransferenciaCuentasFragment. The accounts come
 * from the same USRSUM request and parser as the post-dated form.
 */
public class TransferenciaCuentasFragment extends NuevaTransPosFragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // super.onAttach runs first, and mainActivity is only read after it returns.
        mainActivity.tooltitle.setText("Transferencia de Cuentas");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set here too, so the shared title bar shows this screen's name again each
        // time the screen comes back to the front, not only on first attach.
        mainActivity.tooltitle.setText("Transferencia de Cuentas");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transferencia_cuentas, container, false);

        origen = (Button) view.findViewById(R.id.transferenciaCuentasOrigen);
        destino = (Button) view.findViewById(R.id.transferenciaCuentasDestino);
        cantidad = view.findViewById(R.id.transferenciaCuentasCantidad);
        aceptar = (Button) view.findViewById(R.id.transferenciaCuentasAceptar);

        // Amount input is filtered as it is typed. A lone "." can still be entered, which is why
        // the Aceptar check below rejects it.
        cantidad.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(15,2)});
        // Reset on each view creation, so a recreated view does not keep an older view's list.
        arrayOrigen = new JSONArray();
        // One Dialog serves both pickers. Each adapter gets the button it writes the chosen
        // account into, and the Aceptar check reads only those button texts.
        dialog = new Dialog(getActivity());
        origenAdapter = new TransferenciaCuentasOrigenAdapter(getActivity(),dialog,origen);
        destinoAdapter = new TransferenciaCuentaDestinoAdapter(getActivity(),dialog,destino);

        origen.setOnClickListener(v -> selectCuenta(origenAdapter));
        destino.setOnClickListener(v -> selectCuenta(destinoAdapter));

        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "ORIGEN" and "DESTINO" are the buttons' texts until an account is picked. An
                // amount of "" or "." is not a number, so neither is allowed through.
                if(Objects.equals(origen.getText().toString(), "ORIGEN") || Objects.equals(destino.getText().toString(), "DESTINO") || Objects.equals(cantidad.getText().toString(), "") || Objects.equals(cantidad.getText().toString(), ".")){
                    Toast.makeText(getActivity(), "Favor de llenar todos los campos", Toast.LENGTH_LONG).show();
                }else if(Objects.equals(origen.getText().toString(), destino.getText().toString())){
                    if (!mainActivity.isFinishing()) {
                        new androidx.appcompat.app.AlertDialog.Builder(mainActivity).setMessage("Cuenta crédito y débito son iguales").setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                mainActivity.getTransferencias();
                            }
                        }).setCancelable(false).show();
                    }
                }else{
                    // The origin is always looked up in the adapter's own data at its picked
                    // position. Only the destination can point into the extras.
                    try {
                        // Positions past the member's own accounts are the extra destinations,
                        // whose number is XANUM.
                        String cuentaDestino = destinoAdapter.pos >= destinoAdapter.data.length()
                                ? String.valueOf(destinoAdapter.extras.getJSONObject(destinoAdapter.pos - destinoAdapter.data.length()).get("XANUM"))
                                : String.valueOf(destinoAdapter.data.getJSONObject(destinoAdapter.pos).get("ANUM"));
                        // The date is today's, formatted as a four-digit year, two-digit month and
                        // two-digit day with no separators. Locale.US keeps the digits ASCII
                        // whatever the device locale.
                        mainActivity.FinalizarTransfereciaCuenta(
                                String.valueOf(origenAdapter.data.getJSONObject(origenAdapter.pos).get("ANUM")),
                                cuentaDestino,
                                cantidad.getText().toString(),
                                new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
                    } catch (JSONException e) {
                        // A JSON failure is only printed. The member sees no message, and the form
                        // stays as it was.
                        e.printStackTrace();
                    }
                }
            }
        });

        // Not cancelable, so the form can't be used while conectOrSignOut loads the accounts. It
        // is shown before that call starts.
        progressDialog = new ProgressDialog(this.getActivity());
        progressDialog.setMessage("Obteniendo Data..");
        progressDialog.setCancelable(false);
        progressDialog.show();

        conectOrSignOut();

        return view;
    }
}
