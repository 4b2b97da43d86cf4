/*
 * Shows the confirmation screen for a bill payment: onCreateView reads the payment from the
 * fragment arguments, hides the result panel behind a non-cancelable progress dialog and, when a
 * network is available, has conectAPI send the payment to the server. The reply comes back through
 * responseListener into parsexml2. That method either fills and reveals the receipt fields or
 * shows a message for the return code and then goes back to the merchant list through the host
 * activity. The host must be MainActivity, whose tooltitle, getComerciosFromConsulta and numSocio
 * members are used directly. Without a network the user is sent to the login screen and no request
 * is made.
 */
package com.norvivel.android.cooperativa.Fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;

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
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import stleary.org.json.JSONException;
import stleary.org.json.JSONObject;
import stleary.org.json.XML;

public class FinalizarPagosPayFragment extends Fragment {

    /**
     * Receipt views, filled only from a successful reply in parsexml2.
     */
    TextView comercio, cuenta, fromAcct, cantidad, fecha;
    ProgressDialog progressDialog;
    MainActivity mainActivity;
    ErrorCodes errorCodes;
    /**
     * Payment values copied from the arguments in onCreateView and sent by conectAPI; amount loses
     * its thousands commas before it is sent.
     */
    String acctNum, amount,  fechaStr, payname, payee, payproc, payseq;

    Button continuar;
    LinearLayout linearLayout;

    /**
     * Sets the toolbar title as soon as the fragment attaches; the cast throws ClassCastException
     * if the host is any activity other than MainActivity.
     */
    @Override
    public void onAttach(Context context) {
        mainActivity = (MainActivity) context;
        mainActivity.tooltitle.setText("Confirmación");
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        // Re-reads the activity and sets the title again, so the title is restored each time the
        // fragment returns to the foreground.
        mainActivity = (MainActivity) getActivity();
        mainActivity.tooltitle.setText("Confirmación");
        super.onResume();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {


        View v = inflater.inflate(R.layout.fragment_finalizar_pagos_pay, container, false);
        comercio = (TextView) v.findViewById(R.id.finalizarPagosPayComercioText);
        cuenta = (TextView) v.findViewById(R.id.finalizarPagosPayCuentaText);
        fromAcct = (TextView) v.findViewById(R.id.finalizarPagosPayDelaCuentaText);
        cantidad = (TextView) v.findViewById(R.id.finalizarPagosPayCantidadText);
        continuar = (Button)v.findViewById(R.id.finalizarPagosPayContinuarButton);
        fecha = (TextView) v.findViewById(R.id.finalizarPagosPayFechaText);
        linearLayout = (LinearLayout)v.findViewById(R.id.linearLayoutPagosPay);

        // Hidden until parsexml2 sees return code 0, so neither the receipt fields nor the
        // continuar button appear for a failed payment.
        continuar.setVisibility(View.INVISIBLE);
        linearLayout.setVisibility(View.INVISIBLE);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Un momento..");
        // Not cancelable, so the user cannot leave the wait while the payment is in flight; it is
        // dismissed by parsexml2, by the failure paths of responseListener, or in onDestroy.
        progressDialog.setCancelable(false);
        progressDialog.show();
        errorCodes = new ErrorCodes();

        // The caller must supply arguments with these seven keys; if amount is missing, the
        // replace call below throws NullPointerException.
        acctNum = getArguments().getString("acctNum");
        amount = getArguments().getString("amount");
        fechaStr = getArguments().getString("fecha");
        payname = getArguments().getString("payname");
        payee = getArguments().getString("payee");
        payproc = getArguments().getString("payproc");
        payseq = getArguments().getString("payseq");
        System.out.println("Finalizar pagos pay ="+ payproc);
        continuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The continuar button leaves the receipt by asking the host activity to show its
                // merchant list.
                mainActivity.getComerciosFromConsulta();
            }
        });
        // Commas are removed, so "1,250.00" is sent as PAYAMOUNT 1250.00.
        amount = amount.replace(",","");
        // The request is made only here, once per view creation.
        if (!CheckNetwork.isInternetAvailable(getActivity())) //returns true if internet available
        {

            if(!mainActivity.isFinishing()) {
                new AlertDialog.Builder(mainActivity)
                        .setMessage("No tiene conexión al Internet")
                        .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int arg1) {
                                dialog.dismiss();
                                // Going to the login screen and finishing the host ends this
                                // payment flow without sending anything.
                                Intent intent = new Intent(mainActivity, NewLoginActivity.class);
                                startActivity(intent);

                                mainActivity.finish();
                            }
                        }).setCancelable(false).show();
            }
        }
        else {
            conectAPI();
        }
        return v;
    }

    /**
     * Converts the XML reply to JSON, so <DI><RC>0</RC>...</DI> is read as DI.RC; getJSONObject
     * and getInt throw JSONException when DI or RC is missing, and responseListener turns that
     * into a generic failure message.
     */
    public void parsexml2(String xml) throws JSONException {
        JSONObject json = XML.toJSONObject(xml);

        Log.d("jsonObject", String.valueOf(json));
        if (json.getJSONObject("DI").getInt("RC") == 0)
        {
            continuar.setVisibility(View.VISIBLE);
            linearLayout.setVisibility(View.VISIBLE);

            // PAYEE is read through its content key rather than as a plain value.
            comercio.setText(String.valueOf(json.getJSONObject("DI").getJSONObject("PAYEE").get("content")));
            cuenta.setText(String.valueOf(json.getJSONObject("DI").get("PAYINVOICE")));
            String acct = String.valueOf(json.getJSONObject("DI").get("ADSC"));
            fromAcct.setText(acct);
            // A local variable that shadows the amount field, so the reply's PAYAMOUNT is what
            // gets shown; for example 1250.5 formats as $1,250.50 and 0.5 as $0.50.
            Double amount = Double.parseDouble(String.valueOf(json.getJSONObject("DI").get("PAYAMOUNT")));
            DecimalFormat df = new DecimalFormat("###,###,###,###,##0.00");
            cantidad.setText("$"+df.format(amount));
            // PAYDATE arrives as yyyyMMdd and formatDate turns it into day, abbreviated month and
            // year.
            fecha.setText(formatDate(String.valueOf(json.getJSONObject("DI").get("PAYDATE"))));

        }
        else
        {
            if(!mainActivity.isFinishing()) {
                new AlertDialog.Builder(mainActivity)
                        .setMessage(errorCodes.codes(json.getJSONObject("DI").getInt("RC")))
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int arg1) {
                                dialog.dismiss();
                                progressDialog.dismiss();
                                mainActivity.getComerciosFromConsulta();


                            }
                        }).setCancelable(false).show();
            }
        }

        // Runs after either branch, so the wait dialog closes even while the error dialog is still
        // open.
        progressDialog.dismiss();

    }

    /**
     * Parses a yyyyMMdd string and writes it back as dd MMM yyyy with Spanish month names; calling
     * applyPattern after parse lets one formatter read the input pattern and then write the output
     * pattern.
     */
    public String formatDate
            (String date)
    {
        Date strDate = null;
        Locale locspa=new Locale("es","US");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd",locspa);
        try {
            strDate = sdf.parse(date);
            sdf.applyPattern("dd MMM yyyy");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return sdf.format(strDate);
    }

    /**
     * Escapes XML special characters such as & and < so that a name or payee cannot break the
     * request element it is placed in; null passes through as null.
     */
    private static String xmlText(String value) {
        return value == null ? null : XML.escape(value);
    }

    /**
     * Wraps the payment XML in a JSON envelope holding the cooperative number, the app id, the XML
     * and the member number, encodes it as UTF-8 Base64 and sends it in the URL path; the result
     * arrives later in responseListener.
     */
    public void conectAPI()
    {
        String base64 = "";

        JSONObject json = new JSONObject();

        try {
            json.put("coop", BaseURLClass.baseCoopNum);
            json.put("app", "3");
            // Only the argument values go through xmlText before they are placed between tags; the
            // member number and the fixed fields are inserted as they are.
            String sendXMLFormat = "<DI><IID>00495662</IID><LEN>00000311</LEN><ANUM>"+xmlText(acctNum)+"</ANUM><REQ>PAY</REQ><PAYSEQ>"+xmlText(payseq)+"</PAYSEQ><PAYAMOUNT>"+xmlText(amount)+"</PAYAMOUNT>" +
                    "<PAYDATE>"+xmlText(fechaStr)+"</PAYDATE><PAYNAME>"+xmlText(payname)+"</PAYNAME><PAYPROC>"+xmlText(payproc)+"</PAYPROC><COMMENT></COMMENT>" +
                    "<PAYINVOICE></PAYINVOICE><PAYEE>"+xmlText(payee)+"</PAYEE><PAYTYPE>4</PAYTYPE><USR>"+MainActivity.numSocio+"</USR><SERV>0</SERV><VERSION>2.3</VERSION></DI>";
            json.put("xml", sendXMLFormat);
            json.put("socio", MainActivity.numSocio);

            Log.d("json",json.toString());
            // NO_WRAP keeps the Base64 text on one line, because a line break would otherwise end
            // up inside the URL path.
            base64 = Base64.encodeToString(json.toString().getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (JSONException e){
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Log.d("jsonbase64",base64);
        // Uri.encode percent-encodes the Base64 characters +, / and = so the payload stays one
        // path segment; for example ab/c+= becomes ab%2Fc%2B%3D.
        String url = BaseURLClass.baseURL + "/hb-hub/hbhub/"+Uri.encode(base64)+"/connect";

        ArrayMap<String, String> params = new ArrayMap<>();
        OptimusHTTP optimusHTTP = new OptimusHTTP(getActivity());
        // Both the connect and the read limit are 30000 ms.
        optimusHTTP.setConnectTimeout(30000);
        optimusHTTP.setReadTimeout(30000);
        optimusHTTP.enableDebugging();
        // A GET with an empty params map; all data travels in the URL.
        optimusHTTP.setMethod(OptimusHTTP.METHOD_GET);
        optimusHTTP.setHeaderMap(BaseURLClass.getHeaderMap());

        // Creating a list of HTTPRequests
        ArrayList<HttpReq> httpReqList = new ArrayList<>();

        HttpReq httpReq;
        try {

            // makeRequest is given the shared responseListener field, whose onSuccess or onFailure
            // runs when the reply arrives.
            httpReq = optimusHTTP.makeRequest(url, params, responseListener);

            if (httpReq != null) {
                httpReqList.add(httpReq);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created as a field initializer, so it already exists when onCreateView calls conectAPI.
     */
    private final OptimusHTTP.ResponseListener responseListener =
            new OptimusHTTP.ResponseListener() {
                @Override
                public void onSuccess(final String response) {

                    System.out.println(response);
                    try {
                        // If the reply is not well-formed or lacks DI or RC, parsexml2 throws, and
                        // the catch below closes the wait dialog and shows the generic failure
                        // message instead.
                        parsexml2(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                        RequestFailure.show(getActivity());
                    }
                }

                @Override
                public void onFailure(final String response) {

                    // Not sent again: the server may have paid before the failure, and a resend
                    // could pay twice.
                    progressDialog.dismiss();
                    RequestFailure.show(getActivity());
                    System.out.println(response);

                }
            };
    /**
     * Closing the dialog here keeps a showing dialog from outliving the fragment when it is
     * destroyed mid-request.
     */
    @Override
    public void onDestroy() {
        // Dismissing the progress dialog
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        super.onDestroy();
    }
}
