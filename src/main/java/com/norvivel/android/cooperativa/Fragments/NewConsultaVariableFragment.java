/*
 * Fetches the member's payment entries from the hub endpoint and lists the entries under RVAR in a
 * ListView through ComercioConsultaAdapter. onCreateView binds the views, makes the two other
 * labels delegate navigation to MainActivity, and then either blocks with a no-connection dialog
 * or calls conectAPI. conectAPI sends the PAY request as a Base64 JSON path segment in a GET, and
 * the response listener calls parsexml2 or retries or reports the failure. parsexml2 converts the
 * XML to JSON and fills the adapter, shows the no-payments label, or shows the server's error
 * text.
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

public class NewConsultaVariableFragment extends Fragment {

    /**
     * Rows for the adapter, reset to an empty array in onCreateView and then replaced or appended
     * to by parsexml2 depending on how many VAR entries arrive.
     */
    JSONArray data;
    /**
     * Passed as-is to every setData call, and only the variable flag is set here.
     */
    boolean fromIncat = false, fromFijo = false, fromVar = true;
    MainActivity mainActivity;
    ComercioConsultaAdapter comercioConsultaAdapter;
    ListView listView;
    TextView fijos, inact, nohayVar;
    ErrorCodes errorCodes;
    ProgressBar progressBar;
    /**
     * Each retry decision in onFailure goes through this one object held by the fragment.
     */
    RequestFailure requestFailure = new RequestFailure();
    @Override
    public void onAttach(Context context) {
        // The cast requires the host activity to be MainActivity, and any other host throws
        // ClassCastException.
        mainActivity = (MainActivity) context;
        mainActivity.tooltitle.setText("Comercios");
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        // Runs on every return to the foreground, unlike attach, so the toolbar title is restored
        // each time.
        mainActivity = (MainActivity) getActivity();
        mainActivity.tooltitle.setText("Comercios");
        super.onResume();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_new_consulta_variable, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.consultaVariablesProgressBar);
        // Visible until the response is handled, and hidden by parsexml2, by the parse-error path
        // or by the failure path that gives up.
        progressBar.setVisibility(View.VISIBLE);
        nohayVar = (TextView) view.findViewById(R.id.consultaNoHayVariables);
        fijos = (TextView) view.findViewById(R.id.consultaVariablesFijos);
        inact = (TextView) view.findViewById(R.id.consultaVariablesInact);

        listView  =(ListView) view.findViewById(R.id.consultaVariablesListView);
        comercioConsultaAdapter = new ComercioConsultaAdapter(getActivity());
        listView.setAdapter(comercioConsultaAdapter);
        data = new JSONArray();

        // Switching to the other lists goes through MainActivity, and this fragment keeps no state
        // about them.
        fijos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.getFijos();
            }
        });
        inact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.getInact();
            }
        });
        errorCodes = new ErrorCodes();

        // Without a connection nothing is requested, and the non-cancelable dialog leads only back
        // to login.
        if (!CheckNetwork.isInternetAvailable(getActivity())) {
            // A dialog cannot be shown on a window that is closing, so it is skipped once the
            // activity is finishing.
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
                                // back from login does not reopen this screen.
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
     * This expects a DI root with an integer RC and an RVAR element. A missing one throws
     * JSONException, on which the caller hides the progress bar and tells the member.
     */
    public void parsexml2(String xml) throws JSONException {
        // Strip CDATA markers and ampersands before converting the XML to JSON
        String fixedText = xml.replace("<![CDATA[", "");
        fixedText = fixedText.replace("]]>", "");
        fixedText = fixedText.replace("&","");
        JSONObject obj = XML.toJSONObject(fixedText);
        // Hiding the bar here covers success, the empty result and a server error.
        progressBar.setVisibility(View.INVISIBLE);
        // RC 0 is the only success value, and any other value becomes dialog text through
        // ErrorCodes.codes.
        if (obj.getJSONObject("DI").getInt("RC") == 0) {
            // A VAR that converts to an empty text value means there are no entries, so the label
            // is shown and the list stays empty.
            if(!String.valueOf(obj.getJSONObject("DI").getJSONObject("RVAR").get("VAR")).equals("")) {
                // org.json's XML conversion yields a JSONArray for repeated VAR elements and a
                // JSONObject for a single one. For example, three VAR elements replace data with
                // an array of three, and one VAR is appended to the empty array, giving one row.
                if (obj.getJSONObject("DI").getJSONObject("RVAR").get("VAR") instanceof JSONArray) {

                    JSONArray d = (JSONArray) obj.getJSONObject("DI").getJSONObject("RVAR").get("VAR");
                    data = d;
                    comercioConsultaAdapter.setData(d, fromIncat, fromFijo, fromVar);
                } else {
                    JSONObject d = (JSONObject) obj.getJSONObject("DI").getJSONObject("RVAR").get("VAR");
                    data.put(d);
                    comercioConsultaAdapter.setData(data, fromIncat, fromFijo, fromVar);
                }
            }else{
                nohayVar.setText("No existen pagos");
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
     * Returns right after queuing the GET, and the result arrives later through the listener
     * below.
     */
    public void conectAPI(){
        //region Json to string to base 64
        String base64encode = "";
        JSONObject json = new JSONObject();
        try {
            // Holds the cooperative number, an app code, the XML request and the member number,
            // with MainActivity.numSocio read at call time into both USR and socio.
            json.put("coop", BaseURLClass.baseCoopNum);
            json.put("app", "3");
            json.put("xml", "<DI><IID>00241686</IID><LEN>00000110</LEN><REQ>PAY</REQ><PAYTYPE>2</PAYTYPE><RFIX></RFIX><RVAR></RVAR><RINACT></RINACT><USR>"+MainActivity.numSocio+"</USR><SERV>0</SERV><VERSION>2.3</VERSION></DI>");
            json.put("socio", MainActivity.numSocio);
            Log.d("json",json.toString());
            byte[] byteString = json.toString().getBytes("UTF-8");
            // NO_WRAP keeps the encoded text on one line so it can sit in a single URL path
            // segment.
            base64encode = Base64.encodeToString(byteString, Base64.NO_WRAP);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.d("jsonbase64",base64encode);
        //endregion

        String url = BaseURLClass.baseURL+"/hb-hub/hbhub/" + Uri.encode(base64encode) + "/connect";
        // Left empty, so the request data travels only in the Base64 path segment.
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
                // If retry allows it, a fresh request is built and sent while the bar stays
                // visible, and otherwise the bar is hidden and the failure notice shown.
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
        // Timeouts are in milliseconds, giving 30 seconds each to connect and to read.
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
