/*
 * Backs a selection dialog in which each row shows an entry's "content" text. Tapping a row closes
 * the dialog, copies that text onto the caller's button and records the row index in pos for the
 * caller to read. Unlike the other adapters in this package, it takes Android's org.json
 * JSONArray.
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

import org.json.JSONArray;
import org.json.JSONException;

public class PagosPaySelCuentaAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater = null;
    JSONArray data;
    Dialog dialog;
    Button button;
    /**
     * Index of the last tapped row; it stays at its default 0 until a tap, which is also the first
     * row's index.
     */
    public int pos;


    public PagosPaySelCuentaAdapter(Context context,Dialog dialog,Button button) {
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
        View row = inflater.inflate(R.layout.row_select_cuenta_pagos_pay, parent, false);
        final TextView textView = (TextView) row.findViewById(R.id.pagosPayCuentaRowText);
        LinearLayout selectLayout = (LinearLayout) row.findViewById(R.id.selectCuentaRowLayoutPagos);
            try {
                // String.valueOf accepts any value type under "content"; a missing key throws
                // JSONException, and the row keeps its layout text but stays tappable.
                String title = String.valueOf(data.getJSONObject(position).get("content"));
                textView.setText(title);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            selectLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // The button text is taken from the row's TextView at tap time, so a row whose
                    // fill failed copies the layout's text.
                    button.setText(textView.getText().toString());
                    pos = position;
                }
            });
        return row;
    }
}
