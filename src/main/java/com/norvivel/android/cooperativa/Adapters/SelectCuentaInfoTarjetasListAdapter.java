/*
 * Backs an account-picker dialog in which each row shows an account's CTADSC description and its
 * CTABAL balance in dollars. Tapping a row closes the dialog, writes "description: balance" onto
 * the caller's button and stores the row index in pos. The caller reads pos after the dialog
 * closes to learn which entry of the array it passed to setData was picked.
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

public class SelectCuentaInfoTarjetasListAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater = null;
    JSONArray data;
    Dialog dialog;
    Button button;
    /**
     * Defaults to 0 until a tap, which is the same as the first row's index, so the value alone
     * does not show whether any row was chosen.
     */
    public int pos;


    public SelectCuentaInfoTarjetasListAdapter(Context context,Dialog dialog,Button button) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.dialog = dialog;
        this.button = button;

    }

    public void setData(JSONArray data) {
        this.data = data;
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
        View row = inflater.inflate(R.layout.row_select_cuenta, parent, false);
        final TextView title = (TextView) row.findViewById(R.id.selectCuentaRowTitle);
        final TextView balance = (TextView) row.findViewById(R.id.selectCuentaRowBalance);
        LinearLayout selectLayout = (LinearLayout) row.findViewById(R.id.selectCuentaRowLayout);
        try {
            title.setText(String.valueOf(data.getJSONObject(position).get("CTADSC")));
            // The 0 before the point keeps a leading zero, so 0.5 becomes "$0.50".
            DecimalFormat formatter = new DecimalFormat("###,###,###,###,##0.00");
            // CTABAL may be a number or a string; both 1250 and "1250" format to "1,250.00".
            String formattedAmount = formatter.format(Double.parseDouble(String.valueOf(data.getJSONObject(position).get("CTABAL"))));
            balance.setText("$"+formattedAmount);
        } catch (JSONException e) {
            // A missing key leaves the row partly filled with layout text, yet the row stays
            // selectable.
            e.printStackTrace();
        }
        selectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Built from the TextViews at tap time, so a row titled with some description and
                // a balance of 1250 sets the button to that description followed by ": $1,250.00".
                button.setText(title.getText().toString()+": "+balance.getText().toString());
                pos = position;
            }
        });
        return row;
    }
}
