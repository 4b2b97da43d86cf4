/*
 * Lists payments to merchants from a JSON array, with a status line whose wording depends on flags
 * passed to setData and a pay button per row. setData stores the array and the three flags inact,
 * fijo and var, then redraws. getView applies the flags in that order, so a later flag can
 * overwrite the status text set by an earlier one. Tapping the button reads the row's payee,
 * invoice, name, amount, process code and sequence and passes them as strings to
 * MainActivity.getPagosPay.
 */
package com.norvivel.android.cooperativa.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.norvivel.android.cooperativa.MainActivity;
import com.norvivel.android.cooperativa.R;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import stleary.org.json.JSONArray;
import stleary.org.json.JSONException;
import stleary.org.json.JSONObject;

public class ComercioConsultaAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater = null;
    JSONArray data;
    JSONObject object;
    MainActivity mainActivity;
    /**
     * Set only through setData and read on every getView; changing them requires another setData
     * call to redraw.
     */
    boolean inact, var, fijo;

    public ComercioConsultaAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The cast makes a MainActivity context a precondition; any other context throws
        // ClassCastException here.
        mainActivity = (MainActivity) context;
    }

    public void setData(JSONArray data, boolean inact, boolean fijo, boolean var){
        this.data = data;
        this.inact = inact;
        this.fijo = fijo;
        this.var = var;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.length();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vista = inflater.inflate(R.layout.row_consulta_fijos, parent,false);
        TextView title = (TextView) vista.findViewById(R.id.fijosRowTitle);
        TextView facturaName = (TextView) vista.findViewById(R.id.fijosRowFacturaName);
        TextView factura = (TextView) vista.findViewById(R.id.fijosRowFacturaInvoice);
        TextView fecha = (TextView) vista.findViewById(R.id.fijosRowFecha);
        TextView cantidad = (TextView) vista.findViewById(R.id.fijosRowCantidad);
        TextView cuenta = (TextView) vista.findViewById(R.id.fijosRowCuenta);
        TextView desc = (TextView) vista.findViewById(R.id.fijosRowDesc);
        TextView intentos = (TextView) vista.findViewById(R.id.fijosRowIntentos);
        TextView estatus = (TextView) vista.findViewById(R.id.fijosRowEstatus);
        Button button = (Button) vista.findViewById(R.id.consultaPagar);

        // GONE removes the pay button and frees its space. The "***" status stays only if neither
        // fijo nor var overwrites it below.
        if(inact) {
            button.setVisibility(View.GONE);
            estatus.setText("***");
        }

        if (fijo){
            try {
                // Fixed payments: any PAYPROC other than 1 is unknown; with PAYPROC 1, a negative
                // PAYTRIES needs maintenance, otherwise the payment is ready. For example, PAYPROC
                // 1 with PAYTRIES 0 shows "Listo para procesarse".
                if (data.getJSONObject(position).getInt("PAYPROC") != 1) {
                    estatus.setText("Pago desconocido");
                }
                else if (data.getJSONObject(position).getInt("PAYTRIES") < 0) {
                    estatus.setText("Requiere Mantenimiento para procesar");
                }
                else {
                    estatus.setText("Listo para procesarse");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (var){
            try {
                // Variable payments take the first branch that matches. PAYPROC 3 splits on
                // whether PAYTRIES is negative and PAYPROC 2 counts as processed. Any other code
                // leaves the status as set above. PAYDATE is read with getInt, so it must convert
                // to an integer.
                if (data.getJSONObject(position).getInt("PAYDATE") == 30000101 && data.getJSONObject(position).getInt("PAYPROC") == 2) {
                    estatus.setText("Pago procesado");
                }
                else if (data.getJSONObject(position).getInt("PAYPROC") == 3 && data.getJSONObject(position).getInt("PAYTRIES") < 0) {
                    estatus.setText("Requiere Mantenimiento para procesar");
                }
                else if (data.getJSONObject(position).getInt("PAYPROC") == 3 && data.getJSONObject(position).getInt("PAYTRIES") >= 0) {
                    estatus.setText("Listo para procesarse");
                }
                else if (data.getJSONObject(position).getInt("PAYPROC") == 2) {
                    estatus.setText("Pago procesado");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The listener reads the data field at tap time, not when the row was built. After setData
        // replaces the array, a tap uses the new array at the same position.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    System.out.println("Comercio consulta Payproc = "+ String.valueOf(data.getJSONObject(position).getInt("PAYPROC")));
                    // PAYPROC is read with getInt before conversion, so a non-numeric code throws
                    // and getPagosPay is not called.
                    mainActivity.getPagosPay(String.valueOf(data.getJSONObject(position).getJSONObject("PAYEE").get("content")),
                            String.valueOf(data.getJSONObject(position).get("PAYINVOICE")),
                            String.valueOf(data.getJSONObject(position).get("PAYNAME")),
                            String.valueOf(data.getJSONObject(position).get("PAYAMOUNT")),
                            String.valueOf(data.getJSONObject(position).getInt("PAYPROC")),
                            String.valueOf(data.getJSONObject(position).get("PAYSEQ")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        try {

            title.setText(String.valueOf(data.getJSONObject(position).getJSONObject("PAYEE").get("content")));
            facturaName.setText(String.valueOf(data.getJSONObject(position).get("PAYNAME")));
            factura.setText(String.valueOf(data.getJSONObject(position).get("PAYINVOICE")));
            String laFecha = String.valueOf(data.getJSONObject(position).get("PAYDATE"));
            String modified = formatDate(laFecha);
            // Placeholder date (3000-01-01) means no scheduled date
            if (modified.equals("01 ene. 3000")) {
                fecha.setText("");
            }
            else {
                // PAYDATE is formatted a second time, which gives the same text as modified.
                fecha.setText(formatDate(String.valueOf(data.getJSONObject(position).get("PAYDATE"))));
            }

            // getDouble converts the value directly: 99.9 becomes "$99.90".
            double amount = data.getJSONObject(position).getDouble("PAYAMOUNT");
            DecimalFormat format = new DecimalFormat("###,###,###,###,##0.00");
            String amountFormat = format.format(amount);
            cantidad.setText("$"+amountFormat);

            String string = String.valueOf(data.getJSONObject(position).get("ANUM"));
            // Keeps the last four characters of ANUM, which therefore needs at least four.
            String cuentaPoder = "******" + string.substring(string.length() - 4);
            cuenta.setText(cuentaPoder);
            desc.setText(String.valueOf(data.getJSONObject(position).get("ADSC")));
            // The retry count is shown as stored, including negative values.
            String tries = String.valueOf(data.getJSONObject(position).get("PAYTRIES"));
            intentos.setText(tries);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return vista;
    }

    /**
     * Returns "dd MMM yyyy" in es-US; an unparseable input is returned as received.
     */
    public String formatDate(String date){
        Locale spanishLocale = new Locale("es", "US");
        Date fecha = null;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", spanishLocale);
        try {
            fecha = sdf.parse(date);
            sdf.applyPattern("dd MMM yyyy");
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return fecha == null ? date : sdf.format(fecha);
    }
}
