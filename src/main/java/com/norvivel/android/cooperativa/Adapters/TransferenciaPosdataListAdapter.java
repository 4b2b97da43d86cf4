/*
 * Renders a list of recurring transfers held in a JSONArray, one row per element. setData swaps in
 * the array and triggers a redraw, and getCount reads its length. getView reads each element's
 * SEQ, FROM, TO, AMNT, FECINI and FECFIN fields, masks both account numbers, formats the amount
 * and passes both dates through formatDate.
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

public class TransferenciaPosdataListAdapter extends BaseAdapter {

    Context context;
    LayoutInflater inflater = null;
    JSONArray data;
    /**
     * Indexed by the SEQ FR value minus one, so FR 1 gives Semanal and FR 7 gives Quincenal. An FR
     * outside 1 to 7 raises ArrayIndexOutOfBoundsException, which the catch in getView does not
     * cover.
     */
    String frecuenciaArr[] = {"Semanal", "Bisemanal", "Mensual", "Trimestral", "Semianual", "Anual", "Quincenal"};

    public TransferenciaPosdataListAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replacing the array and notifying makes the ListView call getCount and getView again;
     * passing null shows an empty list.
     */
    public void setData(JSONArray data){
        this.data=data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (data == null)
            return 0;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        View v=inflater.inflate(R.layout.row_trans_posdata,parent,false);
        TextView contentNum=(TextView)v.findViewById(R.id.rowTransPosContentNum);
        TextView origen=(TextView)v.findViewById(R.id.rowTransPosOrigen);
        TextView dest=(TextView)v.findViewById(R.id.rowTransPosDest);
        TextView cantidad=(TextView)v.findViewById(R.id.rowTransPosCantidad);
        TextView from=(TextView)v.findViewById(R.id.rowTransPosFrom);
        TextView to=(TextView)v.findViewById(R.id.rowTransPosTo);
        TextView frecuencia=(TextView)v.findViewById(R.id.rowTransPosFrecuencia);
        try {
            contentNum.setText("(seq: "+data.getJSONObject(position).getJSONObject("SEQ").get("content")+")");
            String originStr=String.valueOf(data.getJSONObject(position).get("FROM"));
            // Only the last four characters are kept, so 1234567890 becomes ******7890. A value
            // shorter than four characters throws StringIndexOutOfBoundsException.
            String lasfour1=originStr.substring(originStr.length()-4);
            originStr="******"+lasfour1;
            String destStr=String.valueOf(data.getJSONObject(position).get("TO"));
            String lasfour2=destStr.substring(destStr.length()-4);
            destStr="******"+lasfour2;
            origen.setText(originStr);
            dest.setText(destStr);
            // AMNT is read as text, parsed to a double and printed with grouping and two decimals,
            // so 1234.5 becomes $1,234.50 under a locale that uses comma grouping.
            cantidad.setText("$"+new DecimalFormat("###,###,###,###,##0.00").format(Double.parseDouble(
                    String.valueOf(data.getJSONObject(position).get("AMNT")))));
            from.setText(formatDate(String.valueOf(data.getJSONObject(position).get("FECINI"))));
            to.setText(formatDate(String.valueOf(data.getJSONObject(position).get("FECFIN"))));
            frecuencia.setText(frecuenciaArr[data.getJSONObject(position).getJSONObject("SEQ").getInt("FR")-1]);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return v;
    }

    /**
     * Parses an eight-digit year-month-day string and prints it again as day, abbreviated Spanish
     * month and year. The formatter is given the output pattern only after a successful parse.
     */
    public String formatDate(String sddate){
        Date fecha=null;
        SimpleDateFormat fechaEur=new SimpleDateFormat("yyyyMMdd",new Locale("es","US"));
        try {
            fecha=fechaEur.parse(sddate);
            fechaEur.applyPattern("dd MMM yyyy");
        }catch (ParseException e){
            e.printStackTrace();
        }
        // If parsing failed, fecha is still null and the value is returned as received.
        return fecha == null ? sddate : fechaEur.format(fecha);
    }
}
