/*
 * Builds the destination list for a transfer dialog from two sources: account records passed to
 * setData and filtered by their NXFR value, and extra entries set with setDataExtra. Accounts are
 * listed first and extras after them, with positions continuing past the last account. A tap
 * closes the dialog, writes the chosen entry onto the button and stores its position in pos. A
 * caller can therefore tell an extra (pos at or beyond data.length()) from an account.
 */
package com.norvivel.android.cooperativa.Adapters;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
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

public class TransferenciaCuentaDestinoAdapter extends BaseAdapter {

    LayoutInflater inflater = null;
    Context context;
    /**
     * Public so callers can look up the chosen account by pos. Only setData adds to it, and only
     * by appending.
     */
    public JSONArray data = new JSONArray();
    /**
     * Replaced as a whole by setDataExtra, unlike data, which only grows.
     */
    public JSONArray extras  = new JSONArray();
    public int pos;
    Dialog dialog;
    Button button;

    public TransferenciaCuentaDestinoAdapter(Context context,  Dialog dialog, Button button) {
        this.context = context;
        this.dialog = dialog;
        this.button = button;
        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Appends to existing rows rather than replacing them. An empty NXFR or NXFR 1 keeps the
     * record, NXFR 0 drops it, and any other integer also keeps it. For NXFR values "", 1, 0 and
     * 2, the first, second and fourth records are kept. A missing or non-numeric NXFR throws
     * inside the loop, and only that record is skipped.
     */
    public void setData(JSONArray data){
        for (int i = 0; i < data.length() ; i++) {
            try {

                // The empty-string test runs first, so getInt is never tried on "".
                if (Objects.equals(String.valueOf(data.getJSONObject(i).get("NXFR")), "") || data.getJSONObject(i).getInt("NXFR") == 1){
                    this.data.put(data.getJSONObject(i));
                    notifyDataSetChanged();

                } else if (data.getJSONObject(i).getInt("NXFR") == 0) {
                    // accounts with NXFR 0 are left out
                } else {
                    this.data.put(data.getJSONObject(i));
                    notifyDataSetChanged();

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        notifyDataSetChanged();
    }


    public void setDataExtra(JSONArray extra){
        this.extras = extra;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {

        // Extras count only when data is non-null. With 3 accounts and 2 extras the list has 5
        // rows, and positions 3 and 4 are extras.
        if(data != null) {
            if(extras != null) {
                return data.length()+extras.length();
            } else {
                return data.length();
            }

        }
        return 0;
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
        // Positions past the accounts map into extras by subtracting the account count. With 3
        // accounts, position 3 reads extras index 0.
        if(position >= data.length()) {
            Log.d("position", String.valueOf(position));
            try {
                title.setText(String.valueOf(extras.getJSONObject(position-data.length()).get("XDESCR")));
                // Extras have no balance, so the balance view is removed and the button later
                // receives the XDESCR title alone.
                balance.setVisibility(View.GONE);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    button.setText(title.getText().toString());
                    pos = position;
                }
            });

        } else {
            try {
                title.setText(String.valueOf(data.getJSONObject(position).get("ADSC")));
                double mon = Double.parseDouble(String.valueOf(data.getJSONObject(position).get("AABAL")));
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
        }

        return vi;
    }
}
