/*
 * Renders branch contact entries from a JSON array inside MainActivity. Each row has a branch
 * name, two address lines, an e-mail button and a phone button. getView hides each widget whose
 * value is an empty string, underlines both buttons, and attaches click handlers: e-mail opens a
 * mailto view intent, and the phone button dials only when the CALL_PHONE permission is already
 * granted. The constructor casts the context to MainActivity, which is then used to request that
 * permission.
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

import com.norvivel.android.cooperativa.MainActivity;
import com.norvivel.android.cooperativa.R;

import stleary.org.json.JSONArray;
import stleary.org.json.JSONException;

public class ContactFragmentAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater = null;
    /**
     * Initialised to an empty array, so the list shows no rows before setData; getCount also
     * treats a later null as empty.
     */
    JSONArray data = new JSONArray();
    MainActivity activity;
    String[] permissions = new String[]{Manifest.permission.CALL_PHONE};
    /**
     * Request code passed with the CALL_PHONE permission request.
     */
    int requestPermission = 0;

    public ContactFragmentAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        activity = (MainActivity) context;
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
        // A new row is inflated for each position; convertView is not reused, so every row gets
        // fresh views and listeners.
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

            // Hidden with INVISIBLE, so an empty field still occupies its space in the row.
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
            // These lowercased values go into the URIs below, and the visible texts keep their
            // case. They remain "" when a JSONException interrupts the block, so a tap then builds
            // a URI with an empty address.
            emailPoder = String.valueOf(data.getJSONObject(position).get("email")).toLowerCase();
            telefonoPoder = String.valueOf(data.getJSONObject(position).get("telefono")).toLowerCase();
            email.setPaintFlags(email.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG );
            telefono.setPaintFlags(telefono.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Effectively final copies are needed for capture by the anonymous click listeners.
        String finalEmailStr = emailPoder;
        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The address is appended without encoding, followed by an empty subject and body.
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
                // Without the permission, this asks for it through MainActivity with request code
                // 0 and returns without dialling. The call happens only on a later tap once the
                // permission is granted.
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
