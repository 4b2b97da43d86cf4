/*
 * Shows one account's transaction history: the header shows a masked account number and the
 * balance passed in the arguments, then two network requests run in a chain. conectAPI sends an
 * ENV request, and its listener passes the reply to parsexml2. That method reads the reference
 * date DBDT and sends an ACTHST request covering the month before that date. responseListener2
 * passes the history reply to parsexml, which turns each HDATA row into a HistorialItems entry for
 * the list adapter. The parsers use listView, historialListAdapter, progressBar and data, so they
 * rely on onCreateView having set these fields first.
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

import com.norvivel.android.cooperativa.Adapters.HistorialListAdapter;
import com.norvivel.android.cooperativa.MainActivity;
import com.norvivel.android.cooperativa.NewLoginActivity;
import com.norvivel.android.cooperativa.R;
import com.norvivel.android.cooperativa.Utility.BaseURLClass;
import com.norvivel.android.cooperativa.Utility.CheckNetwork;
import com.norvivel.android.cooperativa.Utility.ErrorCodes;
import com.norvivel.android.cooperativa.Utility.HistorialItems;
import com.norvivel.android.cooperativa.Utility.RequestFailure;

import github.nisrulz.optimushttp.HttpReq;
import github.nisrulz.optimushttp.OptimusHTTP;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import stleary.org.json.JSONArray;
import stleary.org.json.JSONException;
import stleary.org.json.JSONObject;
import stleary.org.json.XML;

public class HistorialFragment extends Fragment {

    ListView listView;
    HistorialListAdapter historialListAdapter;
    boolean env;
    /**
     * Holds the raw HDATA rows that go to the adapter together with the formatted items. It starts
     * empty in onCreateView; the multi-row case replaces it and the single-row case appends to it.
     */
    JSONArray data;
    TextView nohaydata;
    TextView noData;
    ErrorCodes errorCodes;
    String acctNum;
    ProgressBar progressBar;
    MainActivity mainActivity;
    /**
     * Kept as a field so the ENV listener asks the same instance each time a request fails and a
     * retry may be made.
     */
    RequestFailure requestFailure = new RequestFailure();

    //Se define el tooltitle
    @Override
    public void onAttach(Context context){
        // The cast means this fragment must be attached to a MainActivity; any other host throws
        // ClassCastException here.
        mainActivity = (MainActivity)context;
        mainActivity.tooltitle.setText("Historial");
        super.onAttach(context);
    }

    //Se define tambien el tooltitle en el metodo onResume
    @Override
    public void onResume() {
        // Sets the shared toolbar title again on every resume, not only on the first attach.
        mainActivity = (MainActivity)getActivity();
        mainActivity.tooltitle.setText("Historial");
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_historial, container, false);
        listView = view.findViewById(R.id.historialListView);
        nohaydata = view.findViewById(R.id.noHayHistorialCuentas);
        noData = view.findViewById(R.id.textView19);
        progressBar = view.findViewById(R.id.historialProgressBar);


        // The adapter starts empty and gets its rows only when parsexml succeeds.
        historialListAdapter = new HistorialListAdapter(getActivity());
        env = false;

        data = new JSONArray();
        errorCodes = new ErrorCodes();
        listView.setAdapter(historialListAdapter);

        // The bar stays visible until a reply is parsed or a failure path hides it.
        progressBar.setVisibility(View.VISIBLE);

        //Definir nombre y numero de cuenta
        TextView nombre = view.findViewById(R.id.cuentaHistorialNombreCuenta);
        TextView balance = view.findViewById(R.id.cuentaHistorialBalance);

        String hideNum;
        // The arguments must contain acctNum, nombreCuenta and balance. acctNum needs at least
        // four characters or substring throws; for example "1234567890" becomes "******7890".
        String fullAcctNum = getArguments().getString("acctNum");
        hideNum = fullAcctNum.substring(fullAcctNum.length()-4);
        hideNum = "******" + hideNum;
        nombre.setText(getArguments().getString("nombreCuenta") + " " +  hideNum);

        // balance must parse as a double. The pattern groups thousands and always keeps two
        // decimals, so 1234.5 shows as "$1,234.50" and 0.5 as "$0.50".
        double balanceInDouble = Double.parseDouble(getArguments().getString("balance"));
        DecimalFormat formatter = new DecimalFormat("###,###,###,###,##0.00");
        String balanceStr = formatter.format(balanceInDouble);
        balance.setText("$" + balanceStr);

        Log.d("acctNum", getArguments().getString("acctNum") );
        acctNum = getArguments().getString("acctNum");

        // Without a connection no request is sent; the member is sent back to login instead.
        if (!CheckNetwork.isInternetAvailable(getActivity())){
            // The dialog is only built while the activity is still alive, because showing a dialog
            // on a finishing activity can fail.
            if ((mainActivity.isFinishing())) {
                //No Hace nada
            }else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(mainActivity).setMessage("No tiene conexión al Internet");
                dialog.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Opens the login screen and finishes MainActivity, so this screen cannot
                        // be reached again with Back.
                        Intent intent = new Intent(mainActivity, NewLoginActivity.class);
                        startActivity(intent);
                        //se cierra el activity principal
                        mainActivity.finish();
                    }
                }).setCancelable(false).show();
            }
        }else{
            // Starts the chain: ENV reply, then parsexml2, then ACTHST reply, then parsexml.
            conectAPI();
        }




        return view;
    }

    /**
     * Listener for the ACTHST history request. A failure hides the progress bar and tells the
     * member.
     */
    private final OptimusHTTP.ResponseListener responseListener2 = new OptimusHTTP.ResponseListener() {
        @Override
        public void onSuccess(String responseBody) {
            System.out.println(responseBody);
            try {
                // Any key missing from the reply makes parsexml throw JSONException, which lands
                // in the catch below.
                parsexml(responseBody);
            } catch (JSONException e) {
                e.printStackTrace();
                progressBar.setVisibility(View.INVISIBLE);
                RequestFailure.show(getActivity());
            }

        }

        @Override
        public void onFailure(String error) {
            progressBar.setVisibility(View.INVISIBLE);
            RequestFailure.show(getActivity());
            System.out.println(error);

        }
    };

    public void parsexml2 (String responseBody) throws JSONException {
        JSONObject jsonObject = XML.toJSONObject(responseBody);
        Log.d("jsonObjectENV", String.valueOf(jsonObject));

        // DBDT is read as an int and turned back into yyyyMMdd text, which becomes the end of the
        // requested range.
        SimpleDateFormat formatDate = new SimpleDateFormat("yyyyMMdd");
        String dateString = String.valueOf(jsonObject.getJSONObject("DI").getInt("DBDT"));
        Date dateBef = null;
        try {
            dateBef = formatDate.parse(dateString);
            Log.d("dateBefore", String.valueOf(dateBef));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Moves the date back one calendar month. Date normalizes an out-of-range day, so a day
        // that the earlier month lacks rolls forward into the next month.
        dateBef.setMonth( dateBef.getMonth() - 1 );
        String newDate = formatDate.format(dateBef);

        Log.d("newDate", String.valueOf(newDate));




        String convertedString = "";

        JSONObject obj = new JSONObject();

        try {
            obj.put("coop", BaseURLClass.baseCoopNum);
            obj.put("app", "3");
            // The history request asks for ACTHST on acctNum from newDate (STDT) to the DBDT date
            // (ENDT), for the member in MainActivity.numSocio.
            obj.put("xml", "<DI><IID>00513722</IID><LEN>00003296</LEN><ANUM>"+ acctNum +"</ANUM>" +
                    "<REQ>ACTHST</REQ><LANG>es</LANG><ATYP>0</ATYP>" +
                    "<STDT>"+ newDate  +"</STDT><ENDT>"+ dateString +"</ENDT>" +
                    "<TYHST/><SEC/><USR>"+ MainActivity.numSocio +"</USR><SERV>0</SERV><VERSION>2.3</VERSION></DI>");
            obj.put("socio", MainActivity.numSocio);

            Log.d("jsonHistorial", String.valueOf(obj));

            //Encode the JSON Object into a Base64 String before using it in an HTTP call.
            convertedString = Base64.encodeToString(obj.toString().getBytes("UTF-8"), Base64.NO_WRAP);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The whole request travels Base64-encoded inside the URL path. Uri.encode escapes the
        // "+", "/" and "=" characters that Base64 can produce.
        String url = BaseURLClass.baseURL + "/hb-hub/hbhub/"+ Uri.encode(convertedString) +"/connect";

        ArrayMap<String, String> postParams = new ArrayMap<>();

        final OptimusHTTP optimusHTTP = new OptimusHTTP(getActivity());
        // Connect and read timeouts are each 30 seconds; both values are in milliseconds.
        optimusHTTP.setConnectTimeout(30*1000);
        optimusHTTP.setReadTimeout(30*1000);
        optimusHTTP.enableDebugging();
        optimusHTTP.setMethod(OptimusHTTP.METHOD_GET);
        optimusHTTP.setHeaderMap(BaseURLClass.getHeaderMap());



        ArrayList<HttpReq> reqList = new ArrayList<>();

        try {
            // The reply goes to responseListener2, which calls parsexml. Unlike the ENV listener,
            // it does not retry.
            final HttpReq req = optimusHTTP.makeRequest(url, postParams, responseListener2);
            if (req != null) {
                reqList.add(req);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void parsexml (String xmlresponsebody) throws JSONException{
        JSONObject jsonObject = XML.toJSONObject(xmlresponsebody);
        Log.d("jsonObject", String.valueOf(jsonObject));


            JSONObject di = jsonObject.getJSONObject("DI");
            Log.d("di", String.valueOf(di));
            // RC 0 marks success; any other value is turned into a message through ErrorCodes.
            if (di.getInt("RC") ==  0) {

                ArrayList<HistorialItems> historialItems = new ArrayList<>();

                progressBar.setVisibility(View.INVISIBLE);

                // org.json's XML conversion gives a JSONArray when HDATA repeats and a single
                // JSONObject when it appears once, so both shapes are handled.
                if (jsonObject.getJSONObject("DI").getJSONObject("HTOT").get("HDATA") instanceof JSONArray) {
                    data = jsonObject.getJSONObject("DI").getJSONObject("HTOT").getJSONArray("HDATA");


                    for (int i = 0; i < data.length(); i++) {
                        HistorialItems historialItem = new HistorialItems();
                        // CAMT becomes the debit text, TAMT the credit text and ABAL the running
                        // balance, each as "$" plus the two-decimal grouped format, for example
                        // 1500 becomes "$1,500.00".
                        double camt = Double.parseDouble(String.valueOf(data.getJSONObject(i).get("CAMT")));
                        DecimalFormat decimalFormat = new DecimalFormat("###,###,###,###,##0.00");
                        String debito = decimalFormat.format(camt);
                        debito = "$" + debito;
                        historialItem.setDebito(debito);

                        double tamt = Double.parseDouble(String.valueOf(data.getJSONObject(i).get("TAMT")));
                        String credito = decimalFormat.format(tamt);
                        credito = "$" + credito;
                        historialItem.setCredito(credito);

                        double abal = Double.parseDouble(String.valueOf(data.getJSONObject(i).get("ABAL")));
                        String balance = decimalFormat.format(abal);
                        balance = "$" + balance;
                        historialItem.setBalance(balance);


                        historialItem.setFecha(String.valueOf(data.getJSONObject(i).get("TDT")));
                        historialItem.setNombre(String.valueOf(data.getJSONObject(i).get("TDSC")));
                        historialItem.setCorresponde(String.valueOf(data.getJSONObject(i).get("EDT")));
                        historialItem.setDesc(String.valueOf(data.getJSONObject(i).get("MEMO")));

                        historialItems.add(historialItem);
                    }


                    // Only historialItems is reversed, so the list shows the rows in the opposite
                    // order from HDATA, while data keeps the reply order.
                    Collections.reverse(historialItems);

                    for (int i = 0; i < historialItems.size(); i++) {
                        Log.d("FECHA", historialItems.get(i).getFecha());
                    }

                    // Gives the adapter both the raw rows and the formatted items; no other call
                    // in this class fills the list.
                    historialListAdapter.setData(data, historialItems);


            }else if (jsonObject.getJSONObject("DI").getJSONObject("HTOT").get("HDATA") instanceof JSONObject){
                    //Cuando solo hay un registro en el historial
                    data.put(jsonObject.getJSONObject("DI").getJSONObject("HTOT").getJSONObject("HDATA"));


                    // With a single row, data now holds that row at index 0 (it was created empty
                    // in onCreateView), so the amounts are read from index 0.
                    HistorialItems historialItem = new HistorialItems();
                    double camt = Double.parseDouble(String.valueOf(data.getJSONObject(0).get("CAMT")));
                    DecimalFormat decimalFormat = new DecimalFormat("###,###,###,###,##0.00");
                    String debito = decimalFormat.format(camt);
                    debito = "$" + debito;
                    historialItem.setDebito(debito);

                    double tamt = Double.parseDouble(String.valueOf(data.getJSONObject(0).get("TAMT")));
                    String credito = decimalFormat.format(tamt);
                    credito = "$" + credito;
                    historialItem.setCredito(credito);

                    double abal = Double.parseDouble(String.valueOf(data.getJSONObject(0).get("ABAL")));
                    String balance = decimalFormat.format(abal);
                    balance = "$" + balance;
                    historialItem.setBalance(balance);



                    // The text fields are read straight from the HDATA object; it is the same row
                    // that was appended to data.
                    historialItem.setFecha(String.valueOf(jsonObject.getJSONObject("DI").getJSONObject("HTOT").getJSONObject("HDATA").get("TDT")));
                    historialItem.setNombre(String.valueOf(jsonObject.getJSONObject("DI").getJSONObject("HTOT").getJSONObject("HDATA").get("TDSC")));
                    historialItem.setCorresponde(String.valueOf(jsonObject.getJSONObject("DI").getJSONObject("HTOT").getJSONObject("HDATA").get("EDT")));
                    historialItem.setDesc(String.valueOf(jsonObject.getJSONObject("DI").getJSONObject("HTOT").getJSONObject("HDATA").get("MEMO")));
                    historialItems.add(historialItem);

                    historialListAdapter.setData(data, historialItems);

                }else if (jsonObject.getJSONObject("DI").getJSONObject("HTOT").getInt("content") == 0){
                    //Cuando no hay ningún registro en el historial
                    noData.setVisibility(View.VISIBLE);

                }




            } else {

                if ((mainActivity.isFinishing())) {
                    //No Hace nada
                }else{
                    // Shows the message ErrorCodes maps from RC. Dismissing it only closes the
                    // dialog and leaves the screen as it is.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(mainActivity).setMessage(errorCodes.codes(di.getInt("RC")));
                    dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setCancelable(false).show();
                }
            }

    }

    /**
     * Listener for the ENV request. A failure calls conectAPI again while attempts are left, then
     * tells the member.
     */
    private final OptimusHTTP.ResponseListener responseListener = new OptimusHTTP.ResponseListener() {
        @Override
        public void onSuccess(String responseBody) {
            System.out.println(responseBody);
            try {
                // parsexml2 reads the ENV reply and sends the ACTHST request. A JSONException
                // here, for example a missing DI or DBDT, ends the chain with the failure message.
                parsexml2(responseBody);
            } catch (JSONException e) {
                e.printStackTrace();
                progressBar.setVisibility(View.INVISIBLE);
                RequestFailure.show(getActivity());
            }

        }

        @Override
        public void onFailure(String error) {
            // While retry allows it, the same ENV request is built and sent again; otherwise the
            // bar is hidden and the failure message is shown.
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
     * Builds the ENV request, a fixed XML body with no account data, wraps it in the JSON envelope
     * that both requests share, and sends it to responseListener.
     */
    public void conectAPI () {

        String convertedString = "";

        JSONObject obj = new JSONObject();

        try {
            obj.put("coop", BaseURLClass.baseCoopNum);
            obj.put("app", "3");
            // The envelope carries the cooperative number, the app code "3", the XML request and
            // the member number. After Base64 encoding, all of it travels in the URL.
            obj.put("xml", "<DI><IID>00009609</IID><LEN>00000084</LEN><REQ>ENV</REQ><LANG></LANG><EDTYP>1</EDTYP><SERV>0</SERV><VERSION>2.3</VERSION></DI>");
            obj.put("socio", MainActivity.numSocio);

            Log.d("jsonHistorial", String.valueOf(obj));

            //Encode the JSON Object into a Base64 String before using it in an HTTP call.
            convertedString = Base64.encodeToString(obj.toString().getBytes("UTF-8"), Base64.NO_WRAP);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Uses the same hub path as the history request; only the encoded payload and the listener
        // differ.
        String url = BaseURLClass.baseURL + "/hb-hub/hbhub/"+ Uri.encode(convertedString) +"/connect";

        ArrayMap<String, String> postParams = new ArrayMap<>();

        final OptimusHTTP optimusHTTP = new OptimusHTTP(getActivity());
        optimusHTTP.setConnectTimeout(30*1000);
        optimusHTTP.setReadTimeout(30*1000);
        optimusHTTP.enableDebugging();
        optimusHTTP.setMethod(OptimusHTTP.METHOD_GET);
        optimusHTTP.setHeaderMap(BaseURLClass.getHeaderMap());


        ArrayList<HttpReq> reqList = new ArrayList<>();

        try {
            // The empty postParams map goes with a GET; all data is already in the URL path.
            final HttpReq req = optimusHTTP.makeRequest(url, postParams, responseListener);
            if (req != null) {
                reqList.add(req);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
