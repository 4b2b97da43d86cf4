/*
 * Lists the member's ATM cards, fetched from the server hub when the view is created. onCreateView
 * shows the progress bar, sets up the list adapter and either shows an offline dialog that returns
 * to login or calls conectAPI. conectAPI puts an XML request and the member number into JSON,
 * Base64-encodes that into the URL path and sends it by GET. responseListener passes the reply to
 * parsexml2 or retries on failure. parsexml2 uses DI.ATMNUM and DI.ATMREC to fill the adapter,
 * shows a no-cards message, or shows the server's error text for a non-zero RC.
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

import com.norvivel.android.cooperativa.Adapters.TarjetasATMlistAdapter;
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

public class TarjetasAtmFragment extends Fragment {

    ListView listView;
    ProgressBar progressBar;
    TarjetasATMlistAdapter atMlistAdapter;
    TextView nohay;
    /**
     * A new array each time the view is built; it holds the ATMREC records given to the adapter.
     */
    JSONArray data;
    ErrorCodes errorCodes;
    /**
     * One instance per fragment; its retry answer on each failure decides whether conectAPI runs
     * again.
     */
    RequestFailure requestFailure = new RequestFailure();

    MainActivity mainActivity;

    @Override
    public void onAttach(Context context) {
        // Throws ClassCastException if the host activity is not MainActivity; the toolbar title is
        // set as soon as the fragment is attached.
        mainActivity = (MainActivity) context;
        mainActivity.tooltitle.setText("Tarjetas ATM");
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        // Refreshed from getActivity on every resume, and the ATM title written again so it is
        // current whenever this screen is in front.
        mainActivity = (MainActivity) getActivity();
        mainActivity.tooltitle.setText("Tarjetas ATM");
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootview = inflater.inflate(
                R.layout.fragment_tarjetas_atm, container, false);

        progressBar = rootview.findViewById(R.id.tarjetasATMprogressBar);
        listView = rootview.findViewById(R.id.tarjetasATMlistView);

        // Stays visible until a reply is parsed, or the request fails or its reply can't be read.
        progressBar.setVisibility(View.VISIBLE);

        nohay = rootview.findViewById(R.id.tarjetasATMnoHay);

        atMlistAdapter = new TarjetasATMlistAdapter(getActivity());
        listView.setAdapter(atMlistAdapter);

        // Cleared here so that a reply with a single ATMREC appends to an empty list.
        data = new JSONArray();
        errorCodes = new ErrorCodes();

        // Check Network Connection
        if (!CheckNetwork.isInternetAvailable(getActivity())) {
            // Showing a dialog for an activity that is already finishing can fail, so the warning
            // is dropped in that case.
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
                // A JSONException, for example a missing DI, RC or ATMNUM, or an ATMREC that is
                // neither an array nor an object, is reported to the member below.
                parsexml2(response);
            } catch (JSONException e) {
                e.printStackTrace();
                progressBar.setVisibility(View.INVISIBLE);
                RequestFailure.show(getActivity());
            }
        }

        @Override
        public void onFailure(String response) {
            // On an allowed retry the same listener gets the next reply, and the progress bar
            // keeps spinning until then.
            if (requestFailure.retry(getActivity())) {
                conectAPI();
            } else {
                progressBar.setVisibility(View.INVISIBLE);
                RequestFailure.show(getActivity());
            }
            System.out.println(response);
        }
    };

    public void parsexml2(String xml) throws JSONException {
        // In the converted JSON, repeated ATMREC elements form a JSONArray, while a single one
        // stays a JSONObject.
        JSONObject jsonObject = XML.toJSONObject(xml);
        Log.d("jsonObject", String.valueOf(jsonObject));
        if (jsonObject.getJSONObject("DI").getInt("RC") == 0) {
            // ATMNUM decides whether any records are read: at 0 or below, ATMREC is never touched
            // and only the no-cards text is set.
            if (jsonObject.getJSONObject("DI").getInt("ATMNUM") > 0) {
                // Several cards come as an array used directly. One card comes as an object
                // appended to the empty data array, giving a one-element list; anything else
                // throws from getJSONObject.
                if (jsonObject.getJSONObject("DI").get("ATMREC") instanceof JSONArray) {
                    data = jsonObject.getJSONObject("DI").getJSONArray("ATMREC");
                    atMlistAdapter.setData(data);
                } else {

                    data.put(jsonObject.getJSONObject("DI").getJSONObject("ATMREC"));
                    atMlistAdapter.setData(data);
                }
            } else {
                nohay.setText("No hay Tarjetas ATM");
            }
        } else {
            // Any non-zero RC is turned into message text by ErrorCodes and shown with a single
            // dismiss button.
            if (!mainActivity.isFinishing()) {
                new AlertDialog.Builder(mainActivity)
                        .setMessage(errorCodes.codes(jsonObject.getJSONObject("DI").getInt("RC")))
                        .setPositiveButton("Ok", (dialog, which) -> dialog.dismiss()).setCancelable(false)
                        .show();
            }
        }

        // Skipped when parsing throws; onSuccess then hides the progress bar.
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs from onCreateView and again from onFailure whenever a retry is allowed; each call
     * builds a separate OptimusHTTP request.
     */
    public void conectAPI() {
        // Params sent to the server, Base64-encoded into the URL
        JSONObject jsonParams = new JSONObject();
        String encodedString = "";

        try {
            jsonParams.put("coop", BaseURLClass.baseCoopNum);
            jsonParams.put("app", "3");
            // The member number is sent twice: as USR inside the XML and as the separate socio
            // field.
            jsonParams.put("xml", "<DI><IID>00786723</IID><LEN>00000099</LEN><REQ>ATMANUL</REQ><ATMTYPE>0</ATMTYPE><USR>" + MainActivity.numSocio + "</USR><SERV>0</SERV><VERSION>2.3</VERSION></DI>");
            jsonParams.put("socio", MainActivity.numSocio);


            Log.d("json", jsonParams.toString());
            byte[] data = jsonParams.toString().getBytes("UTF-8");
            // With NO_WRAP the encoded text has no line breaks that would otherwise end up in the
            // URL.
            encodedString = Base64.encodeToString(data, Base64.NO_WRAP);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Log.d("jsonbase64", encodedString);

        // Uri.encode escapes the '/', '+' and '=' that Base64 may produce, e.g. '=' becomes '%3D',
        // so the payload doesn't split the path.
        String URL = BaseURLClass.baseURL + "/hb-hub/hbhub/" + Uri.encode(encodedString) + "/connect";

        // No extra query data
        ArrayMap<String, String> queryMap = new ArrayMap<>();

        // Holds the built requests
        ArrayList<HttpReq> HttpReqListArray = new ArrayList<>();

        OptimusHTTP optimusHTTP = new OptimusHTTP(getActivity());
        // Values are milliseconds: 30000 gives 30 seconds each for connecting and for reading.
        optimusHTTP.setConnectTimeout(30000);
        optimusHTTP.setReadTimeout(30000);
        optimusHTTP.enableDebugging();
        optimusHTTP.setMethod(OptimusHTTP.METHOD_GET);
        optimusHTTP.setHeaderMap(BaseURLClass.getHeaderMap());

        // Build the new HttpReq using makeRequest() method
        try {
            // responseListener receives this request's outcome, either onSuccess with the body or
            // onFailure.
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
