/*
 * Lists payment suspensions that cover a range of check numbers, one row per record, with the
 * range, issue date and comment. It reuses the single-check row layout, hiding the amount views
 * and relabeling the number caption, so both suspension lists share one layout. setData replaces
 * the array and refreshes the list. getView fills each row, and formatDate renders the yyyyMMdd
 * date. Rows have no click handling.
 */
package com.norvivel.android.cooperativa.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norvivel.android.cooperativa.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import stleary.org.json.JSONArray;
import stleary.org.json.JSONException;

public class SuspensionPagoRangoAdapter extends BaseAdapter {

    LayoutInflater inflater = null;
    Context context;
    JSONArray data;

    public SuspensionPagoRangoAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces any earlier array. A null argument yields an empty list through getCount.
     */
    public void setData(JSONArray data){
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if(data == null) {
            return 0;
        }
        return data.length();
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
    public View getView(int i, View view, ViewGroup viewGroup) {
        View vi = inflater.inflate(R.layout.row_suspension_pago,viewGroup,false);
        TextView rangoText = (TextView) vi.findViewById(R.id.suspensionRowNumeroTextView);
        TextView rango = (TextView)vi.findViewById(R.id.suspensionRowNumero);
        TextView fecha = (TextView)vi.findViewById(R.id.suspensionRowFecha);
        TextView cantidad = (TextView)vi.findViewById(R.id.suspensionRowCantidad);
        TextView cantidadText = (TextView) vi.findViewById(R.id.suspensionRowCantidadText);
        TextView comentario = (TextView)vi.findViewById(R.id.suspensionRowComentario);

        // Range records carry no amount, so both the amount value and its caption are removed from
        // the row rather than left blank.
        cantidad.setVisibility(View.GONE);
        cantidadText.setVisibility(View.GONE);

        try {
            // Overrides whatever caption the shared layout gives this field so that the value
            // reads as a range.
            rangoText.setText("Rango: ");
            // String concatenation converts both values, so CHKBEG 100 and CHKEND 150 show as "100
            // - 150". A missing key throws here, before the date and comment are set.
            rango.setText(data.getJSONObject(i).get("CHKBEG")+" - "+data.getJSONObject(i).get("CHKEND"));
            fecha.setText(String.valueOf(formatDate(String.valueOf(data.getJSONObject(i).get("ISDATE")))));
            comentario.setText(String.valueOf(data.getJSONObject(i).get("COMMENT")));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return vi;
    }

    /**
     * Converts yyyyMMdd to "dd MMM yyyy" with Spanish month names; if the input can't be parsed,
     * it is returned as received.
     */
    public String formatDate(String date) {
        Locale spanishLocale=  new Locale("es", "US");
        SimpleDateFormat input = new SimpleDateFormat("yyyyMMdd",spanishLocale);
        Date myDate = null;

        try {
            myDate = input.parse(date);
            input.applyPattern("dd MMM yyyy");

        } catch (ParseException e) {
            e.printStackTrace();
        }
        String datetime = myDate == null ? date : input.format(myDate);
        return datetime;
    }
}
