/*
 * Fetches the member's payment entries from the hub endpoint and lists the entries under RINACT in
 * a ListView through ComercioConsultaAdapter. onCreateView binds the views and wires two labels
 * that hand navigation to MainActivity. It then either shows a blocking no-connection dialog or
 * calls conectAPI. conectAPI wraps a fixed PAY request in JSON, Base64-encodes it into the URL
 * path and sends a GET, and its listener passes the body to parsexml2 or retries or reports the
 * failure. parsexml2 converts the XML to JSON, hides the progress bar, and fills the adapter,
 * shows the no-payments label, or shows the server's error text.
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

import stleary.org.json.JSONArray;
import stleary.org.json.JSONException;
import stleary.org.json.JSONObject;
import stleary.org.json.XML;

public class NewConsultaInactFragment extends Fragment {

    /**
     * Rows handed to the adapter. onCreateView sets it to an empty array, and parsexml2 either
     * replaces it with a multi-entry array or appends a single entry to it.
     */
    JSONArray data;
    /**
     * These flags go unchanged to the adapter on every setData call, and here only the inactive
     * flag is true.
     */
    boolean fromIncat = true, fromFijo = false, fromVar = false;
    MainActivity mainActivity;
    ComercioConsultaAdapter comercioConsultaAdapter;
    ListView listView;
    TextView fijos, variables, nohayInact;
    ErrorCodes errorCodes;
    ProgressBar progressBar;
    /**
     * A single instance is kept per fragment, so every retry decision in onFailure goes through
     * the same object.
     */
    RequestFailure requestFailure = new RequestFailure();
    @Override
    public void onAttach(Context context) {
        // The cast requires the host activity to be MainActivity, and any other host throws
        // ClassCastException here.
        mainActivity = (MainActivity) context;
        mainActivity.tooltitle.setText("Comercios");
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        // Attach runs once per attachment, so the title is set again each time the fragment
        // returns to the foreground.
        mainActivity = (MainActivity) getActivity();
        mainActivity.tooltitle.setText("Comercios");
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_new_consulta_inact, container, false);
        variables = (TextView) view.findViewById(R.id.consultaInactVariables);
        fijos = (TextView) view.findViewById(R.id.consultaInactFijos);
        nohayInact = (TextView) view.findViewById(R.id.consultaNoHayInact);
        progressBar = (ProgressBar) view.findViewById(R.id.consultaInactivosProgressBar);
        // Stays visible until a response is handled, and is hidden by parsexml2, by the
        // parse-error path and by the final failure path.
        progressBar.setVisibility(View.VISIBLE);
        errorCodes = new ErrorCodes();
        listView  =(ListView) view.findViewById(R.id.consultaInactivosListView);
        comercioConsultaAdapter = new ComercioConsultaAdapter(getActivity());
        listView.setAdapter(comercioConsultaAdapter);
        data = new JSONArray();
        variables.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.getVar();
            }
        });
        fijos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.getFijos();
            }
        });
        // With no connection no request is sent, and the only way out of the non-cancelable dialog
        // is to the login screen.
        if (!CheckNetwork.isInternetAvailable(getActivity())) {
            // Skips the dialog while the activity is closing, because a dialog cannot be shown on
            // a window that is going away.
            if (!mainActivity.isFinishing())
                new AlertDialog.Builder(mainActivity)
                        .setMessage("No tiene conexión al Internet")
                        .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(mainActivity, NewLoginActivity.class);
                                startActivity(intent);
                                // Finishing MainActivity takes it off the back stack, so pressing
                                // back from login does not return here.
                                mainActivity.finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
        } else {
            conectAPI();
        }
        return view;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    /**
     * The response must have DI as its root with an integer RC. A missing DI, RC or RINACT throws
     * JSONException, on which the caller hides the progress bar and tells the member.
     */
    public void parsexml2(String xml) throws JSONException {
        // Strip CDATA markers and ampersands before converting the XML to JSON
        String fixedText = xml.replace("<![CDATA[", "");
        fixedText = fixedText.replace("]]>", "");
        fixedText = fixedText.replace("&","");
        JSONObject obj = XML.toJSONObject(fixedText);
        // The bar is hidden before any branch so that it disappears on success, on an empty result
        // and on a server error alike.
        progressBar.setVisibility(View.INVISIBLE);
        // Only an RC of 0 counts as success, and any other value is turned into dialog text by
        // ErrorCodes.codes.
        if (obj.getJSONObject("DI").getInt("RC") == 0) {
            // When INACT converts to an empty text value there are no entries, so the list stays
            // empty and the label explains why.
            if(!String.valueOf(obj.getJSONObject("DI").getJSONObject("RINACT").get("INACT")).equals("")) {
                // org.json's XML conversion turns repeated sibling elements into a JSONArray and a
                // lone element into a JSONObject. For example, two INACT elements arrive as an
                // array of two that replaces data, while one arrives as an object appended to the
                // empty array, giving a one-row list.
                if (obj.getJSONObject("DI").getJSONObject("RINACT").get("INACT") instanceof JSONArray) {
                    JSONArray d = (JSONArray) obj.getJSONObject("DI").getJSONObject("RINACT").get("INACT");
                    data = d;
                    comercioConsultaAdapter.setData(d, fromIncat, fromFijo, fromVar);
                } else {
                    JSONObject d = (JSONObject) obj.getJSONObject("DI").getJSONObject("RINACT").get("INACT");
                    data.put(d);
                    comercioConsultaAdapter.setData(data, fromIncat, fromFijo, fromVar);
                }
            }else{
                nohayInact.setText("No existen pagos");
            }

        } else {
            if (!mainActivity.isFinishing())
                new AlertDialog.Builder(mainActivity)
                        .setMessage(errorCodes.codes(obj.getJSONObject("DI").getInt("RC")))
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
    /**
     * Sends one GET and returns at once, and the outcome arrives later in the listener below.
     */
    public void conectAPI(){
        //region Json to string to base 64
        String base64encode = "";
        JSONObject json = new JSONObject();
        try {
            // The body carries the cooperative number, an app code, the XML request and the member
            // number, with MainActivity.numSocio read at call time into both USR and socio.
            json.put("coop", BaseURLClass.baseCoopNum);
            json.put("app", "3");
            json.put("xml", "<DI><IID>00241686</IID><LEN>00000110</LEN><REQ>PAY</REQ><PAYTYPE>2</PAYTYPE><RFIX></RFIX><RVAR></RVAR><RINACT></RINACT><USR>"+MainActivity.numSocio+"</USR><SERV>0</SERV><VERSION>2.3</VERSION></DI>");
            json.put("socio", MainActivity.numSocio);
            Log.d("json",json.toString());
            byte[] byteString = json.toString().getBytes("UTF-8");
            // NO_WRAP keeps the output on one line, since a line break would break the URL path.
            // Its '+', '/' and '=' are %-escaped where the URL is built.
            base64encode = Base64.encodeToString(byteString, Base64.NO_WRAP);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.d("jsonbase64",base64encode);
        //endregion

        String url = BaseURLClass.baseURL+"/hb-hub/hbhub/" + Uri.encode(base64encode) + "/connect";
        // The map stays empty, so all request data travels in the Base64 path segment.
        ArrayMap<String, String> paramsmap = new ArrayMap<>();

        OptimusHTTP.ResponseListener mResponseListener = new OptimusHTTP.ResponseListener() {
            @Override
            public void onSuccess(String response) {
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
            public void onFailure(String error) {
                // When retry allows it, conectAPI builds and sends a fresh request while the
                // progress bar stays visible, and the error is printed after either branch.
                if (requestFailure.retry(getActivity())) {
                    conectAPI();
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                    RequestFailure.show(getActivity());
                }
                System.out.println(error);
            }
        };
        OptimusHTTP mOptimusHTTP = new OptimusHTTP(getActivity());
        // Both values are in milliseconds, giving 30 seconds to connect and 30 seconds to read.
        mOptimusHTTP.setConnectTimeout(30000);
        mOptimusHTTP.setReadTimeout(30000);
        mOptimusHTTP.enableDebugging();

        mOptimusHTTP.setMethod(OptimusHTTP.METHOD_GET);

        mOptimusHTTP.setHeaderMap(BaseURLClass.getHeaderMap());

        List<HttpReq> mHttpRequests = new ArrayList<>();

        try {
            HttpReq httpReq = mOptimusHTTP
                    .makeRequest(url, paramsmap, mResponseListener);

            if (httpReq != null) {
                mHttpRequests.add(httpReq);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
