/*
 * Lists the member's loans. When a connection is available, onCreateView binds the list to
 * PrestamosListAdapter and calls conectAPI. conectAPI sends a USRSUM request for
 * MainActivity.numSocio as a Base64 path segment of the hbhub URL. responseListener passes the
 * reply to parseXml, which either gives the LDATA entries and the reply's IID to the adapter or
 * shows an error dialog. A failed request is resent through conectAPI while RequestFailure allows
 * it, and the progress bar is hidden when parsing ends or the request finally fails.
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

import com.norvivel.android.cooperativa.Adapters.PrestamosListAdapter;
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
import java.util.List;

import stleary.org.json.JSONArray;
import stleary.org.json.JSONException;
import stleary.org.json.JSONObject;
import stleary.org.json.XML;

public class PrestamosFragment extends Fragment {
    MainActivity mainActivity;
    ListView listView;
    PrestamosListAdapter prestamosListAdapter;
    /**
     * Starts as an empty array in onCreateView; parseXml either replaces it with the LDATA array
     * or appends the single LDATA object to it.
     */
    JSONArray data;
    ProgressBar progressBar;
    TextView noData;
    ErrorCodes errorCodes;
    /**
     * Kept for the fragment's life, so each retry call made by responseListener uses the same
     * object.
     */
    RequestFailure requestFailure = new RequestFailure();

    @Override
    public void onAttach(Context context) {
        mainActivity = (MainActivity) context;
        mainActivity.tooltitle.setText("Préstamos");
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        mainActivity = (MainActivity) getActivity();
        mainActivity.tooltitle.setText("Préstamos");
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_prestamos, container, false);
        prestamosListAdapter = new PrestamosListAdapter(getActivity());
        listView = (ListView)view.findViewById(R.id.prestamosListView);
        listView.setAdapter(prestamosListAdapter);
        progressBar = (ProgressBar)view.findViewById(R.id.prestamosProgressBar);
        progressBar.setVisibility(View.VISIBLE);
        noData = (TextView)view.findViewById(R.id.textView18);
        data = new JSONArray();
        errorCodes = new ErrorCodes();

        // Offline, no request is made. The dialog cannot be cancelled, and its button opens the
        // login screen and finishes MainActivity.
        if (!CheckNetwork.isInternetAvailable(getActivity())) {

            if (!mainActivity.isFinishing()){
                new AlertDialog.Builder(mainActivity)
                        .setMessage("No tiene conexión al Internet")
                        .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(mainActivity, NewLoginActivity.class);
                                startActivity(intent);
                                mainActivity.finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }


        }else{
            conectAPI();
        }
        return view;
    }

    public void parseXml(String string)throws JSONException {

        JSONObject jsonObject = XML.toJSONObject(string);
        JSONObject di = jsonObject.getJSONObject("DI");
        // Requires LTOT to be present and numeric. Otherwise JSONException stops parsing here, and
        // the listener hides the progress bar and shows the failure notice. The value is not kept.
        di.getInt("LTOT");
        // handle data
        Log.d("jsonObject", String.valueOf(jsonObject));
        int resCode = di.getInt("RC");
        if(resCode==0) {

            // org.json makes several LDATA elements a JSONArray and a single one a JSONObject; get
            // throws if LDATA is missing entirely.
            if(di.get("LDATA") instanceof JSONArray){
                data = di.getJSONArray("LDATA");
                // The reply's IID is passed along as text together with the rows.
                prestamosListAdapter.setData(data, String.valueOf(di.get("IID")));
            }else if(di.get("LDATA") instanceof JSONObject){
                // Appending to the empty array made in onCreateView turns a single loan into a
                // one-element list, for example [loan].
                data.put(di.getJSONObject("LDATA"));
                prestamosListAdapter.setData(data, String.valueOf(di.get("IID")));
            }else{
                // Any other LDATA value, such as plain text, leaves the adapter untouched and
                // shows the no-data label.
                noData.setVisibility(View.VISIBLE);
            }

        }else {
            // handle errors
            if (!mainActivity.isFinishing()){
                // The text comes from ErrorCodes for the nonzero RC, and the button only closes
                // the dialog.
                new AlertDialog.Builder(mainActivity)
                        .setMessage(errorCodes.codes(resCode))
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }

        }
        // Skipped if an earlier lookup throws; the listener then hides the progress bar.
        progressBar.setVisibility(View.INVISIBLE);
    }
    public void conectAPI(){
        // Make Base64

        JSONObject postData = new JSONObject();
        String json = "";
        try {
            postData.put("coop", BaseURLClass.baseCoopNum);
            postData.put("app", "3");
            // USR carries MainActivity.numSocio, which is also sent as socio in the outer JSON.
            postData.put("xml","<DI><IID>00513722</IID><LEN>00000078</LEN><REQ>USRSUM</REQ><USR>"+MainActivity.numSocio+"</USR><SERV>0</SERV><VERSION>2.3</VERSION></DI>");
            postData.put("socio", MainActivity.numSocio);
            Log.d("json", postData.toString());
            byte[] data = postData.toString().getBytes("UTF-8");
            // NO_WRAP keeps the encoded JSON on one line so it fits in the URL path.
            json = Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.d("jsonbase64", json);

        // connectar hbhub

        String myUrl = BaseURLClass.baseURL + "/hb-hub/hbhub/" + Uri.encode(json) + "/connect";
        ArrayMap<String, String> params = new ArrayMap<>();

        OptimusHTTP optimusHTTP = new OptimusHTTP(getActivity());
        optimusHTTP.setConnectTimeout(30*1000); // 30 sec
        optimusHTTP.setReadTimeout(30*1000); // 30 sec
        optimusHTTP.enableDebugging();
        optimusHTTP.setMethod(OptimusHTTP.METHOD_GET);
        optimusHTTP.setHeaderMap(BaseURLClass.getHeaderMap());
        List<HttpReq> reqList = new ArrayList<>();

        try {
            // The reply reaches responseListener, which calls parseXml.
            HttpReq request = optimusHTTP.makeRequest(myUrl, params, responseListener);
            if (request != null) {
                reqList.add(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private final OptimusHTTP.ResponseListener responseListener = new OptimusHTTP.ResponseListener() {
        @Override
        public void onSuccess(String response) {
            System.out.println(response);
            try {
                parseXml(response);
            } catch (JSONException e) {
                e.printStackTrace();
                progressBar.setVisibility(View.INVISIBLE);
                RequestFailure.show(getActivity());
            }
        }

        @Override
        public void onFailure(String response) {
            // A failure resends the same USRSUM request while RequestFailure.retry allows it.
            // After that, the progress bar is hidden and the failure notice is shown.
            if (requestFailure.retry(getActivity())) {
                conectAPI();
            } else {
                progressBar.setVisibility(View.INVISIBLE);
                RequestFailure.show(getActivity());
            }
            System.out.println(response);
        }
    };

}
