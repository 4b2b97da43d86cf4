/*
 * Shows the history of one loan account, using two chained requests to the hbhub endpoint. When a
 * connection is available, onCreateView calls conectAPI, which reads the account number from the
 * arguments and sends an ENV request. responseListener hands the ENV reply to parseXml2, which
 * takes the DBDT date from it and builds a one-month range ending on that date. parseXml2 then
 * sends an ACTHST request for the stored acctNum, and responseListener2 hands that reply to
 * parseXml for the list. The progress bar shown at creation stays visible until parseXml finishes
 * or a listener reports a failure.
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

import com.norvivel.android.cooperativa.Adapters.PrestamoHistorialListAdapter;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stleary.org.json.JSONArray;
import stleary.org.json.JSONException;
import stleary.org.json.JSONObject;
import stleary.org.json.XML;

public class PrestamoHistorialFragment extends Fragment {
    /**
     * Set in onAttach and again in onResume; used for the toolbar title and as the owner of every
     * dialog here.
     */
    MainActivity mainActivity;
    ProgressBar progressBar;
    PrestamoHistorialListAdapter prestamoHistorialListAdapter;
    ListView listView;
    /**
     * Holds the HDATA array from the ACTHST reply in the server's order; the adapter receives a
     * reversed copy, not this array.
     */
    JSONArray hist;
    TextView noData;
    /**
     * Set by conectAPI from the "anum" argument and read later by parseXml2, so the ENV request
     * must be sent before the ACTHST request is built.
     */
    String acctNum;
    ErrorCodes errorCodes;
    /**
     * Kept for the fragment's life, so each retry call in responseListener is made on the same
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
        // Resets the title each time the fragment resumes, not only when it is first attached.
        mainActivity = (MainActivity) getActivity();
        mainActivity.tooltitle.setText("Préstamos");
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_prestamo_historial, container, false);
        progressBar = (ProgressBar)view.findViewById(R.id.prestamoHistorialProgressBar);
        progressBar.setVisibility(View.VISIBLE);
        prestamoHistorialListAdapter = new PrestamoHistorialListAdapter(getActivity());
        listView = (ListView)view.findViewById(R.id.prestamoHistorialListView);
        noData = (TextView)view.findViewById(R.id.textView12);
        listView.setAdapter(prestamoHistorialListAdapter);
        errorCodes = new ErrorCodes();


        // Offline, nothing is requested and the progress bar stays visible. The dialog cannot be
        // cancelled, and its only button opens the login screen and finishes MainActivity.
        if (!CheckNetwork.isInternetAvailable(getActivity())) {
            // No dialog is built once MainActivity is finishing.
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


        }else {
            conectAPI();
        }
        return view;
    }

    /**
     * Parses the ACTHST reply. The HTOT content value is read only when RC is 0, so an error reply
     * without HTOT still reaches the error dialog.
     */
    public void parseXml(String string)throws JSONException {
        // org.json turns a repeated XML element into a JSONArray and a single one into a
        // JSONObject, which is why HDATA is tested with instanceof below.
        JSONObject jsonObject = XML.toJSONObject(string);
        Log.d("jsonObject", String.valueOf(jsonObject));
        JSONObject di = jsonObject.getJSONObject("DI");
        Log.d("di", String.valueOf(di));
        JSONArray data = new JSONArray();
        // RC 0 marks success; any other value is passed to ErrorCodes for the dialog text.
        if(di.getInt("RC")==0){
            // Throws JSONException when HTOT or its content value is absent, which ends parsing
            // here. The value itself is only logged.
            int rc =  di.getJSONObject("HTOT").getInt("content");
            Log.d("di", String.valueOf(rc));
            // get throws when HDATA is absent, so a success reply without HDATA goes to the
            // listener's catch rather than to the no-data branch.
            if(jsonObject.getJSONObject("DI").getJSONObject("HTOT").get("HDATA") instanceof JSONArray){

                hist = jsonObject.getJSONObject("DI").getJSONObject("HTOT").getJSONArray("HDATA");
                // Copies from the last index down, so the adapter gets the entries reversed: HDATA
                // [a, b, c] becomes [c, b, a].
                for(int i = hist.length()-1; i >= 0; i--) {
                    data.put(hist.get(i));
                }
            }else if(jsonObject.getJSONObject("DI").getJSONObject("HTOT").get("HDATA") instanceof JSONObject){
                // A lone entry is wrapped in a one-element array, so the adapter receives a
                // JSONArray in every branch.
                data.put(jsonObject.getJSONObject("DI").getJSONObject("HTOT").getJSONObject("HDATA"));
            }else{
                // Reached when HDATA is present but is neither an array nor an object, such as
                // plain text; the empty array is still passed to the adapter below.
                noData.setVisibility(View.VISIBLE);
            }

            // Runs after all three branches, so the list contents are replaced even when the array
            // is empty.
            prestamoHistorialListAdapter.setData(data);
        }else {
            // handle errors
            if (!mainActivity.isFinishing()){
                // The button only dismisses the dialog; the list stays empty and the member stays
                // on this screen.
                new AlertDialog.Builder(mainActivity)
                        .setMessage(errorCodes.codes(di.getInt("RC")))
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
        // The progress bar is hidden when parsing reaches this line. After an exception earlier,
        // the listener hides it.
        progressBar.setVisibility(View.INVISIBLE);
    }

    public void parseXml2(String response)throws JSONException {
        // Receives the ENV reply; its DI.DBDT value becomes the end date of the history range.
        JSONObject jsonObject = XML.toJSONObject(response);
        Log.d("jsonObjectENV", String.valueOf(jsonObject));
        // DBDT is read as an int, so it must be an all-digit yyyyMMdd value such as 20240315. A
        // non-numeric value throws JSONException, which the listener catches; it then hides the
        // progress bar and tells the member.
        String dbdtBefore =String.valueOf(jsonObject.getJSONObject("DI").getInt("DBDT"));
        // The same pattern parses DBDT and formats the start date, so STDT and ENDT share the
        // yyyyMMdd layout.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        Date date = null;
        try {
            date = formatter.parse(dbdtBefore);
            Log.d("dateBefore", String.valueOf(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Date normalizes out-of-range values. 20240315 gives 20240215, and 20240115 rolls back to
        // 20231215. 20240331 becomes February 31, which carries over to 20240302.
        date.setMonth(date.getMonth()-1);
        String newDate = formatter.format(date);
        Log.d("newDate", String.valueOf(newDate));
        // Make Base64

        JSONObject postData = new JSONObject();

        Log.d("OLDDATE", dbdtBefore);
        Log.d("NEWDATE", newDate);
        String json = "";
        try {
            postData.put("coop", BaseURLClass.baseCoopNum);
            postData.put("app", "3");
            // The requested range runs from one month before DBDT up to DBDT itself; ANUM is the
            // account read in conectAPI.
            postData.put("xml","<DI><IID>00513722</IID><LEN>00003296</LEN><ANUM>"+acctNum+"</ANUM><REQ>ACTHST</REQ><LANG>es</LANG><ATYP>0</ATYP><STDT>"+newDate+"</STDT><ENDT>"+dbdtBefore+"</ENDT><TYHST/><SEC/><USR>"+MainActivity.numSocio+"</USR><SERV>0</SERV><VERSION>2.3</VERSION></DI>");
            postData.put("socio", MainActivity.numSocio);

            Log.d("jsonHistorial", String.valueOf(postData));
            byte[] data = postData.toString().getBytes("UTF-8");
            json = Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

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
            // responseListener2 routes this reply to parseXml, and its onFailure does not resend
            // the request.
            HttpReq request = optimusHTTP.makeRequest(myUrl, params, responseListener2);
            if (request != null) {
                reqList.add(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void conectAPI(){
        // Make Base64
        JSONObject postData = new JSONObject();
        // The fragment's arguments must carry "anum". The value is kept in acctNum for the later
        // ACTHST request.
        acctNum = getArguments().getString("anum");
        String json = "";
        try {
            postData.put("coop", BaseURLClass.baseCoopNum);
            postData.put("app", "3");
            // ENV is sent first to learn DBDT; its reply reaches parseXml2 through
            // responseListener.
            postData.put("xml","<DI><IID>00009609</IID><LEN>00000084</LEN><REQ>ENV</REQ><LANG></LANG><EDTYP>1</EDTYP><SERV>0</SERV><VERSION>2.3</VERSION></DI>");
            postData.put("socio", MainActivity.numSocio);

            Log.d("jsonHistorial", String.valueOf(postData));
            byte[] data = postData.toString().getBytes("UTF-8");
            // NO_WRAP keeps the Base64 on one line so it can sit in a URL path segment. Default
            // Base64 can still contain '/' and '+', which are %-escaped where the URL is built.
            json = Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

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
            HttpReq request = optimusHTTP.makeRequest(myUrl, params, responseListener);
            if (request != null) {
                reqList.add(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles the ENV reply. On failure it calls conectAPI again while attempts are left, then
     * tells the member.
     */
    private final OptimusHTTP.ResponseListener responseListener = new OptimusHTTP.ResponseListener() {
        @Override
        public void onSuccess(String response) {
            System.out.println(response);
            try {
                // Any JSONException thrown in parseXml2, including one from a non-numeric DBDT,
                // lands in the catch below.
                parseXml2(response);
            } catch (JSONException e) {
                e.printStackTrace();
                progressBar.setVisibility(View.INVISIBLE);
                RequestFailure.show(getActivity());
            }
        }

        @Override
        public void onFailure(String response) {
            // A resend repeats only the ENV request; neither listener ever resends the ACTHST
            // request.
            if (requestFailure.retry(getActivity())) {
                conectAPI();
            } else {
                progressBar.setVisibility(View.INVISIBLE);
                RequestFailure.show(getActivity());
            }
            System.out.println(response);
        }
    };
    /**
     * Handles the ACTHST reply. A failure here hides the progress bar and tells the member.
     */
    private final OptimusHTTP.ResponseListener responseListener2 = new OptimusHTTP.ResponseListener() {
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
            // Unlike the ENV listener, there is no retry: the progress bar is hidden and the
            // failure notice is shown at once.
            progressBar.setVisibility(View.INVISIBLE);
            RequestFailure.show(getActivity());
            System.out.println(response);
        }
    };

}
