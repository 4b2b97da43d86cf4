/*
 * Loads the member's accounts through two chained GET requests, started once the view is built.
 * The first request fetches a cooperative parameter, and the first line of its reply is kept in
 * showAcciones. Its success path runs through parsexml straight into the second request, which
 * wraps a USRSUM XML request in Base64 JSON for the hub. parsexml2 parses that reply and either
 * fills the shared JSONArray data and hands it, with showAcciones, to the list adapter, or shows
 * an empty-list message or an error dialog. Each request retries through its own RequestFailure
 * before giving up.
 */
package com.norvivel.android.cooperativa.Fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;

import com.norvivel.android.cooperativa.Adapters.CuentasListAdapter;
import com.norvivel.android.cooperativa.MainActivity;
import com.norvivel.android.cooperativa.NewLoginActivity;
import com.norvivel.android.cooperativa.R;
import com.norvivel.android.cooperativa.Utility.BaseURLClass;
import com.norvivel.android.cooperativa.Utility.CheckNetwork;
import com.norvivel.android.cooperativa.Utility.ErrorCodes;
import com.norvivel.android.cooperativa.Utility.RequestFailure;

import github.nisrulz.optimushttp.HttpReq;
import github.nisrulz.optimushttp.OptimusHTTP;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Objects;

import stleary.org.json.JSONArray;
import stleary.org.json.JSONException;
import stleary.org.json.JSONObject;
import stleary.org.json.XML;

public class CuentasFragment extends Fragment {

    ListView listView;
    CuentasListAdapter cuentasListAdapter;

    /**
     * Rows given to the adapter: either replaced by an ADATA array or extended by a single ADATA
     * object in parsexml2.
     */
    JSONArray data;
    ProgressBar progressBar;
    MainActivity mainActivity;
    ErrorCodes errorCodes;

    /**
     * First line of the parameter reply. conectSecondAPI is called only after responseListener2
     * has set it, so it is already assigned when parsexml2 passes it to the adapter.
     */
    String showAcciones;
    TextView nohaycuentas;
    /**
     * requestFailure serves the summary request and paramFailure the parameter request; each
     * failure listener asks only its own instance whether to send again.
     */
    RequestFailure requestFailure = new RequestFailure();
    RequestFailure paramFailure = new RequestFailure();

    @Override
    public void onAttach(Context context) {
        // The cast throws ClassCastException if the host activity is not a MainActivity.
        mainActivity = (MainActivity) context;
        mainActivity.tooltitle.setText("Cuentas");
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        // The title is set again on every resume, not only on first attach.
        mainActivity = (MainActivity) getActivity();
        mainActivity.tooltitle.setText("Cuentas");
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cuentas, container, false);

        nohaycuentas = rootView.findViewById(R.id.noHayCuentas);
        listView = rootView.findViewById(R.id.cuentasListView);
        progressBar = rootView.findViewById(R.id.cuentasProgressBar);

        cuentasListAdapter = new CuentasListAdapter(getActivity());
        listView.setAdapter(cuentasListAdapter);

        // A fresh empty array on each view creation, so a single ADATA object in parsexml2 becomes
        // a one-element list.
        data = new JSONArray();
        errorCodes = new ErrorCodes();

        progressBar.setVisibility(View.VISIBLE);

        // Without a connection no request is sent. The dialog can only be closed with Ok, which
        // opens the login screen and finishes MainActivity. The dialog is skipped while
        // MainActivity is finishing.
        if (!CheckNetwork.isInternetAvailable(getActivity())) {//returns true if internet available
            if (!mainActivity.isFinishing()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mainActivity);
                alertDialog.setMessage("No tiene conexión al Internet")
                        .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.dismiss();
                                Intent intent = new Intent(mainActivity, NewLoginActivity.class);
                                startActivity(intent);
                                mainActivity.finish();

                            }
                        }).setCancelable(false).show();
            }
        } else {
            conectAPI();
        }

        return rootView;

    }

    /**
     * Called with the response on successful completion or failure of the account summary request.
     */
    private final OptimusHTTP.ResponseListener responseListener = new OptimusHTTP.ResponseListener() {
        @Override
        public void onSuccess(String response) {
            System.out.println(response);

            // A JSONException from parsexml2 ends the load without a retry: the progress bar is
            // hidden and the failure is shown.
            try {
                parsexml2(response);
            } catch (JSONException e) {
                e.printStackTrace();
                progressBar.setVisibility(View.INVISIBLE);
                RequestFailure.show(getActivity());
            }
        }

        @Override
        public void onFailure(String response) {
            // On true the summary request is sent again with a newly built URL; otherwise loading
            // stops here.
            if (requestFailure.retry(getActivity())) {
                conectSecondAPI();
            } else {
                progressBar.setVisibility(View.INVISIBLE);
                RequestFailure.show(getActivity());
            }
            System.out.println(response);
        }
    };

    /**
     * Converts the XML reply to JSON and expects a root DI element with an integer RC. A missing
     * DI or RC throws JSONException, which the caller reports to the member.
     */
    public void parsexml2(String response) throws JSONException {

        // XML.toJSONObject turns a lone child element into a JSONObject, repeated elements into a
        // JSONArray and an empty element into an empty string, which is why ADATA is checked three
        // ways below.
        JSONObject jsonObject = XML.toJSONObject(response);

        JSONObject di = jsonObject.getJSONObject("DI");

        Log.d("jsonObject", jsonObject.toString());
        Log.d("RCcuentas",String.valueOf((jsonObject.getJSONObject("DI").getInt("RC"))));


            if (jsonObject.getJSONObject("DI").getInt("RC") == 0) {

                // An empty ADATA element becomes "" and means there are no accounts. An absent
                // ADATA makes get throw JSONException, which the listener reports.
                if (!Objects.equals(String.valueOf((di.get("ADATA"))), "")) {

                    // Several accounts arrive as an array, which replaces data outright.
                    if (di.get("ADATA") instanceof JSONArray){

                        data = di.getJSONArray("ADATA");

                        cuentasListAdapter.setData(data, showAcciones);

                    }else {

                        // A single account arrives as a lone object and is appended to the empty
                        // data array.
                        data.put(di.getJSONObject("ADATA"));

                        cuentasListAdapter.setData(data, showAcciones);

                    }

                } else {

                    nohaycuentas.setText("No existen cuentas");

                }

                // The bar is hidden in every RC 0 outcome, including the no-accounts case.
                progressBar.setVisibility(View.INVISIBLE);

            } else {

                // For a non-zero RC the message comes from ErrorCodes.codes. The list stays empty
                // and Ok only closes the dialog.
                if (!mainActivity.isFinishing()) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mainActivity);
                    alertDialog.setMessage(errorCodes.codes(di.getInt("RC")))
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    dialog.dismiss();

                                }
                            }).setCancelable(false).show();
                }

                progressBar.setVisibility(View.INVISIBLE);
            }


    }

    /**
     * Continues the parameter request: showAcciones was already set by responseListener2, so this
     * method only logs it and starts the account summary request.
     */
    public void parsexml(String response) throws JSONException {

        Log.d("ACC", showAcciones);

        conectSecondAPI();

    }

    public void conectAPI(){

        // The parameter request is a plain GET with no header map and no query parameters, and its
        // reply goes to responseListener2.
        String url = BaseURLClass.baseURL + "/mobile099/service/params/" + BaseURLClass.baseCoopNum + "/param/COOP_ACCION";

        ArrayMap<String, String> paramsMap=new ArrayMap<String, String>();

        OptimusHTTP optimusHTTP=new OptimusHTTP(getActivity());

        optimusHTTP.enableDebugging();

        // 30 s connect and read timeouts, given in milliseconds.
        optimusHTTP.setConnectTimeout(30*1000);
        optimusHTTP.setReadTimeout(30*1000);
        optimusHTTP.setMethod(OptimusHTTP.METHOD_GET);

        ArrayList<HttpReq> currentReq = new ArrayList<>();
        try {
            HttpReq r = optimusHTTP.makeRequest(url,paramsMap, responseListener2);
            if (r!=null)
                currentReq.add(r);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final OptimusHTTP.ResponseListener responseListener2 = new OptimusHTTP.ResponseListener() {
        @Override
        public void onSuccess(String response) {
            System.out.println(response);

            // split always yields at least one element, so parts[0] is the whole reply when the
            // reply has no line break. For example, "S\nX" gives "S".
            String[] parts = response.split("\n");

            showAcciones = parts[0];

            try {
                parsexml(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(String response) {
            // After the last failed attempt the summary request is never sent.
            if (paramFailure.retry(getActivity())) {
                conectAPI();
            } else {
                progressBar.setVisibility(View.INVISIBLE);
                RequestFailure.show(getActivity());
            }
            System.out.println(response);
        }
    };

    public void conectSecondAPI() {
        // Stays empty if building the JSON or encoding it as UTF-8 throws; the request then goes
        // out with an empty path segment.
        String encoded = "";
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("coop",BaseURLClass.baseCoopNum);
            jsonObject.put("app","3");
            // numSocio is XML-escaped so characters such as < or & cannot break the DI envelope;
            // it is also sent unescaped as socio.
            jsonObject.put("xml","<DI><IID>00513722</IID><LEN>00000078</LEN><REQ>USRSUM</REQ><USR>" + XML.escape(MainActivity.numSocio) + "</USR><SERV>0</SERV><VERSION>2.3</VERSION></DI>");
            jsonObject.put("socio",MainActivity.numSocio);

            Log.d("json",jsonObject.toString());

            // NO_WRAP keeps the Base64 on one line, and Uri.encode below percent-escapes '+', '/'
            // and '=' so the payload fits in a single path segment.
            byte[] data = jsonObject.toString().getBytes("UTF-8");
            encoded = Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Log.d("jsonbase64", encoded);

        String url = BaseURLClass.baseURL + "/hb-hub/hbhub/" + Uri.encode(encoded) + "/connect";

        ArrayMap<String, String> paramsMap=new ArrayMap<String, String>();

        OptimusHTTP optimusHTTP=new OptimusHTTP(getActivity());

        optimusHTTP.enableDebugging();

        optimusHTTP.setConnectTimeout(30*1000);
        optimusHTTP.setReadTimeout(30*1000);
        optimusHTTP.setMethod(OptimusHTTP.METHOD_GET);
        // Unlike the parameter request, the hub request carries the header map from BaseURLClass.
        optimusHTTP.setHeaderMap(BaseURLClass.getHeaderMap());

        ArrayList<HttpReq> currentReq = new ArrayList<>();
        try {
            HttpReq r = optimusHTTP.makeRequest(url,paramsMap, responseListener);
            if (r!=null)
                currentReq.add(r);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
