/*
 * Loads and lists the member's merchant payment history. onCreateView sets up the list and
 * progress bar. It then either shows a no-connection dialog that leads to the login screen, or
 * calls conectAPI to send a PAY request of type 6 for MainActivity.numSocio. The responseListener
 * passes the body to parsexml2, which cleans it, converts the XML to JSON and reads DI/RHIST/DET.
 * The result fills the adapter, shows the no-data text, or shows the ErrorCodes message for a
 * non-zero RC. Transport failures call conectAPI again while RequestFailure allows it.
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

import com.norvivel.android.cooperativa.Adapters.ComercialHistoricoListAdapter;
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

public class ComercioHistoricoFragment extends Fragment {

    MainActivity mainActivity;
    ComercialHistoricoListAdapter adapter;
    ListView listView;
    /**
     * Starts empty in onCreateView. A single DET record is appended to it, while several records
     * replace it with the parsed array.
     */
    JSONArray data;
    ErrorCodes errorCodes;
    ProgressBar progressBar;
    TextView noData;
    /**
     * Kept for the fragment's life and asked on every failure whether another attempt should be
     * made.
     */
    RequestFailure requestFailure = new RequestFailure();


    @Override
    public void onAttach(Context context) {
        // The host must be MainActivity. The title is set both here and in onResume, so it comes
        // back after returning to this screen.
        mainActivity=(MainActivity) context;
        mainActivity.tooltitle.setText("Comercios");
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        mainActivity=(MainActivity)getActivity();
        mainActivity.tooltitle.setText("Comercios");
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_comercio_historico, container, false);

        adapter=new ComercialHistoricoListAdapter(getActivity());
        // Shown only when the history comes back with an empty DET element.
        noData=(TextView)view.findViewById(R.id.textView17);
        progressBar=(ProgressBar)view.findViewById(R.id.comercialHistoricoProgressBar);
        listView=(ListView)view.findViewById(R.id.comercialHistoricoListView);
        listView.setAdapter(adapter);
        progressBar.setVisibility(View.VISIBLE);
        data=new JSONArray();
        errorCodes=new ErrorCodes();

        //check network
        if(!CheckNetwork.isInternetAvailable(getActivity())){

            // If the activity is finishing, nothing is shown and the progress bar stays visible.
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
    //XML PARSING=====================================================================
    public void parsexml2(String xml) throws JSONException {
        // The CDATA markers are removed so their contents are parsed as part of the document.
        // Every & is also removed, so an entity such as &amp; is left as amp; in the text.
        xml=xml.replace("<![CDATA[","");
        xml=xml.replace("]]>","");
        xml=xml.replace("&","");
        JSONObject responseObject=XML.toJSONObject(xml);
        Log.d("jsonObject",String.valueOf(responseObject));
        // Hidden once the XML parses and before the result is checked, so it is gone on both the
        // success and the error path.
        progressBar.setVisibility(View.INVISIBLE);

        if(responseObject.getJSONObject("DI").getInt("RC")==0){
            // XML.toJSONObject turns an empty DET element into an empty string, which is the
            // no-history case. The list stays empty and the notice is shown.
            if(Objects.equals(String.valueOf(responseObject.getJSONObject("DI").getJSONObject("RHIST").get("DET")), "")){
                noData.setVisibility(View.VISIBLE);
            }else {
                Object json= responseObject.getJSONObject("DI").getJSONObject("RHIST").get("DET");
                // Repeated DET elements arrive as a JSONArray that becomes data. A single DET
                // arrives as a JSONObject and is appended to the empty array, so the adapter is
                // always given an array.
                if(json instanceof JSONArray){
                    data= responseObject.getJSONObject("DI").getJSONObject("RHIST").getJSONArray("DET");
                    adapter.setData(data);
                }else {
                    JSONObject pagoObject = responseObject.getJSONObject("DI").getJSONObject("RHIST").getJSONObject("DET");
                    data.put(pagoObject);
                    adapter.setData(data);
                }
            }
        }else {
            if (mainActivity.isFinishing()) {
            } else {
                // A non-zero RC is translated by ErrorCodes.codes and shown in a dialog whose
                // button only closes it.
                AlertDialog alertDialog = new AlertDialog.Builder(mainActivity)
                        .setMessage(errorCodes.codes(responseObject.getJSONObject("DI").getInt("RC")))
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setCancelable(false).show();
            }
        }

    }

    //CONECT API========================================================================
    public void conectAPI(){
        // Builds the PAY request with PAYTYPE 6 as JSON, Base64-encodes it into the URL path and
        // sends it as a GET.
        JSONObject json=new JSONObject();
        // Stays empty if building or encoding the JSON fails, which leaves a blank path segment in
        // the URL.
        String base64="";
        try {
            json.put("coop", BaseURLClass.baseCoopNum);
            json.put("app","3");
            // The member number is concatenated straight into the USR element, and RHIST is sent
            // as an empty element.
            json.put("xml","<DI><IID>00707721</IID><LEN>00000110</LEN><REQ>PAY</REQ><PAYTYPE>6</PAYTYPE><RHIST></RHIST><USR>"
                    +MainActivity.numSocio+"</USR><SERV>0</SERV><VERSION>2.3</VERSION></DI>");
            json.put("socio",MainActivity.numSocio);
            Log.d("json",json.toString());
            byte[] data=null;
            try {
                data = json.toString().getBytes("UTF-8");
                // NO_WRAP keeps the encoded text on one line, so it fits in a single path segment.
                base64 = Base64.encodeToString(data, Base64.NO_WRAP);
            }catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("jsonbase64",base64);
        // Uri.encode escapes the +, / and = characters that Base64 output can contain.
        String url = BaseURLClass.baseURL+"/hb-hub/hbhub/"+Uri.encode(base64)+"/connect";

        // No query parameters are sent; the request is carried entirely in the path.
        ArrayMap<String ,String> amap=new ArrayMap<>();

        //Build HttpRequest and Call Caller
        OptimusHTTP caller;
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
            // Only logged; nothing here hides the progress bar.
            e.printStackTrace();
        }
    }
    //OPTIMUSHTTP===================================================================
    private final OptimusHTTP.ResponseListener responseListener = new OptimusHTTP.ResponseListener() {
        @Override
        public void onSuccess(String response) {
            // success
            System.out.println(response);
            try {
                // A JSONException from parsexml2, such as a response missing DI or RHIST, hides
                // the progress bar and shows the generic failure notice.
                parsexml2(response);
            } catch (JSONException e) {
                e.printStackTrace();
                progressBar.setVisibility(View.INVISIBLE);
                RequestFailure.show(getActivity());
            }
        }

        @Override
        public void onFailure(String failureMessage) {
            // While retry returns true, the same request is sent again. After that, the progress
            // bar is hidden and the failure notice is shown.
            if (requestFailure.retry(getActivity())) {
                conectAPI();
            } else {
                progressBar.setVisibility(View.INVISIBLE);
                RequestFailure.show(getActivity());
            }
            System.out.println(failureMessage);
        }
    };

}
