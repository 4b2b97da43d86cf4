/*
 * Lists the cooperative's contacts in a ListView through ContactAdapter. The contacts come from
 * the contactos_coop string resource when it is non-empty. Otherwise, after a connectivity check,
 * conectAPI fetches a JSON array over HTTP and responseListener hands it to parsexml, which fills
 * the adapter and closes the progress dialog. With no connectivity, or when the fetched text does
 * not parse, the user is sent back to NewLoginActivity.
 */
package com.norvivel.android.cooperativa;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.ArrayMap;

import com.norvivel.android.cooperativa.Adapters.ContactAdapter;
import com.norvivel.android.cooperativa.Utility.BaseURLClass;
import com.norvivel.android.cooperativa.Utility.CheckNetwork;
import com.norvivel.android.cooperativa.Utility.RequestFailure;

import github.nisrulz.optimushttp.HttpReq;
import github.nisrulz.optimushttp.OptimusHTTP;

import java.util.ArrayList;

import stleary.org.json.JSONArray;
import stleary.org.json.JSONException;

public class ContactanosActivity extends AppCompatActivity {

    ListView listView;
    ProgressDialog progressDialog;
    JSONArray data;
    ContactAdapter contactAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contactanos);
        //variables por reference al XML
        listView = findViewById(R.id.contactActListView);
        //empty JSONArray
        data = new JSONArray();
        //conecta la data con el Adaptador
        contactAdapter = new ContactAdapter(this);
        listView.setAdapter(contactAdapter);
        String contactos = this.getString(R.string.contactos_coop);
        // The resource text must be a JSON array; it is used as is, with no dialog and no network
        // request.
        if (!contactos.isEmpty()) {
            JSONArray newContactos = new JSONArray(contactos);
            contactAdapter.setData(newContactos);
        } else {
            // progressDialog is created only on this branch. This branch is also the only path to
            // conectAPI and so to parsexml, which dismisses the dialog.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Un momento..");
            progressDialog.setCancelable(false);
            progressDialog.show();
            if (!CheckNetwork.isInternetAvailable(this)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder
                        .setMessage("No tiene conexión al Internet")
                        .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The alert cannot be cancelled, so this button is its only way
                                // out; it closes this screen and opens the login.
                                Intent intent = new Intent(ContactanosActivity.this, NewLoginActivity.class);
                                dialog.dismiss();
                                finish();
                                startActivity(intent);
                            }
                        })
                        .setCancelable(false)
                        .show();
            } else conectAPI();
        }


    }

    /**
     * Returns true only when the whole text parses as a JSON array. Line breaks are removed first
     * because JSON does not allow raw ones inside string values, so a contact name split over two
     * lines would otherwise fail to parse. The finally block closes the dialog on both outcomes,
     * so callers need not.
     */
    public Boolean parsexml(String json) {
        Boolean done = false;
        json = json.replace("\n","");
        try {
            data = new JSONArray(json);
            contactAdapter.setData(data);
            done = true;
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            progressDialog.dismiss();
        }

        return done;
    }

    private final OptimusHTTP.ResponseListener responseListener = new OptimusHTTP.ResponseListener() {
        @Override
        public void onSuccess(String response) {
            System.out.println(response);
            // An unparsable response sends the user back to login with a short notice. A network
            // failure closes the dialog and tells the user (onFailure).
            if(!parsexml(response)){
                Toast.makeText(getApplication(), "Contactos no disponibles",
                        Toast.LENGTH_SHORT).show();
                Intent backToLogin = new Intent(ContactanosActivity.this, NewLoginActivity.class);
                // finish() only marks this screen to close, so the login launch on the next line
                // still happens.
                finish();
                startActivity(backToLogin);
            }
        }

        @Override
        public void onFailure(String response) {
            System.out.println(response);
            progressDialog.dismiss();
            RequestFailure.show(ContactanosActivity.this);
        }
    };

    /**
     * Sends one GET request to a path built from BaseURLClass.baseURL and
     * BaseURLClass.baseCoopNum, with a 30000 ms connect and read timeout. The reply arrives at
     * responseListener.
     */
    public void conectAPI() {
        //URL coopNum
        String URL = BaseURLClass.baseURL + "/mobile" + BaseURLClass.baseCoopNum + "/js/hdc/info_json.js";

        ArrayMap<String, String> params = new ArrayMap<String, String>();

        OptimusHTTP optimusHTTP = new OptimusHTTP(this);
        optimusHTTP.setConnectTimeout(30000);
        optimusHTTP.setReadTimeout(30000);
        optimusHTTP.enableDebugging();
        // The params map is left empty.
        optimusHTTP.setMethod(OptimusHTTP.METHOD_GET);


        //Create a Request Queue
        ArrayList<HttpReq> requests = new ArrayList<>();

        // Exceptions from makeRequest are only printed.
        try {
            HttpReq httpReq = optimusHTTP.makeRequest(URL, params, responseListener);
            if (null != httpReq)
                requests.add(httpReq);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
