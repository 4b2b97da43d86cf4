/*
 * Lists loans as rows showing a description, a masked loan number and a dollar balance. Each row
 * has pay and history buttons that call back into the hosting activity. setData filters incoming
 * entries by their LOANTYPE value and appends them to the array the adapter already holds,
 * updating the public size count and storing an id that every pay tap forwards. Rows read the loan
 * number from ANUM either as a plain value or from a nested object's content field, while both
 * button handlers always use the nested form.
 */
package com.norvivel.android.cooperativa.Adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvivel.android.cooperativa.MainActivity;
import com.norvivel.android.cooperativa.R;

import java.text.DecimalFormat;

import stleary.org.json.JSONArray;
import stleary.org.json.JSONException;

public class PrestamosListAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater = null;
    /**
     * Starts as an empty array rather than null, so getCount is 0 before setData and setData can
     * append without a null check.
     */
    JSONArray data = new JSONArray();
    /**
     * Number of rows held after the latest setData; it counts everything appended so far, not only
     * the last call's entries.
     */
    public int size;
    MainActivity mainActivity;
    /**
     * Id from setData, passed unchanged to the pay callback together with MainActivity.numSocio.
     */
    String IID;



    public PrestamosListAdapter(Context context) {
        this.context = context;
        // Throws ClassCastException unless the context is a MainActivity, which is the target of
        // both button callbacks.
        mainActivity = (MainActivity) context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setData(JSONArray jsonArray, String iid) {
        // Each call appends to data without clearing it, so two calls with the same three
        // qualifying loans leave six rows.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // An entry missing LOANTYPE throws JSONException, which skips only that entry, and
                // the loop continues with the next one.
                if(jsonArray.getJSONObject(i).get("LOANTYPE") != ""){
                    this.data.put(jsonArray.getJSONObject(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        size = data.length();
        IID = iid;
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
        // A fresh row is inflated per position, so a pay button hidden for one loan never stays
        // hidden on another row.
        View row = inflater.inflate(R.layout.row_prestamo, parent, false);
        Button pagar = (Button) row.findViewById(R.id.prestamoListPagarButton);
        Button historial = (Button) row.findViewById(R.id.prestamoListHistorialButton);
        final RelativeLayout item = (RelativeLayout) row.findViewById(R.id.prestamoItem);
        final RelativeLayout info = (RelativeLayout) row.findViewById(R.id.prestamoInfo);

        TextView descripcionText = (TextView) row.findViewById(R.id.prestamoRowViewDescripcion);
        TextView numeroText = (TextView) row.findViewById(R.id.prestamoRowViewNumero);
        TextView balanceText= (TextView) row.findViewById(R.id.prestamoRowViewBalance);
        TextView topTitleText= (TextView) row.findViewById(R.id.prestamoRowViewTopTitle);
        try {
            // Nothing to pay on a loan with zero balance
            if(Double.parseDouble(String.valueOf(data.getJSONObject(position).get("LBAL"))) == 0.0){
                pagar.setVisibility(View.GONE);
            }
            descripcionText.setText(data.getJSONObject(position).getString("ADSC"));
            // Chooses between the two ANUM shapes with a LOANTYPE check like the one in setData.
            if(data.getJSONObject(position).get("LOANTYPE") == ""){
                Log.d("ANUM", String.valueOf(data.getJSONObject(position).get("ANUM")));
                String acctNmbr = String.valueOf(data.getJSONObject(position).get("ANUM"));
                String addString = "******";
                String anum = addString+acctNmbr.substring(acctNmbr.length() - 4);
                numeroText.setText(anum);
            }else{
                // For a nested ANUM whose content is 40012345, the row shows "******2345".
                String acctNmbr = String.valueOf(data.getJSONObject(position).getJSONObject("ANUM").get("content"));
                String addString = "******";
                String anum = addString+acctNmbr.substring(acctNmbr.length() - 4);
                numeroText.setText(anum);
                Log.d("ANUM", String.valueOf(data.getJSONObject(position).getJSONObject("ANUM").get("content")));
            }
            double resultBal = Double.parseDouble(String.valueOf(data.getJSONObject(position).get("LBAL")));
            DecimalFormat formatter = new DecimalFormat("###,###,###,###,##0.00");
            String formattedBal = "$"+formatter.format(resultBal);
            balanceText.setText(formattedBal);
            // The description is written both to the main text and to the top title.
            topTitleText.setText(data.getJSONObject(position).getString("ADSC"));

        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }

        // Both handlers read data when tapped, using the position captured when the row was built.
        pagar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // This always reads ANUM as a nested object; for an entry with a plain ANUM,
                    // getJSONObject throws JSONException, which is only printed, so the tap does
                    // nothing.
                    mainActivity.prestamoListPagarPressed(MainActivity.numSocio,IID, String.valueOf(data.getJSONObject(position).getJSONObject("ANUM").get("content")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        historial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    mainActivity.prestamoListHistorialPressed(String.valueOf(data.getJSONObject(position).getJSONObject("ANUM").get("content")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        return row;
    }
}
