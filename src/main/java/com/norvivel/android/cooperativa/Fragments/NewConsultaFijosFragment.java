/*
 * Lists the user's fixed payees, titled "Comercios", from the same remote hub. onCreateView binds
 * the views, shows the progress bar and links two texts to MainActivity.getVar and getInact. It
 * then calls conectAPI if the network check passes. The reply reaches parsexml2, which always
 * passes a JSONArray of FIX entries to ComercioConsultaAdapter together with three flags. In this
 * class those flags are only ever false, true and false.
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

import com.norvivel.android.cooperativa.Adapters.ComercioConsultaAdapter;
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
import java.util.Objects;

import stleary.org.json.JSONArray;
import stleary.org.json.JSONException;
import stleary.org.json.JSONObject;
import stleary.org.json.XML;

public class NewConsultaFijosFragment extends Fragment {

    MainActivity mainActivity;
    /**
     * These three flags are passed to the adapter with every setData call and are not reassigned
     * anywhere in this class.
     */
    boolean fromIncat = false;
    boolean fromFijo = true;
    boolean fromVar = false;
    ProgressBar progressBar;
    ComercioConsultaAdapter comercioConsultaAdapter;
    ListView listView;
    ErrorCodes errorCodes;
    /**
     * Starts empty in onCreateView; a reply holding a single payee is appended to it.
     */
    JSONArray data;
    TextView noFijos,variables,inact;
    RequestFailure requestFailure = new RequestFailure();
    @Override
    public void onAttach(Context context) {
        mainActivity = (MainActivity)context;
        // The toolbar title is set here and again in onResume, so it reads "Comercios" after
        // returning to this screen.
        mainActivity.tooltitle.setText("Comercios");
        super.onAttach(context);

    }

    @Override
    public void onResume() {
        mainActivity
                = (MainActivity) getActivity();
        mainActivity.tooltitle.setText("Comercios");
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_new_consulta_fijos, container, false);
        progressBar = (ProgressBar)view.findViewById(R.id.newConsultaFijosProgressBar);
        listView = (ListView)view.findViewById(R.id.newConsultaFijosListView);
        noFijos = (TextView)view.findViewById(R.id.consultaNoHayFijos);
        variables = (TextView)view.findViewById(R.id.consultaFijosVariables);
        inact = (TextView)view.findViewById(R.id.consultaFijosInact);
        // Stays visible until parsexml2 runs or the request finally fails.
        progressBar.setVisibility(View.VISIBLE);
        comercioConsultaAdapter = new ComercioConsultaAdapter(getActivity());
        data = new JSONArray();
        errorCodes = new ErrorCodes();
        listView.setAdapter(comercioConsultaAdapter);
        variables.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.getVar();
            }
        });
        inact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.getInact();
            }
        });
        // Offline, no request is sent, and Ok on the alert opens NewLoginActivity and finishes
        // MainActivity.
        if (!CheckNetwork.isInternetAvailable(getActivity())) {//returns true if internet available


            if (!mainActivity.isFinishing()) {
                new AlertDialog.Builder(mainActivity)
                        .setMessage("No tiene conexión al Internet")

                        .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                Intent intent = new Intent(mainActivity, NewLoginActivity.class);
                                startActivity(intent);
                                mainActivity.finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        } else {
            conectAPI();
        }

        return view;
    }

    public void parsexml2(String result) throws JSONException {
        // strip CDATA markers and ampersands before the XML is parsed
        result = result.replace("<![CDATA[","");
        result = result.replace("]]>","");
        // A bare '&' would be read as the start of an XML entity. For example, "<![CDATA[A&B]]>"
        // reaches the parser as "AB".
        result = result.replace("&","");
        final JSONObject jsonObject = XML.toJSONObject(result);
        Log.d("jsonObject",String.valueOf(jsonObject));
        // The bar is hidden before RC is checked, so it is hidden on both the success and the
        // error branch.
        progressBar.setVisibility(View.INVISIBLE);
        if(jsonObject.getJSONObject("DI").getInt("RC") == 0) {
            // An empty RFIX converts to an empty string, which means there are no payees. If FIX
            // is missing altogether, get throws a JSONException, and onSuccess handles it.
            if (!Objects.equals(String.valueOf(jsonObject.getJSONObject("DI").getJSONObject("RFIX").get("FIX")), "")) {

                    // FIX arrives as an array for several payees and as a single object for one,
                    // so both cases reach the adapter as a JSONArray.
                    if (jsonObject.getJSONObject("DI").getJSONObject("RFIX").get("FIX") instanceof JSONArray) {
                        JSONArray infoValues = (JSONArray) jsonObject.getJSONObject("DI").getJSONObject("RFIX").get("FIX");
                        data = infoValues;
                        comercioConsultaAdapter.setData(data, fromIncat, fromFijo,fromVar);
                    } else {
                        JSONObject infoValues = (JSONObject) jsonObject.getJSONObject("DI").getJSONObject("RFIX").get("FIX");
                        data.put(infoValues);
                        comercioConsultaAdapter.setData(data, fromIncat, fromFijo,fromVar);

                    }

            }else{
                noFijos.setText("No existen pagos");
            }
        }else{
            // Unlike a reply with RC 0, Ok here only closes the alert; nothing is reloaded.
            if (!mainActivity.isFinishing()) {
                new AlertDialog.Builder(mainActivity)
                        .setMessage(errorCodes.codes(jsonObject.getJSONObject("DI").getInt("RC")))

                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();

                        }
                        })
                        .setCancelable(false)
                        .show();
            }
        }
    }

    /**
     * Uses the same request path as the card screen. It sends a PAY request with PAYTYPE 2 and
     * empty RFIX, RVAR and RINACT sections. The JSON is Base64-encoded without line breaks and
     * URL-encoded into the path of a GET with a 30-second limit.
     */
    public void conectAPI() {

        String encodedString = "";
        JSONObject jsonObjMain = new JSONObject();
        byte[] data = new byte[0];
        try {
            jsonObjMain.put("coop",BaseURLClass.baseCoopNum);
            jsonObjMain.put("app","3");
            jsonObjMain.put("xml","<DI><IID>00241686</IID><LEN>00000110</LEN><REQ>PAY</REQ><PAYTYPE>2</PAYTYPE><RFIX></RFIX><RVAR></RVAR><RINACT></RINACT><USR>"+MainActivity.numSocio+"</USR><SERV>0</SERV><VERSION>2.3</VERSION></DI>");
            jsonObjMain.put("socio",MainActivity.numSocio);
            Log.d("json",jsonObjMain.toString());
            data = jsonObjMain.toString().getBytes("UTF-8");
            encodedString = Base64.encodeToString(data, Base64.NO_WRAP);


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.d("jsonbase64",encodedString);

        String postUrl = BaseURLClass.baseURL+"/hb-hub/hbhub/"+Uri.encode(encodedString)+"/connect";
        ArrayMap<String, String> postData = new ArrayMap<>();

        OptimusHTTP optimusHTTP = new OptimusHTTP(getActivity());
        optimusHTTP.setConnectTimeout(30000);
        optimusHTTP.setReadTimeout(30000);
        optimusHTTP.enableDebugging();
        optimusHTTP.setMethod(OptimusHTTP.METHOD_GET);
        optimusHTTP.setHeaderMap(BaseURLClass.getHeaderMap());
        final List<HttpReq> httpReqs = new ArrayList<>();
        try {
            HttpReq httpReq = optimusHTTP.makeRequest(postUrl,postData,responseListener);
            if (httpReq != null)
                httpReqs.add(httpReq);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final OptimusHTTP.ResponseListener responseListener = new OptimusHTTP.ResponseListener() {
        @Override
        public void onSuccess(String s) {
            System.out.println(s);
            try {
                // A reply that can't be converted or lacks DI, RC or RFIX raises a JSONException.
                // In that case the bar is hidden and the failure notice is shown.
                parsexml2(s);
            } catch (JSONException e) {
                e.printStackTrace();
                progressBar.setVisibility(View.INVISIBLE);
                RequestFailure.show(getActivity());
            }

        }

        @Override
        public void onFailure(String s) {
            // Each failure either sends the request again while requestFailure allows it, leaving
            // the bar visible, or hides the bar and shows the failure notice.
            if (requestFailure.retry(getActivity())) {
                conectAPI();
            } else {
                progressBar.setVisibility(View.INVISIBLE);
                RequestFailure.show(getActivity());
            }
            System.out.println(s);
        }
    };
}
