/*
 * Builds the source-account list for a transfer dialog, keeping only account records whose NXFR is
 * empty or 2. Each is shown with its description and dollar balance. setData filters and appends
 * the records, and getView builds each row. A tap closes the dialog, writes "description: balance"
 * onto the button given at construction and stores the row's position in pos. That position
 * indexes the filtered data array, not the array passed to setData.
 */
package com.norvivel.android.cooperativa.Adapters;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvivel.android.cooperativa.R;

import java.text.DecimalFormat;
import java.util.Objects;

import stleary.org.json.JSONArray;
import stleary.org.json.JSONException;

public class TransferenciaCuentasOrigenAdapter extends BaseAdapter {

    LayoutInflater inflater = null;
    Context context;
    public JSONArray data = new JSONArray();
    public int pos;
    Dialog dialog;
    Button button;

    public TransferenciaCuentasOrigenAdapter(Context context, Dialog dialog, Button button) {
        this.context = context;
        this.dialog = dialog;
        this.button = button;
        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Appends to any earlier rows. For NXFR values "", 1, 0 and 2, only the first and fourth
     * records are kept. A missing or non-numeric NXFR throws and skips just that record.
     * notifyDataSetChanged runs only when a record is added, so an input with no match leaves the
     * list untouched.
     */
    public void setData(JSONArray data){

        for (int i = 0; i < data.length() ; i++) {
            try {
                // The empty-string test runs first, so getInt is never tried on "".
                if (Objects.equals(String.valueOf(data.getJSONObject(i).get("NXFR")), "") || data.getJSONObject(i).getInt("NXFR") == 2){
                    this.data.put(data.getJSONObject(i));
                    notifyDataSetChanged();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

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
    public View getView(final int position, View view, ViewGroup viewGroup) {
        View vi = inflater.inflate(R.layout.row_select_cuenta,viewGroup,false);
        final TextView title = (TextView)vi.findViewById(R.id.selectCuentaRowTitle);
        final TextView balance = (TextView)vi.findViewById(R.id.selectCuentaRowBalance);
        LinearLayout layout = (LinearLayout)vi.findViewById(R.id.selectCuentaRowLayout);

        try {
            title.setText(String.valueOf(data.getJSONObject(position).get("ADSC")));
            double mon = Double.parseDouble(String.valueOf(data.getJSONObject(position).get("AABAL")));
            // The pattern ends in 0.00, so an AABAL of 0 shows as $0.00 and 0.5 shows as $0.50.
            DecimalFormat formatter = new DecimalFormat("###,###,###,###,##0.00");
            String bal = "$" + formatter.format(mon);
            balance.setText(bal);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                button.setText(title.getText().toString()+": "+balance.getText().toString());
                pos = position;
            }
        });
        return vi;
    }
}
