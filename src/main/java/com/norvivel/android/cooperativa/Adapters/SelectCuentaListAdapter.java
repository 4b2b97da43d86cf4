/*
 * Fills a dialog's list with one row per account from a JSONArray, showing a description and a
 * dollar-formatted balance, and turns a tap into a selection. setData swaps in the whole array and
 * refreshes the list, and getView builds each row and attaches its click listener. A tap closes
 * the dialog, writes "description: balance" onto the button given at construction, and records the
 * row index in pos. The caller reads pos afterwards to find the chosen entry in its own array.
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

import stleary.org.json.JSONArray;
import stleary.org.json.JSONException;

public class SelectCuentaListAdapter extends BaseAdapter {

    LayoutInflater inflater = null;
    Context context;
    JSONArray data;
    /**
     * Index of the last tapped row. It stays 0 until a row is clicked, so reading it before any
     * tap points at the first entry.
     */
    public int pos;
    Dialog dialog;
    Button button;

    public SelectCuentaListAdapter(Context context,  Dialog dialog, Button button) {
        this.context = context;
        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.dialog = dialog;
        this.button = button;
    }

    /**
     * Replaces the previous array rather than adding to it. Passing null empties the list because
     * getCount then reports 0.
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
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // A new row is inflated on each call and the recycled view is not used, so every row
        // starts from the layout defaults.
        View vi = inflater.inflate(R.layout.row_select_cuenta,viewGroup,false);
        final TextView title = (TextView)vi.findViewById(R.id.selectCuentaRowTitle);
        final TextView balance = (TextView)vi.findViewById(R.id.selectCuentaRowBalance);
        LinearLayout layout = (LinearLayout)vi.findViewById(R.id.selectCuentaRowLayout);

        try {
            // Records that carry ACCTDESCR and ACCTBAL are shown from those keys, and others from
            // ADSC and AABAL, so two shapes of account record fit one row layout.
            if(data.getJSONObject(position).has("ACCTDESCR")){
                title.setText(String.valueOf(data.getJSONObject(position).get("ACCTDESCR")));
            }else{
                title.setText(String.valueOf(data.getJSONObject(position).get("ADSC")));
            }
            if(data.getJSONObject(position).has("ACCTBAL")){
                double mon = Double.parseDouble(String.valueOf(data.getJSONObject(position).get("ACCTBAL")));
                // Two decimal places are forced, so 1234.5 shows as $1,234.50 and 0.5 as $0.50.
                DecimalFormat formatter = new DecimalFormat("###,###,###,###,##0.00");
                String bal = "$" + formatter.format(mon);
                balance.setText(bal);
            }
            else{
                double mon = Double.parseDouble(String.valueOf(data.getJSONObject(position).get("AABAL")));
                DecimalFormat formatter = new DecimalFormat("###,###,###,###,##0.00");
                String bal = "$" + formatter.format(mon);
                balance.setText(bal);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The text is rebuilt from what the row shows. A row titled X with balance 250
                // sets the button to "X: $250.00".
                button.setText(title.getText().toString()+": "+balance.getText().toString());
                // position is the final parameter captured by this listener, so each row reports
                // its own index no matter how many rows getView builds later.
                pos = position;
            }
        });
        return vi;
    }
}
