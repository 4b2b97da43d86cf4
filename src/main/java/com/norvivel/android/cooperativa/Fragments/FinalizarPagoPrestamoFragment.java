/*
 * Completes a loan payment. onCreateView reads the fragment arguments and sets the toolbar title.
 * If the network check passes, conectAPI sends one LOANPAY request as Base64 JSON in the URL path
 * of a GET. parseXml then either shows the masked loan and account, the formatted amount and the
 * reference, or shows the mapped error with a way back to the loan list through
 * getPrestamosFromPay. Unlike the card flow, ANUM and acctNum stay unmasked until the success
 * response, so conectAPI must run before parseXml. The progress dialog opened in onCreateView is
 * dismissed at the end of parseXml, on a failed or unparsable response, or in onDestroy.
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
import java.util.ArrayList;

import stleary.org.json.JSONException;
import stleary.org.json.JSONObject;
import stleary.org.json.XML;

public class FinalizarPagoPrestamoFragment extends Fragment {

    MainActivity mainActivity;
    Button continuar;
    /**
     * Raw argument values; ANUM and acctNum are later replaced by their masked forms, and IID is
     * never assigned in this class.
     */
    String ANUM, total, acctNum, acctName, IID, fechaModulo, crc;
    ProgressDialog progressDialog;
    TextView numPrestamo, cuenta, cantidadPagada, numRef;
    LinearLayout linearLayout;
    ErrorCodes errorCodes;
    /**
     * Groups thousands and always prints two decimals, e.g. 1234.5 formats as "1,234.50"; the
     * separator symbols follow the device's default locale.
     */
    DecimalFormat decimalFormat = new DecimalFormat("###,###,###,###,##0.00");

    @Override
    public void onAttach(Context context) {
        mainActivity = (MainActivity) context;
        // The title is set both on attach and on resume so it is restored when the member returns
        // to this screen.
        mainActivity.tooltitle.setText("Préstamo");
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        mainActivity = (MainActivity) getActivity();
        mainActivity.tooltitle.setText("Préstamo");
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_finalizar_pago_prestamo, container, false);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Un momento..");
        progressDialog.setCancelable(false);
        progressDialog.show();
        numPrestamo = (TextView) view.findViewById(R.id.finalizarPagoPrestamoNumberText);
        cuenta = (TextView) view.findViewById(R.id.finalizarPagoPretamoCuentaText);
        cantidadPagada  = (TextView) view.findViewById(R.id.finalizarPagoPrestamoCantidadText);
        numRef = (TextView) view.findViewById(R.id.finalizarPagoPrestamoReferenciaText);
        continuar = (Button) view.findViewById(R.id.finalizarPagoPrestamosContinuarButton);
        linearLayout = (LinearLayout) view.findViewById(R.id.linearLayoutPagoPrestamo);
        // Hidden until parseXml sees RC 0.
        linearLayout.setVisibility(View.INVISIBLE);
        continuar.setVisibility(View.INVISIBLE);
        fechaModulo = getArguments().getString("fechaModulo");
        ANUM = getArguments().getString("anum");
        // The amount arrives under "totalPay", but the other arguments use keys that match their
        // field names.
        total = getArguments().getString("totalPay");
        acctNum = getArguments().getString("acctNum");
        crc = getArguments().getString("crc");
        acctName = getArguments().getString("acctName");
        errorCodes = new ErrorCodes();
        continuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.getPrestamosFromPay();
            }
        });
        // Without network no payment request is made; Ok sends the member to the login screen and
        // finishes the activity.
        if (!CheckNetwork.isInternetAvailable(getActivity())){
            if (!mainActivity.isFinishing()){
                new AlertDialog.Builder(mainActivity).setMessage("No tiene conexión al Internet")
                        .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent =  new Intent(mainActivity, NewLoginActivity.class);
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

    public void parseXml(String xml) throws JSONException {
        JSONObject json = XML.toJSONObject(xml);
        JSONObject di = json.getJSONObject("DI");
        // RC 0 means the payment went through; any other code is turned into a message by
        // ErrorCodes.
        if (di.getInt("RC") == 0){
            linearLayout.setVisibility(View.VISIBLE);
            continuar.setVisibility(View.VISIBLE);
            // Masking overwrites the fields that conectAPI sends. This is only reached on success,
            // after the one request, so it carried the full numbers. Masking also throws for
            // values shorter than four characters.
            ANUM = ANUM.substring(ANUM.length() - 4);
            ANUM = "******" + ANUM;
            acctNum = acctNum.substring(acctNum.length() - 4);
            acctNum = "******" + acctNum;
            numPrestamo.setText(ANUM);
            // Shows the account name followed by the masked number, e.g. acctName "******6789".
            cuenta.setText(acctName + " " +acctNum);
            // The amount must be a plain number such as "1250.5", which is shown as "$1,250.50".
            double d = Double.parseDouble(total);
            cantidadPagada.setText("$" + decimalFormat.format(d));
            numRef.setText(String.valueOf(di.get("DTL")));
        }else{
            if (!mainActivity.isFinishing()){
                // The alert's Ok returns to the loan list; the progress dialog was already closed
                // by the dismiss that follows this branch.
                new AlertDialog.Builder(mainActivity).setMessage(errorCodes.codes(di.getInt("RC")))
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                progressDialog.dismiss();
                                mainActivity.getPrestamosFromPay();
                            }
                        }).setCancelable(false).show();
            }
        }
        // Runs after either branch, so the progress dialog always closes once a response has been
        // parsed.
        progressDialog.dismiss();
    }

    /**
     * Receives the single request's outcome; a response that is not XML with a DI element and
     * integer RC lands in the JSONException path.
     */
    private final OptimusHTTP.ResponseListener responseListener = new OptimusHTTP.ResponseListener() {
        @Override
        public void onSuccess(String response) {
            System.out.println(response);
            try {
                parseXml(response);
            } catch (JSONException e) {
                e.printStackTrace();
                progressDialog.dismiss();
                RequestFailure.show(getActivity());
            }
        }

        @Override
        public void onFailure(String s) {
            // Not sent again: the server may have applied the payment before the failure.
            progressDialog.dismiss();
            RequestFailure.show(getActivity());
            System.out.println(s);
        }
    };

    /**
     * Reads ANUM and acctNum while they still hold the full values, which holds because
     * onCreateView calls it before any response is parsed.
     */
    public void conectAPI(){

        JSONObject parm = new JSONObject();
        String jsonBase64 = "";
        try {
            parm.put("coop", BaseURLClass.baseCoopNum);
            parm.put("app", "3");
            // Every variable value is escaped through xmlValue; the amount goes out exactly as
            // received, with no comma stripping.
            parm.put("xml", "<DI><IID>00513722</IID><LEN>00000078</LEN><ATYP>1</ATYP><REQ>LOANPAY</REQ><ANUM>"+ xmlValue(ANUM) +"</ANUM><DBDT>"+xmlValue(fechaModulo)+"</DBDT><TAMT>"+xmlValue(total)+"</TAMT><ACCTNUM>"+xmlValue(acctNum)+"</ACCTNUM><CRC>"+xmlValue(crc)+"</CRC><USR>"+ xmlValue(MainActivity.numSocio) +"</USR><SERV>0</SERV><VERSION>2.3</VERSION></DI>");

            parm.put("socio", MainActivity.numSocio);
            Log.d("json", parm.toString());
            // UTF-8 bytes are Base64-encoded without line wrapping so the result can be placed in
            // the URL.
            jsonBase64=Base64.encodeToString(parm.toString().getBytes("UTF-8"),  Base64.NO_WRAP);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.d("jsonbase64", jsonBase64);
        // Uri.encode escapes Base64's '/', '+' and '=' so the payload stays one path segment
        // before "/connect".
        String url = BaseURLClass.baseURL + "/hb-hub/hbhub/" +Uri.encode(jsonBase64)+"/connect";
        ArrayMap<String, String> parms = new ArrayMap<>();
        OptimusHTTP optimusHTTP = new OptimusHTTP(getActivity());
        optimusHTTP.setConnectTimeout(30000);
        optimusHTTP.setReadTimeout(30000);
        // Turns on the library's own request logging for this call only.
        optimusHTTP.enableDebugging();
        optimusHTTP.setMethod(OptimusHTTP.METHOD_GET);
        optimusHTTP.setHeaderMap(BaseURLClass.getHeaderMap());


        ArrayList<HttpReq> httpReqArrayList = new ArrayList<>();
        HttpReq httpReq;
        try {
            // The answer comes back through responseListener; an exception here is only printed,
            // leaving the progress dialog up.
            httpReq = optimusHTTP.makeRequest(url, parms, responseListener);
            if (httpReq != null) {
                httpReqArrayList.add(httpReq);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private static String xmlValue(Object value) {
        // Turns null into the text "null" and escapes XML special characters before the value is
        // spliced between tags.
        return XML.escape(String.valueOf(value));
    }

    @Override
    public void onDestroy() {
        // Prevents the progress dialog from outliving the fragment when it is destroyed before a
        // response.
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
