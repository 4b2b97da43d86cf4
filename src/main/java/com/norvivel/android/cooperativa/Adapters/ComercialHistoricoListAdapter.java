/*
 * Builds rows for a history of commercial payments from a JSON array handed to setData, which also
 * triggers a redraw. getView reads the object at the row's position and shows the payment date
 * through formatDate, the payee text taken from the "content" key of a nested PAYEE object, the
 * invoice, the amount in dollars, the account masked to its last four characters, and a
 * description. A JSONException is printed, and the fields after the failing one stay as inflated.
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

public class ComercialHistoricoListAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater = null;
    /**
     * Null until setData is called; getCount then returns 0 so the list is empty.
     */
    JSONArray data;

    public ComercialHistoricoListAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setData(JSONArray data){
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
        // Inflated anew for every position; convertView is ignored, so each row starts from the
        // layout's defaults.
        View vista = inflater.inflate(R.layout.row_historico_comercial, parent,false);
        TextView fecha = (TextView) vista.findViewById(R.id.comercialHistoricoFecha);
        TextView title = (TextView) vista.findViewById(R.id.comercialHistoricoTitle);
        TextView factura = (TextView) vista.findViewById(R.id.comercialHistoricoFactura);
        TextView cantidadPagada = (TextView) vista.findViewById(R.id.comercialHistoricoCantidadPagada);
        TextView cuenta = (TextView) vista.findViewById(R.id.comercialHistoricoCuenta);
        TextView desc = (TextView) vista.findViewById(R.id.comercialHistoricoDesc);

        try {
            String laFecha = String.valueOf(data.getJSONObject(position).get("PAYDATE"));
            String modified = formatDate(laFecha);
            fecha.setText(modified);
            // PAYEE must be a nested JSON object; only its "content" value is shown.
            title.setText(String.valueOf(data.getJSONObject(position).getJSONObject("PAYEE").get("content")));
            factura.setText(String.valueOf(data.getJSONObject(position).get("PAYINVOICE")));

            // Parsed from the value's string form, so both numeric and text JSON values work: 2500
            // becomes "$2,500.00".
            double amount = Double.parseDouble(String.valueOf(data.getJSONObject(position).get("PAYAMOUNT")));
            DecimalFormat format = new DecimalFormat("###,###,###,###,##0.00");
            String amountFormat = format.format(amount);
            cantidadPagada.setText("$"+amountFormat);

            String string = String.valueOf(data.getJSONObject(position).get("ANUM"));
            // substring keeps the last four characters, so "0012345678" is shown as "******5678";
            // ANUM needs at least four characters for this to work.
            String cuentaPoder = "******" + string.substring(string.length() - 4);
            cuenta.setText(cuentaPoder);
            desc.setText(String.valueOf(data.getJSONObject(position).get("ADSC")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return vista;
    }

    /**
     * Parses yyyyMMdd and reformats as "dd MMM yyyy" in the es-US locale; on a parse failure the
     * value is returned as received.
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
