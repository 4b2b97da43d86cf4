/*
 * Loads and lists the member's certificates. onCreateView sets up the list and shows the progress
 * bar. If the network check fails, a dialog sends the user to the login screen and finishes the
 * activity; otherwise conectAPI sends a USRSUM request for MainActivity.numSocio. The
 * responseListener passes the body to parsexml2, which either fills the adapter or shows the
 * ErrorCodes message for the return code. On transport failure it calls conectAPI again while
 * RequestFailure allows a retry.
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

import com.norvivel.android.cooperativa.Adapters.CertificadosListAdapter;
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

public class CertificadosFragment extends Fragment {

    MainActivity mainActivity;
    ProgressBar progressBar;
    CertificadosListAdapter certificadosListAdapter;
    ListView listView;
    /**
     * Set to an empty array in onCreateView. A single-record response is appended to it, while a
     * multi-record response replaces it with the parsed array.
     */
    JSONArray data;
    ErrorCodes errorCodes;
    TextView nohay;
    /**
     * One instance for the fragment's life; onFailure asks it on each failure whether conectAPI
     * should be called again.
     */
    RequestFailure requestFailure = new RequestFailure();

    @Override
    public void onAttach(Context context) {
        // The host must be MainActivity or this cast throws ClassCastException. The title is set
        // on attach and again in onResume, so it is restored when the fragment comes back to the
        // front.
        mainActivity = (MainActivity) context;
        mainActivity.tooltitle.setText("Certificados");
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        mainActivity = (MainActivity) getActivity();
        mainActivity.tooltitle.setText("Certificados");
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_certificados, container, false);

        certificadosListAdapter=new CertificadosListAdapter(getActivity());
        listView=(ListView)view.findViewById(R.id.certificadosListView);
        listView.setAdapter(certificadosListAdapter);
        progressBar=(ProgressBar)view.findViewById(R.id.certificadosProgressBar);
        progressBar.setVisibility(View.VISIBLE);
        data=new JSONArray();
        errorCodes=new ErrorCodes();
        nohay=(TextView)view.findViewById(R.id.noHayCertificados);

        //check network
        if(!CheckNetwork.isInternetAvailable(getActivity())){
            // The dialog is built only while the activity is not finishing. When it is finishing,
            // nothing is shown and the progress bar stays visible.
            if (mainActivity.isFinishing()) {
            } else {

                AlertDialog alertDialog = new AlertDialog.Builder(mainActivity)
                        .setMessage("No tiene conexión al Internet")
                        .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The dialog cannot be cancelled, so Ok is the only way out: it
                                // opens the login screen and finishes MainActivity.
                                Intent intent =new Intent(mainActivity,NewLoginActivity.class);
                                startActivity(intent);
                                mainActivity.finish();
                            }
                        }).setCancelable(false).show();
            }
        }else {
            conectAPI();
        }
        return view;
    }

    /**
     * Expects a DI root with RC and, on success, ITOT. ITOT decides the shape of IDATA, because
     * XML.toJSONObject turns one element into a JSONObject and repeated elements into a JSONArray.
     * ITOT 0 shows the empty message, ITOT 1 wraps the object into data, and ITOT 3 would take the
     * three-element array as data. Missing keys throw JSONException to the caller.
     */
    public void parsexml2(String responseXML) throws JSONException {
        JSONObject jsonObject=XML.toJSONObject(responseXML);
        jsonObject=jsonObject.getJSONObject("DI");
        // Hidden before branching, so it disappears on both the success and the error path.
        progressBar.setVisibility(View.INVISIBLE);
        if(jsonObject.getInt("RC")==0){
            if(jsonObject.getInt("ITOT")==0){
                nohay.setText("No existen certificados");
            }else if(jsonObject.getInt("ITOT")==1){
                JSONObject jodata=jsonObject.getJSONObject("IDATA");
                data.put(jodata);
                certificadosListAdapter.setData(data);
            }else {
                data= jsonObject.getJSONArray("IDATA");
                certificadosListAdapter.setData(data);
            }
        }else {
            if (mainActivity.isFinishing()) {
            } else {
                // A non-zero RC is turned into text by ErrorCodes.codes and shown in a dialog; the
                // list is left as it was.
                AlertDialog alertDialog = new AlertDialog.Builder(mainActivity)
                        .setMessage(errorCodes.codes(jsonObject.getInt("RC")))
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setCancelable(false).show();
            }
        }
    }

    //OPTIMUSHTTP========================================================================
    private final OptimusHTTP.ResponseListener responseListener = new OptimusHTTP.ResponseListener() {
        @Override
        public void onSuccess(String response) {
            // success
            System.out.println(response);
            try {
                parsexml2(response);
            } catch (JSONException e) {
                e.printStackTrace();
                progressBar.setVisibility(View.INVISIBLE);
                RequestFailure.show(getActivity());
            }
        }

        @Override
        public void onFailure(String failureMessage) {
            // conectAPI is called again while retry returns true. Once it returns false, the
            // progress bar is hidden and the failure notice is shown.
            if (requestFailure.retry(getActivity())) {
                conectAPI();
            } else {
                progressBar.setVisibility(View.INVISIBLE);
                RequestFailure.show(getActivity());
            }
            System.out.println(failureMessage);
        }
    };


    /**
     * Builds the request as JSON, Base64-encodes it and puts it in the URL path, then sends it as a
     * GET.
     */
    public void conectAPI(){
        JSONObject json=new JSONObject();
        String base64="";
        try {
            json.put("coop", BaseURLClass.baseCoopNum);
            json.put("app","3");
            // The member number is concatenated straight into the USR element of the request XML.
            json.put("xml","<DI><IID>00513722</IID><LEN>00000078</LEN><REQ>USRSUM</REQ><USR>"
                    +MainActivity.numSocio+"</USR><SERV>0</SERV><VERSION>2.3</VERSION></DI>");
            json.put("socio",MainActivity.numSocio);

            Log.d("json",json.toString());
            byte[] data=null;
            try {
                data = json.toString().getBytes("UTF-8");
                // NO_WRAP keeps the Base64 text on one line, so it can sit in a single URL path
                // segment.
                base64 = Base64.encodeToString(data, Base64.NO_WRAP);
            }catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("jsonbase64",base64);
        // Uri.encode escapes the +, / and = characters that Base64 may contain. If building the
        // JSON failed, base64 is still empty and the segment is blank.
        String url = BaseURLClass.baseURL+"/hb-hub/hbhub/"+Uri.encode(base64)+"/connect";

        // No parameters are sent; the whole request travels in the path.
        ArrayMap<String ,String> amap=new ArrayMap<>();
        //Build HttpRequest and Call Caller
        OptimusHTTP  caller;
        // Create new Caller Instance
        caller=new OptimusHTTP(getActivity());
        caller.setConnectTimeout(30000);
        caller.setReadTimeout(30000);
        caller.enableDebugging();
        caller.setMethod(OptimusHTTP.METHOD_GET);
        caller.setHeaderMap(BaseURLClass.getHeaderMap());


// Request ID Control
        ArrayList<HttpReq> lst_req = new ArrayList<>();

// Make Request
        try {
            HttpReq req = caller.makeRequest(url,amap, responseListener);
            if(req!=null) lst_req.add(req);
        } catch (Exception e) {
            // An exception here is only logged, and nothing in this method hides the progress bar.
            e.printStackTrace();
        }
    }
}
