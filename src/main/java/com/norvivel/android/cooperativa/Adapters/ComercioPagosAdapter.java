/*
 * Shows a list of merchant payees from a JSON array. Each row shows the "content" text of the
 * nested PAYEE object and the PAYNAME value. This adapter uses the org.json classes rather than
 * the stleary package used by the other adapters, so setData needs that JSONArray type.
 */
package com.norvivel.android.cooperativa.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvivel.android.cooperativa.MainActivity;
import com.norvivel.android.cooperativa.R;

import org.json.JSONArray;
import org.json.JSONException;

public class ComercioPagosAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater = null;
    JSONArray data;
    MainActivity mainActivity;

    public ComercioPagosAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A context that is not a MainActivity throws ClassCastException here.
        mainActivity = (MainActivity) context;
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
        // A new row is inflated on each call and convertView is not reused.
        View vista = inflater.inflate(R.layout.row_comercios_pagos, parent,false);
        LinearLayout layout = (LinearLayout) vista.findViewById(R.id.comercioPagoLayout);
        TextView title = (TextView) vista.findViewById(R.id.titleComercioPagoRow);
        TextView payName = (TextView) vista.findViewById(R.id.payNameComercioPagoRow);

        try {
            title.setText(String.valueOf(data.getJSONObject(position).getJSONObject("PAYEE").get("content")));
            payName.setText(String.valueOf(data.getJSONObject(position).get("PAYNAME")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The listener returns at once. Registering it still makes the layout clickable, so taps
        // on the layout end here.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                return;
            }
        });


        return vista;
    }
}
