/*
 * Lists credit cards from the account records passed to setData, keeping only those whose LOANTYPE
 * is empty. Each card is shown with a brand logo, a masked number and a dollar balance. A tap on a
 * row hands that record's ANUM and the id stored by setData to MainActivity.getInfoTarjeta, so the
 * adapter must be created with a MainActivity as its context. The filtered rows pile up in the
 * adapter's own array, and getView reads them by position.
 */
package com.norvivel.android.cooperativa.Adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvivel.android.cooperativa.MainActivity;
import com.norvivel.android.cooperativa.R;

import java.text.DecimalFormat;
import java.util.Objects;

import stleary.org.json.JSONArray;
import stleary.org.json.JSONException;

public class TarjetasListAdapter extends BaseAdapter {

    LayoutInflater inflater = null;
    Context context;
    /**
     * Starts empty and is only appended to, so getCount never sees null here.
     */
    JSONArray data = new JSONArray();
    ImageView logo;
    /**
     * These view fields, like pos, are overwritten by every getView call and end up holding the
     * most recently built row. The click listener relies on the captured position instead.
     */
    TextView name, numero, fecha, balance;
    RelativeLayout tarjetaLayout;
    int pos;
    String iid;
    MainActivity mainActivity;

    public TarjetasListAdapter(Context context) {
        this.context = context;
        // The constructor throws ClassCastException if the context is anything other than a
        // MainActivity.
        mainActivity = ((MainActivity) context);
        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Each call appends the matching records to the existing array instead of replacing it, so
     * calling twice with the same input lists every card twice. A record without LOANTYPE throws
     * and is skipped. The id is kept in iid for the click handler.
     */
    public void setData(JSONArray data, String id){
        for (int i = 0; i < data.length(); i++) {
            try {
                if (Objects.equals(String.valueOf(data.getJSONObject(i).get("LOANTYPE")), "")) {
                    this.data.put(data.getJSONObject(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        this.iid = id;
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
        View vi = inflater.inflate(R.layout.row_tarjetas_credito,viewGroup,false);
        pos = position;

        numero = (TextView)vi.findViewById(R.id.tarjetaCreditoRowNumero);
        balance = (TextView)vi.findViewById(R.id.rowTarjetasCreditoBalance);
        logo = (ImageView)vi.findViewById(R.id.tarjetaCreditoLogo);
        tarjetaLayout = (RelativeLayout)vi.findViewById(R.id.tarjetaCreditoRowLayout);

        try {
            Log.d("logodesc", String.valueOf(data.getJSONObject(position).get("ADSC")));
            String que = String.valueOf(data.getJSONObject(position).get("ADSC"));
            // Only the first space-separated word picks the logo. "Visa ..." gives the Visa image,
            // "Master ..." gives the Mastercard image, and anything else leaves the layout's
            // default image.
            String[] parts = que.split(" ");
            Log.d("logodescSplit", parts[0]);

            if(Objects.equals(parts[0], "Visa")){
                logo.setImageResource(R.drawable.visa);
            }
            else if(Objects.equals(parts[0], "Master")){
                logo.setImageResource(R.drawable.mastercard);
            }

            double mon = Double.parseDouble(String.valueOf(data.getJSONObject(position).get("LBAL")));
            DecimalFormat formatter = new DecimalFormat("###,###,###,###,##0.00");
            String bal = "$" + formatter.format(mon);
            balance.setText(bal);
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }

        // This block has its own try, so a failure above does not stop the masked number from
        // being set.
        try {

            // An ANUM ending in 9876 shows as xxxx-xxxx-xxxx-9876. The number must have at least
            // four characters for substring to succeed.
            String maskNum = "xxxx-xxxx-xxxx-";
            String card = String.valueOf(data.getJSONObject(position).get("ANUM"));
            String last4 = card.substring(card.length() - 4);
            String cardNum = maskNum + last4;
            numero.setText(cardNum);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        tarjetaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // ANUM is read again from the record at the captured position, so the full
                    // number is sent rather than the masked text.
                    mainActivity.getInfoTarjeta(String.valueOf(data.getJSONObject(position).get("ANUM")), iid);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        return vi;
    }

}
