/*
 * Fetches the member's postdated transfers from the server and shows them in a list. onAttach must
 * run before onCreateView, because the offline dialog there uses mainActivity. Without a network
 * connection, a dialog that cannot be cancelled sends the user back to the login screen; otherwise
 * conectAPI sends the request. The XML reply goes from responseListener to parsexml2, which fills
 * the adapter or shows the server's error message. Failed requests are re-sent while
 * RequestFailure.retry allows it.
 */
package com.norvivel.android.cooperativa.Fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;

import com.norvivel.android.cooperativa.Adapters.TransferenciaPosdataListAdapter;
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

public class TransferenciaPostdatadaFragment extends Fragment {
    /**
     * Holds the rows handed to the adapter. It is reset to an empty array in every onCreateView,
     * so a single-record reply is appended to an empty list.
     */
    JSONArray data;
    ErrorCodes errorCodes;
    TransferenciaPosdataListAdapter listAdapter;
    ListView listView;
    TextView noData;
    ProgressBar progressBar;
    MainActivity mainActivity;
    /**
     * One instance serves every onFailure call of this fragment, so whatever retry() tracks
     * carries over between attempts.
     */
    RequestFailure requestFailure = new RequestFailure();
    @Override
    public void onAttach(Context context) {
        // The cast throws ClassCastException if the fragment is hosted by any other activity.
        mainActivity = (MainActivity) context;
        mainActivity.tooltitle.setText("Transferencias Posdatadas");
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        // Sets the toolbar title again whenever the fragment returns to the foreground, because
        // other screens write to the same toolbar text.
        mainActivity = (MainActivity) getActivity();
        mainActivity.tooltitle.setText("Transferencias Posdatadas");
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_transferencia_postdatada, container, false);
        listView = view.findViewById(R.id.transferenciaPostdataListView);
        listAdapter = new TransferenciaPosdataListAdapter(getActivity());
        listView.setAdapter(listAdapter);
        noData = view.findViewById(R.id.textView16);
        progressBar = view.findViewById(R.id.transferenciaPosdatadasProgressBar);
        // Stays visible until parsexml2 finishes, a parse error occurs, or the retries run out.
        progressBar.setVisibility(View.VISIBLE);
        data = new JSONArray();
        errorCodes = new ErrorCodes();
        if (! CheckNetwork.isInternetAvailable(getActivity())){

            // Showing a dialog on an activity that is finishing can fail, so the dialog is skipped
            // in that case.
            if (!mainActivity.isFinishing()){
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setMessage("No tiene conexión al Internet")
                        .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                Intent i = new Intent(mainActivity,NewLoginActivity.class);
                                startActivity(i);
                                // Finishing the main activity keeps the back button from returning
                                // to this screen without a connection.
                                mainActivity.finish();
                            }
                        }).setCancelable(false).show();
            }
        }else {
            conectAPI();
        }

        return view;
    }

    private final OptimusHTTP.ResponseListener responseListener = new OptimusHTTP.ResponseListener() {
        @Override
        public void onSuccess(String response) {
            System.out.println(response);
            try {
                parsexml2(response);
            } catch (JSONException e) {
                e.printStackTrace();
                // parsexml2 hides the bar only when it returns normally, so it is hidden here
                // after a parse failure.
                progressBar.setVisibility(View.INVISIBLE);
                RequestFailure.show(getActivity());
            }
        }


        @Override
        public void onFailure(String error) {
            // Re-sends the whole request through conectAPI. The error is shown only once retry()
            // returns false.
            if (requestFailure.retry(getActivity())) {
                conectAPI();
            } else {
                progressBar.setVisibility(View.INVISIBLE);
                RequestFailure.show(getActivity());
            }
            System.out.println(error);
        }


    };

    /**
     * XML.toJSONObject turns repeated POSTREC elements into a JSONArray and a single one into a
     * JSONObject. For example, two records give an array of 2, and one record is wrapped into an
     * array of 1. A missing DI, RC, LST or POSTREC key throws JSONException, which onSuccess
     * handles.
     */
    public void parsexml2(String xml) throws JSONException {
        JSONObject jsonObject = XML.toJSONObject(xml);
        Log.d("data", String.valueOf(jsonObject));
        int rc = jsonObject.getJSONObject("DI").getInt("RC");
        if(rc == 0) {
            if (jsonObject.getJSONObject("DI").getJSONObject("LST").get("POSTREC") instanceof JSONArray) {
                data = (JSONArray) jsonObject.getJSONObject("DI").getJSONObject("LST").get("POSTREC");
                listAdapter.setData(data);
            } else if (jsonObject.getJSONObject("DI").getJSONObject("LST").get("POSTREC") instanceof JSONObject) {
                JSONObject postRec = jsonObject.getJSONObject("DI").getJSONObject("LST").getJSONObject("POSTREC");
                data.put(postRec);
                listAdapter.setData(data);
            }else {
                noData.setVisibility(View.VISIBLE);
            }
        }else {
            // Any RC other than 0 is mapped to a message by errorCodes.codes and shown in a dialog
            // that only the Ok button closes.
            if(!mainActivity.isFinishing()){
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setMessage(errorCodes.codes( jsonObject.getJSONObject("DI").getInt("RC")))
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).setCancelable(false).show();
            }
        }
        // Runs on every path that gets this far. An exception thrown above skips it, and
        // onSuccess hides the progress bar instead.
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Wraps the XML request, the cooperative number and the member number in a JSON object. It
     * then Base64-encodes the JSON and puts the result into the URL path of a GET request, so the
     * reply arrives later on responseListener.
     */
    public void conectAPI() {
        JSONObject jsonObject = new JSONObject();
        String base64 = "";
        try {
            jsonObject.put("coop", BaseURLClass.baseCoopNum);
            jsonObject.put("app","3");
            // The member number from MainActivity goes into USR, and REQ names the request.
            jsonObject.put("xml","<DI><IID>00100849</IID><LEN>00000099</LEN><REQ>POSDAT</REQ><FROM></FROM><TO></TO><AMNT></AMNT><FECINI></FECINI><FECFIN></FECFIN><FREC></FREC><TYPE>0</TYPE><SEQ></SEQ><USR>"+ MainActivity.numSocio+"</USR><SERV>0</SERV><VERSION>2.3</VERSION></DI>");
            jsonObject.put("socio", MainActivity.numSocio);
            Log.d("json", jsonObject.toString());
            // NO_WRAP keeps line breaks out of the encoded text, since it becomes part of the URL.
            base64 = android.util.Base64.encodeToString(jsonObject.toString().getBytes("UTF-8"), android.util.Base64.NO_WRAP);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.d("jsonbase64", base64);
        // Uri.encode escapes the Base64 characters '+', '/' and '='. For example, a string ending
        // in "==" appears as "%3D%3D" in the path.
        String url = BaseURLClass.baseURL+"/hb-hub/hbhub/"+Uri.encode(base64)+"/connect";
        List<HttpReq> reqList = new ArrayList<>();

        // Request params
        ArrayMap<String, String> paramsMap = new ArrayMap<>();

        OptimusHTTP optimusHTTP = new OptimusHTTP(getActivity());
        // Each timeout is 30000 ms, that is 30 seconds.
        optimusHTTP.setConnectTimeout(30000);
        optimusHTTP.setReadTimeout(30000);
        optimusHTTP.enableDebugging();
        // A GET with an empty params map, so all data travels in the URL.
        optimusHTTP.setMethod(OptimusHTTP.METHOD_GET);
        optimusHTTP.setHeaderMap(BaseURLClass.getHeaderMap());
        try {
            // The request runs asynchronously. Its result reaches onSuccess or onFailure, not this
            // method.
            HttpReq httpReq = optimusHTTP.makeRequest(url, paramsMap, responseListener);

            if (httpReq != null) {
                reqList.add(httpReq);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
