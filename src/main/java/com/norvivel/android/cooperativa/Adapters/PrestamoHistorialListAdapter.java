/*
 * Lists a loan's payment history, one row per element of a JSON array. Each row shows two dates, a
 * description, principal, interest and balance in dollar format, plus an optional memo. setData
 * swaps the array and requests a redraw. getView reads every field straight from the element at
 * its position, and formatDate turns yyyyMMdd dates into Spanish day-month-year text.
 */
package com.norvivel.android.cooperativa.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norvivel.android.cooperativa.R;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import stleary.org.json.JSONArray;
import stleary.org.json.JSONException;

public class PrestamoHistorialListAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater = null;
    /**
     * Held by reference from setData; it is null until then, which getCount treats as an empty
     * list.
     */
    JSONArray data;


    public PrestamoHistorialListAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setData(JSONArray data) {
        this.data = data;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return (data == null ? 0 : data.length());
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
        // A fresh row is built for every position, so the memo view needs no clearing when MEMO is
        // empty.
        View row = inflater.inflate(R.layout.row_prestamos_historial, parent, false);
        TextView top= (TextView) row.findViewById(R.id.prestamoHistorialRowFechaTop);
        TextView title= (TextView) row.findViewById(R.id.prestamoHistorialRowTitle);
        TextView fecha= (TextView) row.findViewById(R.id.prestamoHistorialRowFecha);
        TextView princibal= (TextView) row.findViewById(R.id.prestamoHistorialRowPrincipal);
        TextView intereses= (TextView) row.findViewById(R.id.prestamoHistorialRowIntereses);
        TextView balance= (TextView) row.findViewById(R.id.prestamoHistorialRowBalance);
        TextView desc= (TextView) row.findViewById(R.id.prestamoHistorialRowDesc);

        try {
            // TDT and EDT are yyyyMMdd; any other format is shown as received.
            top.setText(" "+formatDate(String.valueOf(data.getJSONObject(position).get("TDT"))));
            title.setText(String.valueOf(data.getJSONObject(position).get("TDSC")));
            fecha.setText(" "+formatDate(String.valueOf(data.getJSONObject(position).get("EDT"))));
            // Amounts are read as any JSON type and parsed from their string form, so both 1250
            // and "1250.00" become "$1,250.00".
            double resultPrin = Double.parseDouble(String.valueOf(data.getJSONObject(position).get("LPRIN")));
            // One formatter is shared by all three amounts in the row, so they all group by
            // thousands and show two decimals.
            DecimalFormat formatter = new DecimalFormat("###,###,###,###,##0.00");
            String formattedPrin = "$"+formatter.format(resultPrin);
            princibal.setText(formattedPrin);
            double resultInt = Double.parseDouble(String.valueOf(data.getJSONObject(position).get("LINT")));
            String formattedInt = "$"+formatter.format(resultInt);
            intereses.setText(formattedInt);
            double resultBal = Double.parseDouble(String.valueOf(data.getJSONObject(position).get("ABAL")));
            String formattedBal = "$"+formatter.format(resultBal);
            balance.setText(formattedBal);
            // Only a non-empty MEMO overwrites the description view; otherwise it keeps whatever
            // the layout defines.
            if(!Objects.equals(String.valueOf(data.getJSONObject(position).get("MEMO")), "")){
                desc.setText(String.valueOf(data.getJSONObject(position).get("MEMO")));
            }
        } catch (JSONException e) {
            // A failure partway through, for example a missing LINT key, leaves the principal
            // already set but the interest, balance and memo at their layout defaults.
            e.printStackTrace();
        }
        return row;
    }

    /**
     * Same conversion as in the history adapter, for example 20230105 becomes "05 ene 2023"; an
     * unparseable input is returned as received.
     */
    public String formatDate(String actualDate){
        Locale spanish = new Locale("es", "US");
        // A new SimpleDateFormat is made per call, so each call starts from the yyyyMMdd pattern,
        // and applyPattern runs only after a successful parse.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", spanish);
        Date date = null;
        try {
            date = sdf.parse(actualDate);
            sdf.applyPattern("dd MMM yyyy");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date == null ? actualDate : sdf.format(date);
    }
}
