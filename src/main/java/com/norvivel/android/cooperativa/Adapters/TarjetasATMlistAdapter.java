/*
 * Shows the user's ATM cards from a JSONArray, one row per card. Each row has the holder name, a
 * masked card number, the last transaction value, the expiry date and an active or inactive label.
 * setData replaces the array and refreshes the list. getView reads each record by index and passes
 * the expiry through formatDate. Rows are display only.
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
import java.util.Objects;

import stleary.org.json.JSONArray;
import stleary.org.json.JSONException;

public class TarjetasATMlistAdapter extends BaseAdapter {

    LayoutInflater inflater = null;
    Context context;
    JSONArray data;

    public TarjetasATMlistAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces the earlier array. Null gives an empty list because getCount returns 0.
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
        View vi = inflater.inflate(R.layout.row_tarjeta_atm,viewGroup,false);

        TextView nombre = (TextView)vi.findViewById(R.id.tarjetaATMrowNombre);
        TextView numero = (TextView)vi.findViewById(R.id.tarjetaATMrowNumero);
        TextView ultransaccion = (TextView)vi.findViewById(R.id.tarjetaATMrowUltTran);
        TextView exp = (TextView)vi.findViewById(R.id.tarjetaATMrowExp);
        TextView estatus = (TextView)vi.findViewById(R.id.tarjetaATMrowEstatus);

        // Values are set one after another, so a missing key stops filling at that point and the
        // remaining views keep their layout text.
        try {

            nombre.setText(String.valueOf(data.getJSONObject(i).get("ATMNAME")));
            // Only the last four characters of ATMCARD are kept, behind seven asterisks, so a card
            // ending in 4321 shows as *******4321. The value must have at least four characters
            // for substring to succeed.
            String maskNum = "*******";
            String card = String.valueOf(data.getJSONObject(i).get("ATMCARD"));
            String last4 = card.substring(card.length() - 4);
            String cardNum = maskNum + last4;
            // ATMLAST is shown exactly as received, with no date or number formatting.
            String last = String.valueOf(data.getJSONObject(i).get("ATMLAST"));
            ultransaccion.setText(last);
            numero.setText(cardNum);
            String expDate = String.valueOf(data.getJSONObject(i).get("ATMDUE"));
            exp.setText(formatDate(expDate));

            String edo = String.valueOf(data.getJSONObject(i).get("ATMSTAT"));

            // Only the exact string "0" counts as active, whether it arrived as the number 0 or
            // the text "0". Any other status, including a JSON null rendered as "null", shows
            // Inactiva.
            if(Objects.equals(edo, "0")){
                estatus.setText("Activa");
            }else{
                estatus.setText("Inactiva");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return vi;
    }

    /**
     * Parses yyyyMMdd and writes "dd MMM yyyy" with Spanish month names; input that won't parse
     * is returned as received.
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
        return myDate == null ? date : input.format(myDate);
    }
}
