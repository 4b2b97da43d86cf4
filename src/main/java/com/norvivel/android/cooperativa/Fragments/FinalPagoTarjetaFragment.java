/*
 * Shows the result of a card payment. onCreateView reads anum, acctnum and total from the fragment
 * arguments and shows the card and account masked, along with the total. If the network check
 * passes, conectAPI sends one GET whose URL path carries a Base64 JSON wrapping an escaped XML
 * PAYTC request. The response reaches parsexml2 through responseListener. On success it reveals
 * the reference and the Continue button; otherwise it shows the mapped error and returns to the
 * card list through getTarjetasFromPay. A non-cancelable progress dialog opened in onCreateView
 * stays up until one of those paths, or onDestroy, dismisses it.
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
import java.util.ArrayList;

import stleary.org.json.JSONException;
import stleary.org.json.JSONObject;
import stleary.org.json.XML;

public class FinalPagoTarjetaFragment extends Fragment {

    /**
     * Host activity, set in onAttach and refreshed in onResume; it hosts every dialog and does all
     * navigation back to the card list.
     */
    MainActivity mainActivity;
    TextView numReferencia, tarjeta, cuenta, totalNum, completado;
    Button continuar;
    /**
     * anumSTR and acctNumSTR keep the full numbers for the request, and total ends up holding the
     * amount with thousands commas removed.
     */
    String anumSTR, acctNumSTR, total;
    ErrorCodes errorCodes;
    LinearLayout linearLayout;
    ProgressDialog progressDialog;

    @Override
    public void onAttach(Context context) {
        // The cast throws ClassCastException if the fragment is attached to any other activity.
        mainActivity = (MainActivity) context;
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        mainActivity = (MainActivity) getActivity();
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_final_pago_tarjeta, container, false);
        numReferencia = (TextView) view.findViewById(R.id.referenciaFinalPagoTarjeta);
        continuar = (Button) view.findViewById(R.id.finalizarPagoTarjetaContinuarButton);
        tarjeta = (TextView) view.findViewById(R.id.finalPagoTarjetaNumero);
        cuenta = (TextView) view.findViewById(R.id.finalPagoTarjetaCuenta);
        totalNum = (TextView) view.findViewById(R.id.finalPagoTarjetaTotal);
        completado = (TextView) view.findViewById(R.id.finalizarPagoTarjetaCompletado);
        linearLayout = (LinearLayout) view.findViewById(R.id.linearLayoutFinalPagoTarjeta);

        continuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Continue goes back to the card list through the activity; the button only
                // becomes visible after a successful response.
                mainActivity.getTarjetasFromPay();
            }
        });

        String anum, acctnum;

        // The result area and button stay hidden (still taking layout space) until parsexml2 sees
        // RC 0.
        continuar.setVisibility(View.INVISIBLE);
        linearLayout.setVisibility(View.INVISIBLE);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Un momento..");
        progressDialog.setCancelable(false);
        progressDialog.show();
        errorCodes = new ErrorCodes();

        // The unmasked values are kept in fields because conectAPI must send the full numbers,
        // while the local copies get masked for display.
        anumSTR = getArguments().getString("anum");
        acctNumSTR = getArguments().getString("acctnum");
        anum = getArguments().getString("anum");
        acctnum = getArguments().getString("acctnum");
        total = getArguments().getString("total");

        // Keeps the last four characters, e.g. "4111222233334444" becomes "******4444"; a missing
        // argument or one shorter than four characters throws here before any request is made.
        anum = "******" + anum.substring(anum.length() - 4);
        acctnum = "******" + acctnum.substring(acctnum.length() - 4);
        tarjeta.setText(anum);
        cuenta.setText(acctnum);
        // The display keeps the amount as received, e.g. "1,250.00" shows as "$1,250.00", and the
        // next line turns it into "1250.00" for the request.
        totalNum.setText("$" + total);
        total = total.replace(",", "");
        // Without network no request is sent, and the Ok button ends the activity and opens the
        // login screen; onDestroy then closes the still-showing progress dialog.
        if (!CheckNetwork.isInternetAvailable(getActivity())){
            // A dialog is only built while the activity is not finishing, since it needs a live
            // window to attach to.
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



    /**
     * Expects a root DI element with an integer RC. A missing DI or RC throws JSONException, which
     * onSuccess logs before it dismisses the progress dialog and tells the member.
     */
    public void parsexml2(String xml) throws JSONException {
        // The XML is converted to JSON so the DI element's children can be read as keys, and DTL
        // is shown as the payment reference.
        JSONObject json = XML.toJSONObject(xml);
        JSONObject io =  json.getJSONObject("DI");
        Log.d("json", String.valueOf(json));
        if (io.getInt("RC") == 0){
            numReferencia.setText(String.valueOf(io.get("DTL")));
            continuar.setVisibility(View.VISIBLE);
            linearLayout.setVisibility(View.VISIBLE);
            progressDialog.dismiss();
        }else{
            // On an error RC the completed label is cleared, and the progress dialog stays behind
            // the alert until the member taps Ok.
            completado.setText("");
            if (!mainActivity.isFinishing()){
                new AlertDialog.Builder(mainActivity).setMessage(errorCodes.codes(io.getInt("RC")))
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                progressDialog.dismiss();
                                mainActivity.getTarjetasFromPay();
                            }
                        }).setCancelable(false).show();
            }
        }
    }

    /**
     * Shared by the single request in conectAPI; both callbacks dismiss the progress dialog either
     * directly or through parsexml2.
     */
    private final OptimusHTTP.ResponseListener responseListener = new OptimusHTTP.ResponseListener() {
        @Override
        public void onSuccess(String response) {
            System.out.println(response);
            try {
                parsexml2(response);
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

    public void conectAPI(){

        // Builds a JSON with coop, app, xml and socio, serializes it as UTF-8 and Base64-encodes
        // it with NO_WRAP so no line breaks enter the URL.
        JSONObject parm = new JSONObject();
        String jsonBase64 = "";
        try {
            parm.put("coop", BaseURLClass.baseCoopNum);
            parm.put("app", "3");
            // Member-supplied values pass through xmlValue, so characters such as & or < in them
            // cannot break the XML structure; the fixed tags are sent as they stand.
            parm.put("xml", "<DI><IID>00163787</IID><LEN>00000192</LEN><ANUM>"+ xmlValue(anumSTR) +"</ANUM><REQ>PAYTC</REQ><TYPE>1</TYPE><ACCTNUM>" + xmlValue(acctNumSTR) + "</ACCTNUM><PAY>"+xmlValue(total)+"</PAY><EXCEDSELEC>3</EXCEDSELEC><USR>"+ xmlValue(MainActivity.numSocio) +"</USR><SERV>0</SERV><VERSION>2.3</VERSION></DI>");
            parm.put("socio", MainActivity.numSocio);
            jsonBase64=Base64.encodeToString(parm.toString().getBytes("UTF-8"),  Base64.NO_WRAP);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Uri.encode percent-encodes the '/', '+' and '=' that Base64 can produce, keeping the
        // payload a single path segment.
        String url = BaseURLClass.baseURL + "/hb-hub/hbhub/" +Uri.encode(jsonBase64)+"/connect";
        ArrayMap<String, String> parms = new ArrayMap<>();
        OptimusHTTP optimusHTTP = new OptimusHTTP(getActivity());
        // Both connect and read limits are 30 seconds; a timeout ends in onFailure.
        optimusHTTP.setConnectTimeout(30000);
        optimusHTTP.setReadTimeout(30000);
        // The data travels in the URL, so the parameter map stays empty.
        optimusHTTP.setMethod(OptimusHTTP.METHOD_GET);
        optimusHTTP.setHeaderMap(BaseURLClass.getHeaderMap());


        ArrayList<HttpReq> httpReqArrayList = new ArrayList<>();
        HttpReq httpReq;
        try {
            // The result arrives later through responseListener; an exception here is only printed
            // and leaves the progress dialog showing.
            httpReq = optimusHTTP.makeRequest(url, parms, responseListener);
            if (httpReq != null) {
                httpReqArrayList.add(httpReq);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private static String xmlValue(Object value) {
        // String.valueOf turns null into the text "null", and XML.escape replaces &, <, >, quotes
        // and apostrophes with entities.
        return XML.escape(String.valueOf(value));
    }

    @Override
    public void onDestroy() {
        // Closing the dialog here stops it outliving the fragment when it is destroyed before a
        // response arrives.
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
