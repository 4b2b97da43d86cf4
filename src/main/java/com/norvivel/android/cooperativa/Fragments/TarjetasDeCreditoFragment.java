/*
 * Shows the member's credit cards, requested from the server hub when the view is created.
 * onCreateView shows the progress bar, binds the list adapter and either shows an offline dialog
 * leading back to login or calls conectAPI. conectAPI wraps an XML request and the member number
 * in JSON, Base64-encodes it into the URL path and sends it by GET. responseListener hands the
 * reply to parseXml or retries on failure. parseXml fills the adapter from DI.LDATA along with
 * DI.IID, shows the server's error message for a non-zero RC, and shows a no-cards text whenever
 * the list ends up empty.
 */
package com.norvivel.android.cooperativa.Fragments;

import android.app.Fragment;
import android.content.Context;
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

import com.norvivel.android.cooperativa.Adapters.TarjetasListAdapter;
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

import stleary.org.json.JSONArray;
import stleary.org.json.JSONException;
import stleary.org.json.JSONObject;
import stleary.org.json.XML;

public class TarjetasDeCreditoFragment extends Fragment {


    ListView listView;
    ProgressBar progressBar;
    TarjetasListAdapter tarjetasListAdapter;
    MainActivity mainActivity;
    /**
     * Created empty per view; it then holds either the LDATA array or a single appended LDATA
     * object.
     */
    JSONArray data;
    ErrorCodes errorCodes;
    TextView noHayTarjetas;
    /**
     * Lives as long as the fragment and is asked on each failure whether another attempt is
     * allowed.
     */
    RequestFailure requestFailure = new RequestFailure();

    @Override
    public void onAttach(Context context) {
        // Requires a MainActivity host, since the cast throws ClassCastException otherwise; the
        // credit card title is set on attach.
        mainActivity = (MainActivity) context;
        mainActivity.tooltitle.setText("Tarjetas Crédito");
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        // Taken again from getActivity so the reference and the toolbar title match the current
        // host on every resume.
        mainActivity = (MainActivity) getActivity();
        mainActivity.tooltitle.setText("Tarjetas Crédito");
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootview = inflater.inflate(R.layout.fragment_tarjetas_de_credito, container, false);

        progressBar = rootview.findViewById(R.id.tarjetasCreditoProgressBar);
        // Hidden at the end of parseXml, or when the request fails or its reply can't be read.
        progressBar.setVisibility(View.VISIBLE);
        noHayTarjetas = rootview.findViewById(R.id.noHayTarjetasCredito);
        tarjetasListAdapter = new TarjetasListAdapter(getActivity());
        listView = rootview.findViewById(R.id.tarjetasCreditoList);

        listView.setAdapter(tarjetasListAdapter);

        // A fresh empty array per view, so a single-card reply becomes a one-element list.
        data = new JSONArray();
        errorCodes = new ErrorCodes();

        // Check Network Connection
        if (!CheckNetwork.isInternetAvailable(getActivity())) {
            // If the activity is already finishing, a dialog shown on it can fail, so it is not
            // shown.
            if (!mainActivity.isFinishing()) {
                new AlertDialog.Builder(mainActivity)
                        .setMessage("No tiene conexión al Internet")
                        .setNegativeButton("Ok", (dialog, which) -> {
                            dialog.dismiss();
                            Intent intent = new Intent(mainActivity, NewLoginActivity.class);
                            startActivity(intent);
                            mainActivity.finish();
                        })
                        .setCancelable(false)
                        .show();
            }
        } else {
            conectAPI();
        }

        return rootview;
    }

    private final OptimusHTTP.ResponseListener responseListener = new OptimusHTTP.ResponseListener() {

        @Override
        public void onSuccess(String response) {
            System.out.println(response);
            try {
                // Parsing errors, for example a missing DI, RC or LTOT, are caught here, and the
                // member sees the generic failure instead.
                parseXml(response);
            } catch (JSONException e) {
                e.printStackTrace();
                progressBar.setVisibility(View.INVISIBLE);
                RequestFailure.show(getActivity());
            }
        }

        @Override
        public void onFailure(String response) {
            // A permitted retry sends a new request that reports back to this same listener;
            // otherwise the failure is shown and the spinner hidden.
            if (requestFailure.retry(getActivity())) {
                conectAPI();
            } else {
                progressBar.setVisibility(View.INVISIBLE);
                RequestFailure.show(getActivity());
            }
            System.out.println(response);
        }
    };

    public void parseXml(String xml) throws JSONException {
        JSONObject jsonObject = XML.toJSONObject(xml);
        // DI is fetched once; a reply without a DI element throws here, and onSuccess handles the
        // exception.
        JSONObject DI = jsonObject.getJSONObject("DI");

        if (DI.getInt("RC") == 0) {
            // getInt throws when LTOT is missing or not numeric, so a successful reply must carry
            // it.
            int lTot = DI.getInt("LTOT");
            Log.d("jsonObject", String.valueOf(jsonObject));

            // Repeated LDATA elements convert to an array that becomes data; a single LDATA
            // converts to an object that is appended to the empty data array. The IID from the
            // reply is passed to the adapter in both cases.
            if (DI.get("LDATA") instanceof JSONArray) {
                data = DI.getJSONArray("LDATA");
                tarjetasListAdapter.setData(data, String.valueOf(DI.get("IID")));
            } else if (DI.get("LDATA") instanceof JSONObject) {
                data.put(DI.getJSONObject("LDATA"));
                tarjetasListAdapter.setData(data, String.valueOf(DI.get("IID")));
            } else {
                noHayTarjetas.setText("No existen tarjetas");
            }
        } else {
            if (!mainActivity.isFinishing()) {
                new AlertDialog.Builder(mainActivity)
                        .setMessage(errorCodes.codes(DI.getInt("RC")))
                        .setPositiveButton("Ok", (dialog, which) -> dialog.dismiss()).setCancelable(false)
                        .show();
            }
        }

        // Also covers the error path: after a non-zero RC the adapter never received data, its
        // count is 0, and the no-cards text appears beneath the dialog.
        if (tarjetasListAdapter.getCount() == 0) {
            noHayTarjetas.setText("No existen tarjetas");
        }
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Called from onCreateView and again from onFailure on each allowed retry; each call encodes
     * the parameters anew.
     */
    public void conectAPI() {
        // Params sent to the server, Base64-encoded into the URL
        JSONObject jsonParams = new JSONObject();
        String encodedString = "";

        try {
            jsonParams.put("coop", BaseURLClass.baseCoopNum);
            jsonParams.put("app", "3");
            // The member number appears as USR in the XML and again as the socio field.
            jsonParams.put("xml", "<DI><IID>00513722</IID><LEN>00000078</LEN><REQ>USRSUM</REQ><USR>" + MainActivity.numSocio + "</USR><SERV>0</SERV><VERSION>2.3</VERSION></DI>");
            jsonParams.put("socio", MainActivity.numSocio);


            Log.d("json", jsonParams.toString());
            byte[] data = jsonParams.toString().getBytes("UTF-8");
            // NO_WRAP leaves the Base64 text without line breaks so it fits in one URL segment.
            encodedString = Base64.encodeToString(data, Base64.NO_WRAP);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Log.d("jsonbase64", encodedString);

        // Uri.encode escapes Base64's '/', '+' and '=', e.g. '+' becomes '%2B', keeping the
        // payload a single path segment.
        String URL = BaseURLClass.baseURL + "/hb-hub/hbhub/" + Uri.encode(encodedString) + "/connect";

        // No extra query data
        ArrayMap<String, String> queryMap = new ArrayMap<>();

        // Holds the built requests
        ArrayList<HttpReq> HttpReqListArray = new ArrayList<>();

        OptimusHTTP optimusHTTP = new OptimusHTTP(getActivity());
        // Both timeouts are in milliseconds, so 30000 means 30 seconds to connect and 30 to read.
        optimusHTTP.setConnectTimeout(30000);
        optimusHTTP.setReadTimeout(30000);
        optimusHTTP.enableDebugging();
        optimusHTTP.setMethod(OptimusHTTP.METHOD_GET);
        optimusHTTP.setHeaderMap(BaseURLClass.getHeaderMap());

        // Build the new HttpReq using makeRequest() method
        try {
            // Whatever happens to this request is reported to responseListener through onSuccess
            // or onFailure.
            HttpReq httpReq = optimusHTTP.makeRequest(URL, queryMap, responseListener);
            if (httpReq != null) {
                // Add the newly created HttpReq to HttpReqListArray
                HttpReqListArray.add(httpReq);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
