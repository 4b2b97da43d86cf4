/*
 * Renders branch contact entries from a JSON array for ContactanosActivity. Each row has a branch
 * name, two address lines, an e-mail button and a phone button. getView hides each widget whose
 * value is an empty string, underlines both buttons, and wires them: e-mail opens a mailto view
 * intent, and the phone button places a call only once the CALL_PHONE permission is granted. The
 * constructor requires the context to be a ContactanosActivity, since the permission request goes
 * through it.
 */
package com.norvivel.android.cooperativa.Adapters;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.norvivel.android.cooperativa.ContactanosActivity;
import com.norvivel.android.cooperativa.R;

import stleary.org.json.JSONArray;
import stleary.org.json.JSONException;

public class ContactAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater = null;
    /**
     * Starts as an empty array, so getCount is 0 before setData; the null check in getCount still
     * covers setData(null).
     */
    JSONArray data = new JSONArray();
    ContactanosActivity activity;
    /**
     * The single permission requested when a call is attempted without it; requestPermission is
     * the request code, 0.
     */
    String[] permissions = new String[]{Manifest.permission.CALL_PHONE};
    int requestPermission = 0;

    public ContactAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        activity = (ContactanosActivity) context;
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
        View vista = inflater.inflate(R.layout.row_contact, parent,false);
        TextView nameSucursal = (TextView) vista.findViewById(R.id.contactanosRowName);
        TextView direccionUno = (TextView) vista.findViewById(R.id.contactanosRowDireccion);
        TextView direccionDos = (TextView) vista.findViewById(R.id.contactanosRowDireccionTwo);
        Button email = (Button) vista.findViewById(R.id.contactanosRowEmail);
        Button telefono = (Button) vista.findViewById(R.id.contactanosRowNumero);
        String emailPoder = "", telefonoPoder = "";
        try {
            String nombreSucursal = String.valueOf(data.getJSONObject(position).get("sucursal"));
            String direccion1 = String.valueOf(data.getJSONObject(position).get("direccion1"));
            String direccion2 = String.valueOf(data.getJSONObject(position).get("direccion2"));
            String correo = String.valueOf(data.getJSONObject(position).get("email"));
            String tel = String.valueOf(data.getJSONObject(position).get("telefono"));

            // INVISIBLE hides an empty widget but keeps its space in the row, unlike GONE, which
            // would collapse it.
            if("".equals(nombreSucursal)) {nameSucursal.setVisibility(TextView.INVISIBLE);}
            if("".equals(direccion1)) {direccionUno.setVisibility(TextView.INVISIBLE);}
            if("".equals(direccion2)) {direccionDos.setVisibility(TextView.INVISIBLE);}
            if("".equals(correo)) {email.setVisibility(Button.INVISIBLE);}
            if("".equals(tel)) {telefono.setVisibility(Button.INVISIBLE);}

            nameSucursal.setText(nombreSucursal);
            direccionUno.setText(direccion1);
            direccionDos.setText(direccion2);
            email.setText(correo);
            telefono.setText(tel);
            // Lowercased copies feed the intents below, while the button labels keep the original
            // case. If a JSONException stops the block first, both stay "", and the URIs are built
            // with no address.
            emailPoder = String.valueOf(data.getJSONObject(position).get("email")).toLowerCase();
            telefonoPoder = String.valueOf(data.getJSONObject(position).get("telefono")).toLowerCase();
            email.setPaintFlags(email.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG );
            telefono.setPaintFlags(telefono.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Copied into effectively final locals so the anonymous listeners can capture them.
        String finalEmailStr = emailPoder;
        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The subject and body are empty, and the address is concatenated into the URI as
                // is.
                Uri data = Uri.parse("mailto:"+ finalEmailStr +"?subject=&body=");
                intent.setData(data);
                context.startActivity(intent);

            }
        });

        String finalNumStr = telefonoPoder;
        telefono.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+finalNumStr));
                // Without the permission, this asks for it with request code 0 and returns without
                // calling. The user must tap again after granting, because the intent is not
                // retried here.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, permissions, requestPermission);
                    return;
                }
                context.startActivity(intent);

            }
        });



        return vista;
    }
}
