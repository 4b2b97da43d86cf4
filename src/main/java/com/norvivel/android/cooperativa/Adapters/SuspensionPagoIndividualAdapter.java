/*
 * Lists individual payment suspensions from a JSONArray, one row per record, with the check
 * number, issue date, amount and comment. setData replaces the array and refreshes the list.
 * getView reads the record at the row index, and formatDate turns its yyyyMMdd date into day,
 * Spanish month abbreviation and year. Rows are display only, with no listener attached.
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

import stleary.org.json.JSONArray;
import stleary.org.json.JSONException;

public class SuspensionPagoIndividualAdapter extends BaseAdapter {

    LayoutInflater inflater = null;
    Context context;
    JSONArray data;

    public SuspensionPagoIndividualAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces the array wholesale. A null argument makes getCount report 0, so the list shows
     * empty.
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
        TextView numero = (TextView)vi.findViewById(R.id.suspensionRowNumero);
        TextView fecha = (TextView)vi.findViewById(R.id.suspensionRowFecha);
        TextView cantidad = (TextView)vi.findViewById(R.id.suspensionRowCantidad);
        TextView comentario = (TextView)vi.findViewById(R.id.suspensionRowComentario);

        // Fields are filled in order, so a missing key throws at that field and every view after
        // it keeps its layout text. The exception is only logged.
        try {
            numero.setText(String.valueOf(data.getJSONObject(i).get("CHKNUM")));
            fecha.setText(String.valueOf(formatDate(String.valueOf(data.getJSONObject(i).get("ISDATE")))));
            double mon = Double.parseDouble(String.valueOf(data.getJSONObject(i).get("CHKAMT")));
            // A CHKAMT of 9876543.219 shows as $9,876,543.22. A negative amount such as -12.5
            // shows as $-12.50, because the sign comes after the prepended dollar sign.
            DecimalFormat formatter = new DecimalFormat("###,###,###,###,##0.00");
            String amount = "$" + formatter.format(mon);
            cantidad.setText(amount);
            comentario.setText(String.valueOf(data.getJSONObject(i).get("COMMENT")));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return vi;
    }

    /**
     * Parses with yyyyMMdd, then switches the same formatter to dd MMM yyyy. The Spanish locale
     * given at construction therefore also supplies the month abbreviation in the output.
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
        // When parsing fails myDate remains null and the value is returned as received.
        String datetime = myDate == null ? date : input.format(myDate);
        return datetime;
    }
}
