/*
 * Builds one list row per account in a JSON array and routes a tap on a row's history button to
 * the hosting activity. Each row shows a masked account number with its description and
 * dollar-formatted balance figures. The owner calls setData with the array and a display flag,
 * which triggers a redraw; getView then reads each row straight from the array by position.
 * ACCIONES rows depend on the flag: "0" shows only the balance and hides the other figures, while
 * any other value shows balance, available and held amounts, the same as every other account.
 */
package com.norvivel.android.cooperativa.Adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norvivel.android.cooperativa.MainActivity;
import com.norvivel.android.cooperativa.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Objects;

import stleary.org.json.JSONArray;
import stleary.org.json.JSONException;

public class CuentasListAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater = null;
    JSONArray jsonArray;
    /**
     * Flag set together with the array in setData; only the exact string "0" selects the
     * balance-only ACCIONES layout.
     */
    String showAcc;
    MainActivity mainActivity;


    public CuentasListAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The same Context is cast to MainActivity, so the constructor throws ClassCastException
        // unless it is given a MainActivity; history taps are forwarded to it.
        mainActivity = (MainActivity) context;
    }

    public void setData(JSONArray jsonArray,String showAcc) {
        // Replaces both the array and the flag, then notifyDataSetChanged makes the list call
        // getCount and getView again; the field keeps the caller's array reference.
        this.jsonArray = jsonArray;
        this.showAcc = showAcc;
        notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        // A null array, before the first setData, yields an empty list.
        return (jsonArray == null ? 0 : jsonArray.length());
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
        // A fresh row is inflated for every position and the recycled view argument is ignored, so
        // each row starts from the layout defaults.
        View row = inflater.inflate(R.layout.row_cuentas_list, parent, false);
        TextView nombreCuenta = (TextView) row.findViewById(R.id.cuentaRowNombreCuenta);
        TextView balanceText = (TextView) row.findViewById(R.id.cuentaRowBalance);
        TextView disponibleText = (TextView) row.findViewById(R.id.cuentaRowDisponible);
        TextView retenidoText = (TextView) row.findViewById(R.id.cuentaRowRetenido);
        TextView textViewD = (TextView) row.findViewById(R.id.textView3);
        TextView textViewR = (TextView) row.findViewById(R.id.textView6);
        TextView textViewB= (TextView) row.findViewById(R.id.textView8);
        try {
            // ANUM is read with get and String.valueOf, so either a numeric or a string value
            // works.
            String acctNmbr = String.valueOf(jsonArray.getJSONObject(position).get("ANUM"));
            // Mask the account number, showing only its last four digits
            String addString = "******";
            // For ANUM 1234567890 this gives "******7890"; the number needs at least four
            // characters, or substring throws StringIndexOutOfBoundsException, which the
            // JSONException handler below does not catch.
            String anum = addString+acctNmbr.substring(acctNmbr.length() - 4);
            nombreCuenta.setText(jsonArray.getJSONObject(position).getString("ADSC")+" "+anum);
            if(Objects.equals(jsonArray.getJSONObject(position).getString("ADSC"), "ACCIONES")){
                Log.d("showAcc",showAcc);
                    if(Objects.equals(showAcc, "0")){
                        // Balance-only layout: ABAL 1234567.5 is shown as "$1,234,567.50", and the
                        // available and held values are hidden along with two of the label views.
                        double resultBal = Double.parseDouble(String.valueOf(jsonArray.getJSONObject(position).get("ABAL")));
                        // The explicit '.' decimal and ',' grouping separators apply only on this
                        // branch; the other branches use the device locale's symbols.
                        DecimalFormat formatter = new DecimalFormat("###,###,###,###,##0.00");
                        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                        symbols.setDecimalSeparator('.');
                        symbols.setGroupingSeparator(',');
                        formatter.setDecimalFormatSymbols(symbols);
                        String formattedBal = "$"+formatter.format(resultBal);

                        balanceText.setText(formattedBal);
                        textViewR.setVisibility(View.GONE);
                        disponibleText.setVisibility(View.GONE);
                        retenidoText.setVisibility(View.GONE);
                        textViewB.setVisibility(View.GONE);
                    }else{
                        // Because every row is freshly inflated, views hidden on the "0" branch
                        // never carry over, so this branch needs no setVisibility calls.
                        double resultBal = Double.parseDouble(String.valueOf(jsonArray.getJSONObject(position).get("ABAL")));
                        DecimalFormat formatter = new DecimalFormat("###,###,###,###,##0.00");
                        String formattedBal = "$" + formatter.format(resultBal);

                        double resultDisp = Double.parseDouble(String.valueOf(jsonArray.getJSONObject(position).get("AABAL")));
                        String formattedDisp = "$" + formatter.format(resultDisp);

                        // The held amount is total minus available, snapped to whole cents; for
                        // example ABAL 500.00 and AABAL 350.50 give 149.5, shown as "$149.50".
                        double diff = jsonArray.getJSONObject(position).getDouble("ABAL") - jsonArray.getJSONObject(position).getDouble("AABAL");
                        diff = Math.round(diff * 100.0) / 100.0;
                        String formattedBlocked = "$" + formatter.format(diff);

                        balanceText.setText(formattedBal);
                        disponibleText.setText(formattedDisp);
                        retenidoText.setText(formattedBlocked);
                    }
            }else{
                // All other account types use the same three-figure layout as an ACCIONES row
                // whose flag is not "0".
                double resultBal = Double.parseDouble(String.valueOf(jsonArray.getJSONObject(position).get("ABAL")));
                DecimalFormat formatter = new DecimalFormat("###,###,###,###,##0.00");
                String formattedBal = "$" + formatter.format(resultBal);

                double resultDisp = Double.parseDouble(String.valueOf(jsonArray.getJSONObject(position).get("AABAL")));
                String formattedDisp = "$" + formatter.format(resultDisp);

                double diff = jsonArray.getJSONObject(position).getDouble("ABAL") - jsonArray.getJSONObject(position).getDouble("AABAL");
                diff = Math.round(diff * 100.0) / 100.0;
                String formattedBlocked = "$" + formatter.format(diff);

                balanceText.setText(formattedBal);
                disponibleText.setText(formattedDisp);
                retenidoText.setText(formattedBlocked);
            }
        } catch (JSONException e) {
            // A missing or mistyped key stops the fill at that step, so views not yet set keep
            // their layout text; the row is still returned with its button wired.
            e.printStackTrace();
        }
        ImageButton historialButton = (ImageButton) row.findViewById(R.id.historialButton);
        historialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // This only logs the number, but it shares the try block, so if getInt throws
                    // JSONException the getHistorial call below is skipped.
                    Log.d("Adapter", String.valueOf(jsonArray.getJSONObject(position).getInt("ANUM")));
                    // Reads the array at tap time using the captured position and passes the
                    // number, description and balance as strings; the balance goes through
                    // getDouble, so 1500 arrives as "1500.0".
                    mainActivity.getHistorial(String.valueOf(jsonArray.getJSONObject(position).get("ANUM")), jsonArray.getJSONObject(position).getString("ADSC"), String.valueOf(jsonArray.getJSONObject(position).getDouble("ABAL")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        return row;
    }
}
