/*
 * Feeds a list of certificate rows from a JSON array. setData swaps the array and asks the list to
 * redraw, getCount sizes the list from it, and getView reads one object per row by position. Each
 * row shows a description, an account number masked to its last four characters, a dollar balance,
 * a maturity date reformatted by formatDate, and an interest rate with a percent sign. A
 * JSONException while filling a row is printed; fields set before it keep their text and later
 * fields stay as inflated.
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

public class CertificadosListAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater = null;
    /**
     * Null until setData runs; getCount reports an empty list in that case.
     */
    JSONArray data;

    public CertificadosListAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setData(JSONArray data) {
        this.data = data;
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
        // A fresh row is inflated on every call and convertView is not reused, so nothing from a
        // previously shown row carries over.
        View vista = inflater.inflate(R.layout.row_certificado, parent,false);
        TextView desc = (TextView) vista.findViewById(R.id.certificadosRowDesc);
        TextView numero = (TextView) vista.findViewById(R.id.certificadosRowNumero);
        TextView aFecha = (TextView) vista.findViewById(R.id.certificadosRowFecha);
        TextView balance = (TextView) vista.findViewById(R.id.certificadosRowBalance);
        TextView interes = (TextView) vista.findViewById(R.id.certificadosRowInteres);

        String digits = "";
        String string = "";
        try {
            string = String.valueOf(data.getJSONObject(position).get("ANUM"));
            // Splitting on the empty string gives one element per character, and the loop keeps
            // the last four: "123456789" gives "6789", shown as "******6789". The loop starts at
            // length minus four, so ANUM needs at least four characters.
            String[] arr = string.split("");
            for (int i = arr.length - 4; i < arr.length; i++) {
                String c = arr[i];
                digits += c;
            }
            System.out.println(digits);
            digits = "******"+digits;

            double amount = 0;
            amount = Double.parseDouble(String.valueOf(data.getJSONObject(position).get("IABAL")));
            // Grouped thousands with exactly two decimals: 1234567.5 becomes "1,234,567.50", shown
            // as "$1,234,567.50". The separator symbols come from the default locale.
            DecimalFormat format = new DecimalFormat("###,###,###,###,##0.00");
            String amountFormat = format.format(amount);
            balance.setText("$"+amountFormat);
            desc.setText(String.valueOf(data.getJSONObject(position).get("ADSC")));
            numero.setText(digits);
            String laFecha = String.valueOf(data.getJSONObject(position).get("IMATDT"));
            String modified = formatDate(laFecha);
            aFecha.setText(modified);
            // The rate is appended to "%" exactly as stored, with no rounding or formatting.
            interes.setText(data.getJSONObject(position).get("IRATE")+"%");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return vista;
    }

    /**
     * Converts a yyyyMMdd string to "dd MMM yyyy" with Spanish month abbreviations. If parsing
     * fails the value is returned as received.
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
