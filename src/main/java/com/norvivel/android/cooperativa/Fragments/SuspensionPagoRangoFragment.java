/*
 * Loads and shows a member's payment suspension range list from the server hub when the view is
 * created. onCreateView wires the list, its adapter and the individual link, then either shows an
 * offline dialog that sends the user back to login or calls conectAPI. conectAPI wraps an XML
 * request and the member number in JSON, Base64-encodes it into the URL path and sends it by GET.
 * The reply reaches responseListener, which hands it to parsexml or retries. parsexml converts the
 * XML to JSON and fills the adapter from DI.RANGO.CHKR, or shows the server's error message.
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

import com.norvivel.android.cooperativa.Adapters.SuspensionPagoRangoAdapter;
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

public class SuspensionPagoRangoFragment extends Fragment {

    ListView listView;

    TextView porIndividual;

    ProgressBar progressBar;
    SuspensionPagoRangoAdapter suspensionPagoAdapter;
    /**
     * Starts empty in onCreateView; it is then either replaced by the CHKR array or given the
     * single CHKR object, so the adapter always receives an array.
     */
    JSONArray data;
    ErrorCodes errorCodes;
    TextView noData;
    /**
     * Kept for the life of the fragment and asked on every failed request whether to send it
     * again.
     */
    RequestFailure requestFailure = new RequestFailure();

    MainActivity mainActivity;


    @Override
    public void onAttach(Context context) {
        // The cast throws ClassCastException unless the host is MainActivity, and every later use
        // of mainActivity relies on it.
        mainActivity = (MainActivity) context;
        mainActivity.tooltitle.setText("Suspensión de Pagos");
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        // Read again from getActivity and the title set again, so the title is shown each time
        // this fragment resumes.
        mainActivity = (MainActivity) getActivity();
        mainActivity.tooltitle.setText("Suspensión de Pagos");
        super.onResume();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_suspension_pago_rango, container, false);

        suspensionPagoAdapter = new SuspensionPagoRangoAdapter(getActivity());
        listView = (ListView) view.findViewById(R.id.suspensionPagoRangoListView);
        porIndividual = (TextView) view.findViewById(R.id.suspensionPagoRangoIndividualTextView);
        progressBar = (ProgressBar) view.findViewById(R.id.suspensionRangoProgressBar);
        noData = (TextView) view.findViewById(R.id.textView10);
        listView.setAdapter(suspensionPagoAdapter);

        // Reset each time the view is built so that a single-record reply starts from an empty
        // list.
        data = new JSONArray();
        errorCodes = new ErrorCodes();

        porIndividual.setOnClickListener(v -> mainActivity.getSuspensionPagos());

        // Check Network Connection
        if (!CheckNetwork.isInternetAvailable(getActivity())) {
            // A dialog for a finishing activity can fail to attach to its window, so it is skipped
            // then.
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

        return view;
    }

    private final OptimusHTTP.ResponseListener responseListener = new OptimusHTTP.ResponseListener() {

        @Override
        public void onSuccess(String response) {
            System.out.println(response);
            try {
                // Any JSONException from parsing, such as a missing DI, RC or RANGO, is caught
                // below instead of escaping the callback.
                parsexml(response);
            } catch (JSONException e) {
                e.printStackTrace();
                progressBar.setVisibility(View.INVISIBLE);
                RequestFailure.show(getActivity());
            }
        }

        @Override
        public void onFailure(String response) {
            // When retry allows it, a new request goes out with this same listener and the
            // progress bar stays as it is; otherwise the failure is shown to the member.
            if (requestFailure.retry(getActivity())) {
                conectAPI();
            } else {
                progressBar.setVisibility(View.INVISIBLE);
                RequestFailure.show(getActivity());
            }
            System.out.println(response);
        }
    };

    public void parsexml(String xml) throws JSONException {
        // XML.toJSONObject nests elements as objects; an element repeated under one parent becomes
        // a JSONArray, and a single one becomes a JSONObject.
        JSONObject jsonObject = XML.toJSONObject(xml);

        if (jsonObject.getJSONObject("DI").getInt("RC") == 0) {
            // Two or more CHKR records arrive as an array that replaces data. One record arrives
            // as an object and is appended to the empty data array, so the adapter gets a
            // one-element list.
            if (jsonObject.getJSONObject("DI").getJSONObject("RANGO").get("CHKR") instanceof JSONArray) {
                data = jsonObject.getJSONObject("DI").getJSONObject("RANGO").getJSONArray("CHKR");
                Log.d("FUCK", String.valueOf(data));
                suspensionPagoAdapter.setData(data);
            } else if (jsonObject.getJSONObject("DI").getJSONObject("RANGO").get("CHKR") instanceof JSONObject) {

                data.put(jsonObject.getJSONObject("DI").getJSONObject("RANGO").getJSONObject("CHKR"));
                suspensionPagoAdapter.setData(data);
            } else {
                noData.setVisibility(View.VISIBLE);
            }
        } else {
            // A non-zero RC is turned into a message by ErrorCodes; a missing DI or RC throws
            // JSONException, which onSuccess reports to the member.
            if (!mainActivity.isFinishing()) {
                new AlertDialog.Builder(mainActivity)
                        .setMessage(errorCodes.codes(jsonObject.getJSONObject("DI").getInt("RC")))
                        .setPositiveButton("Ok", (dialog, which) -> dialog.dismiss()).setCancelable(false)
                        .show();
            }
        }

        // Runs after both the list path and the error path, but not when parsing throws.
        progressBar.setVisibility(View.INVISIBLE);
        Log.d("JSONjesus", String.valueOf(jsonObject));
    }

    /**
     * Called from onCreateView and again from onFailure on each allowed retry, so every call
     * builds a fresh request.
     */
    public void conectAPI() {
        // Params sent to the server, Base64-encoded into the URL
        JSONObject jsonParams = new JSONObject();
        String encodedString = "";

        try {
            jsonParams.put("coop", BaseURLClass.baseCoopNum);
            jsonParams.put("app", "3");
            // The member number goes inside the XML as USR and also alongside it as the socio
            // field.
            jsonParams.put("xml", "<DI><IID>00298724</IID><LEN>00000099</LEN><REQ>STPPAY</REQ><FLAG>1</FLAG><USR>" + MainActivity.numSocio + "</USR><SERV>0</SERV><VERSION>2.3</VERSION></DI>");
            jsonParams.put("socio", MainActivity.numSocio);


            Log.d("json", jsonParams.toString());
            byte[] data = jsonParams.toString().getBytes("UTF-8");
            // NO_WRAP keeps the Base64 text on one line, so no line break ends up in the URL path.
            encodedString = Base64.encodeToString(data, Base64.NO_WRAP);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Log.d("jsonbase64", encodedString);

        // Base64 output can contain '/', '+' and '='; Uri.encode escapes them, for example '/'
        // becomes '%2F', so the payload stays one path segment between hbhub and connect.
        String URL = BaseURLClass.baseURL + "/hb-hub/hbhub/" + Uri.encode(encodedString) + "/connect";

        // No extra query data
        ArrayMap<String, String> queryMap = new ArrayMap<>();

        // Holds the built requests
        ArrayList<HttpReq> HttpReqListArray = new ArrayList<>();

        OptimusHTTP optimusHTTP = new OptimusHTTP(getActivity());
        // Both values are in milliseconds: up to 30 seconds to connect and 30 seconds to read.
        optimusHTTP.setConnectTimeout(30000);
        optimusHTTP.setReadTimeout(30000);
        optimusHTTP.enableDebugging();
        optimusHTTP.setMethod(OptimusHTTP.METHOD_GET);
        optimusHTTP.setHeaderMap(BaseURLClass.getHeaderMap());

        // Build the new HttpReq using makeRequest() method
        try {
            // The reply to this request is delivered to responseListener, whose onSuccess or
            // onFailure then runs.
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
