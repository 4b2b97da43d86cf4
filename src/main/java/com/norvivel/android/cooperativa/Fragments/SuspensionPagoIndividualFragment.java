/*
 * Lists the member's individual checks for payment suspension. onCreateView wires the range label
 * to MainActivity.getRango. When online, it calls conectAPI, which sends a STPPAY request with
 * FLAG 1 for MainActivity.numSocio as a Base64 path segment of the hbhub URL. responseListener
 * hands the reply to parsexml, which either reads DI.INDV.CHK into the adapter or shows an error
 * dialog. Failed requests are resent through conectAPI while RequestFailure allows it, and the
 * progress bar is hidden when parsing finishes or the request finally fails.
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

import com.norvivel.android.cooperativa.Adapters.SuspensionPagoIndividualAdapter;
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

public class SuspensionPagoIndividualFragment extends Fragment {
    MainActivity mainActivity;
    ListView chequesIndividuales;
    SuspensionPagoIndividualAdapter suspensionPagoAdapter;
    /**
     * A click on this label hands control to MainActivity.getRango; this fragment does nothing
     * more with it.
     */
    TextView porRango;
    ProgressBar progressBar;
    /**
     * Starts empty in onCreateView; parsexml either replaces it with the CHK array or appends a
     * single CHK object to it.
     */
    JSONArray data;
    TextView noData;
    ErrorCodes errorCodes;
    /**
     * Kept for the fragment's life, so each retry call in responseListener uses the same object.
     */
    RequestFailure requestFailure = new RequestFailure();

    @Override
    public void onAttach(Context context) {
        mainActivity = (MainActivity)context;
        mainActivity.tooltitle.setText("Suspensión de Pagos");
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        mainActivity = (MainActivity)getActivity();
        mainActivity.tooltitle.setText("Suspensión de Pagos");
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_suspension_pago_individual, container, false);
        porRango = (TextView)view.findViewById(R.id.suspensionPagoIndividualRangoTextView);
        progressBar = (ProgressBar)view.findViewById(R.id.suspensionIndividualProgressBar);
        chequesIndividuales = (ListView)view.findViewById(R.id.suspensionPagoIndividualListView);
        noData = (TextView)view.findViewById(R.id.textView9);
        suspensionPagoAdapter =  new SuspensionPagoIndividualAdapter(getActivity());
        chequesIndividuales.setAdapter(suspensionPagoAdapter);
        data = new JSONArray();
        errorCodes = new ErrorCodes();

        // The listener is set before the network check, so the label responds even when offline.
        porRango.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               mainActivity.getRango();
            }
        });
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
    public void parsexml(String string)throws JSONException {
        // Repeated CHK elements become a JSONArray and a single one a JSONObject, hence the two
        // instanceof branches.
        JSONObject jsonObject = XML.toJSONObject(string);
        // RC 0 is success; any other code goes to ErrorCodes for the dialog text.
        int code = jsonObject.getJSONObject("DI").getInt("RC");
        if(code==0){
            // INDV and CHK must both be present. A missing one throws JSONException, and the
            // listener then hides the progress bar and shows the failure notice.
            if(jsonObject.getJSONObject("DI").getJSONObject("INDV").get("CHK") instanceof JSONArray){

                data = jsonObject.getJSONObject("DI").getJSONObject("INDV").getJSONArray("CHK");
                suspensionPagoAdapter.setData(data);
            }else if(jsonObject.getJSONObject("DI").getJSONObject("INDV").get("CHK") instanceof JSONObject){
                // Appending to the empty array from onCreateView turns one check into a
                // one-element list.
                data.put(jsonObject.getJSONObject("DI").getJSONObject("INDV").getJSONObject("CHK"));
                suspensionPagoAdapter.setData(data);
            }else{
                // When CHK is present but of another type, such as plain text, the no-data label
                // is shown and the adapter is left as it was.
                noData.setVisibility(View.VISIBLE);
            }
        }else{
            // handle errors
            if (!mainActivity.isFinishing()){
                new AlertDialog.Builder(mainActivity)
                        .setMessage(errorCodes.codes(jsonObject.getJSONObject("DI").getInt("RC")))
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

        // Reached after either branch, including after the error dialog has been shown.
        progressBar.setVisibility(View.INVISIBLE);
        // Logged only after the bar is hidden, so an earlier JSONException skips this log as well.
        Log.d("JSONpedro",String.valueOf(jsonObject));
    }
    public void conectAPI(){
        // Make Base64

        JSONObject postData = new JSONObject();
        String json = "";
        try {
            postData.put("coop", BaseURLClass.baseCoopNum);
            postData.put("app", "3");
            // Only USR varies: it carries MainActivity.numSocio, which is also sent as socio in
            // the outer JSON.
            postData.put("xml","<DI><IID>00298724</IID><LEN>00000099</LEN><REQ>STPPAY</REQ><FLAG>1</FLAG><USR>"+MainActivity.numSocio+"</USR><SERV>0</SERV><VERSION>2.3</VERSION></DI>");
            postData.put("socio", MainActivity.numSocio);
            Log.d("json", postData.toString());
            byte[] data = postData.toString().getBytes("UTF-8");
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
            // The reply reaches responseListener, which calls parsexml.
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
                parsexml(response);
            } catch (JSONException e) {
                e.printStackTrace();
                progressBar.setVisibility(View.INVISIBLE);
                RequestFailure.show(getActivity());
            }
        }

        @Override
        public void onFailure(String response) {
            // Each failure resends the full STPPAY request while RequestFailure.retry allows it.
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
