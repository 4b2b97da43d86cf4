/*
 * Shows a transaction history as one row per HistorialItems entry, followed by a closing footer
 * row. The date fields are reformatted from yyyyMMdd to Spanish day-month-year text. setData
 * stores both a JSON array and the item list: the list supplies the text for every row, while the
 * array's length only decides where the footer goes, so the two are expected to have the same
 * size.
 */
package com.norvivel.android.cooperativa.Adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norvivel.android.cooperativa.R;
import com.norvivel.android.cooperativa.Utility.HistorialItems;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import stleary.org.json.JSONArray;

public class HistorialListAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater = null;
    JSONArray data;
    ArrayList<HistorialItems> items;


    public HistorialListAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setData(JSONArray data, ArrayList<HistorialItems> items) {
        this.data = data;
        this.items = items;
        // data must be non-null here, since its length is logged before the redraw is requested.
        Log.d("dataLen",String.valueOf(data.length()));
        notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        // One extra slot for the footer: 12 items give a count of 13, with positions 0 to 11 as
        // entries and 12 as the footer.
        return (items == null ? 0 : items.size()+1);
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position,View view,ViewGroup parent) {
        View row;
        // The row after the last entry is a footer
        if (position == data.length()) {
            row = inflater.inflate(R.layout.row_final_historial, parent, false);
        }else{
            row = inflater.inflate(R.layout.row_historial_list, parent, false);
            TextView dateText = (TextView) row.findViewById(R.id.cuentaHistorialRowDate);
            TextView nombreCuentaText = (TextView) row.findViewById(R.id.cuentaHistorialRowNombreCuenta);
            TextView cured = (TextView) row.findViewById(R.id.cuentaHistorialRowCorresponde);
            TextView descrip = (TextView) row.findViewById(R.id.cuentaHistorialRowDescripcion);
            TextView debText = (TextView) row.findViewById(R.id.cuentaHistorialRowDebito);
            TextView cred = (TextView) row.findViewById(R.id.cuentaHistorialRowCredito);
            TextView bal = (TextView) row.findViewById(R.id.cuentaHistorialRowBalance);
            debText.setText(items.get(position).getDebito());
            cred.setText(items.get(position).getCredito());
            bal.setText(items.get(position).getBalance());
            // Fecha and corresponde both go through formatDate; the other fields are shown exactly
            // as the item returns them.
            dateText.setText(formatDate(items.get(position).getFecha()));
            nombreCuentaText.setText(items.get(position).getNombre());
            cured.setText(formatDate(items.get(position).getCorresponde()));
            descrip.setText(items.get(position).getDesc());
        }
        return row;
    }
    /**
     * Converts yyyyMMdd to "dd MMM yyyy" with Spanish month names, for example 20230105 becomes
     * "05 ene 2023"; an unparseable input is returned as received.
     */
    public String formatDate(String actualDate){
        Locale spanish = new Locale("es", "US");
        // A new formatter is built on every call, so each call starts from the yyyyMMdd input
        // pattern.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", spanish);
        Date date = null;
        try {
            date = sdf.parse(actualDate);
            // The pattern switches only after a successful parse, and the same object keeps its
            // Spanish locale for the month name in the output.
            sdf.applyPattern("dd MMM yyyy");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date == null ? actualDate : sdf.format(date);
    }
}
