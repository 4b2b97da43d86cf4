/*
 * Shows the result of a transfer between two accounts: onCreateView shows masked account numbers,
 * the formatted amount and the date from the fragment arguments. When a network is available,
 * conectAPI then submits the transfer and responseListener hands the reply to parseXml. On return
 * code 0, parseXml replaces the masked numbers with the server's account descriptions, shows the
 * reference and reveals the continuar button. Any other code shows a dialog, unless the activity
 * is finishing, whose OK button returns to TransferenciasFragment. The host must be MainActivity,
 * whose tooltitle, fragmentTransaction and numSocio members are read or written here, and the
 * progress dialog stays up until a reply is handled, the request fails or the fragment is
 * destroyed.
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

public class FinalizarTransferenciaCuentasFragment extends Fragment {

    /**
     * Filled with the DTL value, the transfer reference, only from a successful reply.
     */
    TextView referencia;
    ProgressDialog progressDialog;
    MainActivity mainActivity;
    ErrorCodes errorCodes;
    /**
     * Unmasked argument values sent by conectAPI, while the views show masked or formatted copies;
     * cantidad has its commas removed before it is sent.
     */
    String destino, origen, cantidad, fecha;
    TextView origenText, destinoText, cantidadText, fechaText;
    Button continuar;
    LinearLayout linearLayout;

    @Override
    public void onAttach(Context context) {
        // Sets the toolbar title on attach; the cast throws ClassCastException if the host is not
        // MainActivity.
        mainActivity = (MainActivity) context;
        mainActivity.tooltitle.setText("Transferencia de Cuentas");
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        // Sets the title again each time the fragment returns to the foreground.
        mainActivity = (MainActivity) getActivity();
        mainActivity.tooltitle.setText("Transferencia de Cuentas");
        super.onResume();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {


        View v = inflater.inflate(R.layout.fragment_finalizar_transferencia_cuentas, container, false);
        referencia = (TextView) v.findViewById(R.id.referenciaFinalizarTransferenciaCuenta);
        continuar = (Button)v.findViewById(R.id.finalizarTransferenciaCuentaContinuar);
        origenText = (TextView) v.findViewById(R.id.finalizarTransferenciaCuentaOrigen);
        destinoText = (TextView) v.findViewById(R.id.finalizarTransferenciaCuentaDestino);
        cantidadText = (TextView) v.findViewById(R.id.finalizarTransferenciaCuentaCantidad);
        fechaText = (TextView) v.findViewById(R.id.finalizarTransferenciaCuentaFecha);
        linearLayout = (LinearLayout)v.findViewById(R.id.linearLayoutTransferecias);

        // Hidden until parseXml sees return code 0, so no receipt or continuar button shows for a
        // rejected transfer.
        continuar.setVisibility(View.INVISIBLE);
        linearLayout.setVisibility(View.INVISIBLE);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Un momento..");
        progressDialog.setCancelable(false);
        // Not cancelable; on success parseXml dismisses it, on an error code the dialog's OK
        // button does, and a failed or unreadable reply dismisses it in responseListener.
        progressDialog.show();
        errorCodes = new ErrorCodes();

        // Only the last four characters are kept, so "123456789" displays as ******6789; the
        // origen and destino arguments must have at least four characters, or substring throws.
        String origenStr = getArguments().getString("origen");
        String o = origenStr.substring(origenStr.length()-4);
        String oStr = "******"+o;

        String destinoStr = getArguments().getString("destino");
        String d = destinoStr.substring(destinoStr.length()-4);
        String dStr = "******"+d;

        origenText.setText(oStr);

        destinoText.setText(dStr);

        // Commas are stripped before parsing, so an argument such as "1,250.00" shows $1,250.00.
        double cantidadArg = Double.parseDouble(getArguments().getString("cantidad").replace(",",""));

        // For example, 1250.5 shows as $1,250.50 and 0.5 as $0.50.
        DecimalFormat df = new DecimalFormat("###,###,###,###,##0.00");
        cantidadText.setText("$"+df.format(cantidadArg));

        // The date argument is shown exactly as passed, and the same text is sent as TDT.
        fechaText.setText(getArguments().getString("fecha"));

        // The raw values are read again for the request, because the views now hold only masked
        // text.
        origen = getArguments().getString("origen");
        destino = getArguments().getString("destino");
        cantidad = getArguments().getString("cantidad");
        fecha = getArguments().getString("fecha");

        // "1,250.00" is sent as TAMT 1250.00.
        cantidad = cantidad.replace(",","");

        continuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The new transaction is stored in the activity's shared fragmentTransaction field
                // before it is committed; every error dialog below repeats the same three steps.
                mainActivity.fragmentTransaction = getFragmentManager().beginTransaction();
                mainActivity.fragmentTransaction.replace(R.id.mainFrameLayout, new TransferenciasFragment(), "Transferencias");
                mainActivity.fragmentTransaction.commit();
            }
        });
        // The transfer request is made only here, once per view creation.
        if (!CheckNetwork.isInternetAvailable(getActivity())) //returns true if internet available
        {

            if(!mainActivity.isFinishing()) {
                new AlertDialog.Builder(mainActivity)
                        .setMessage("No tiene conexión al Internet")
                        .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int arg1) {
                                dialog.dismiss();
                                // Going to the login screen and finishing the host ends the flow
                                // without submitting the transfer.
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
     * Converts the XML reply to JSON and branches on DI.RC: 0 shows the receipt, 132 shows the
     * ErrorCodes message, and 40 or any other code shows the reply's WARN text; a missing DI, RC
     * or WARN makes getInt or getString throw JSONException, which responseListener reports as a
     * generic failure.
     */
    public void parseXml(String xml) throws JSONException {
        JSONObject jsonObject = XML.toJSONObject(xml);

        Log.d("json",String.valueOf(jsonObject));
        if (jsonObject.getJSONObject("DI").getInt("RC") == 0)
        {
            // Read only on success, so an error reply without DI.TXTOT.TX still shows its dialog.
            JSONObject json = jsonObject.getJSONObject("DI").getJSONObject("TXTOT").getJSONObject("TX");
            continuar.setVisibility(View.VISIBLE);
            linearLayout.setVisibility(View.VISIBLE);
            // Replaces the masked numbers taken from the arguments with the FDSC and TDSC
            // descriptions that the server returns for the source and destination accounts.
            origenText.setText(String.valueOf(jsonObject.getJSONObject("DI").getJSONObject("TXTOT").getJSONObject("TX").get("FDSC")));
            destinoText.setText(String.valueOf(jsonObject.getJSONObject("DI").getJSONObject("TXTOT").getJSONObject("TX").get("TDSC")));
            // Only on success is the wait dialog dismissed here; in the branches below it closes
            // when the user taps OK.
            progressDialog.dismiss();
            // The DTL value of the TX object becomes the reference shown to the user.
            referencia.setText(String.valueOf(json.get("DTL")));
        }
        else if (jsonObject.getJSONObject("DI").getInt("RC") == 40)
        {
            if(!mainActivity.isFinishing()) {
                new AlertDialog.Builder(mainActivity)
                        .setMessage(jsonObject.getJSONObject("DI").getString("WARN"))
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int arg1) {
                                dialog.dismiss();
                                progressDialog.dismiss();
                                mainActivity.fragmentTransaction = getFragmentManager().beginTransaction();
                                mainActivity.fragmentTransaction.replace(R.id.mainFrameLayout, new TransferenciasFragment(), "Transferencias");
                                mainActivity.fragmentTransaction.commit();


                            }
                        }).setCancelable(false).show();
            }
        }
        else if (jsonObject.getJSONObject("DI").getInt("RC") == 132)
        {
            if(!mainActivity.isFinishing()) {
                new AlertDialog.Builder(mainActivity)
                        .setMessage(errorCodes.codes(jsonObject.getJSONObject("DI").getInt("RC")))
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int arg1) {
                                dialog.dismiss();
                                progressDialog.dismiss();

                                mainActivity.fragmentTransaction = getFragmentManager().beginTransaction();
                                mainActivity.fragmentTransaction.replace(R.id.mainFrameLayout, new TransferenciasFragment(), "Transferencias");
                                mainActivity.fragmentTransaction.commit();


                            }
                        }).setCancelable(false).show();
            }
        }
        else if (jsonObject.getJSONObject("DI").getInt("RC") != 132)
        {
            if(!mainActivity.isFinishing()) {
                new AlertDialog.Builder(mainActivity)
                        .setMessage(jsonObject.getJSONObject("DI").getString("WARN"))
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int arg1) {
                                dialog.dismiss();
                                progressDialog.dismiss();
                                mainActivity.fragmentTransaction = getFragmentManager().beginTransaction();
                                mainActivity.fragmentTransaction.replace(R.id.mainFrameLayout, new TransferenciasFragment(), "Transferencias");
                                mainActivity.fragmentTransaction.commit();


                            }
                        }).setCancelable(false).show();
            }
        }


    }
    /**
     * Escapes XML special characters such as & and < so that an account number or date argument
     * cannot break the element it is placed in; null passes through as null.
     */
    private static String xmlText(String value) {
        return value == null ? null : XML.escape(value);
    }

    /**
     * Wraps the transfer XML, which carries date, source, destination and amount, in a JSON
     * envelope with the cooperative number, app id and member number, then Base64-encodes it into
     * the URL path of a GET; the result arrives later in responseListener.
     */
    public void conectAPI()
    {
        String base64 = "";

        JSONObject json = new JSONObject();

        try {
            json.put("coop", BaseURLClass.baseCoopNum);
            json.put("app", "3");

            // Only the four argument values pass through xmlText; the member number and the fixed
            // fields are inserted as they are.
            String sendXMLFormat = "<DI><IID>00969155</IID>" +
                    "<LEN>00000210</LEN>" +
                    "<IDTRANS>0</IDTRANS>" +
                    "<TXNOW>1</TXNOW> " +
                    "<TDT>" + xmlText(fecha) + "</TDT> " +
                    "<REQ>TX</REQ> " +
                    "<FNUM>" + xmlText(origen) + "</FNUM> " +
                    "<TNUM>" + xmlText(destino) + "</TNUM> " +
                    "<TTYP>0</TTYP> "+
                    "<TAMT>"+ xmlText(cantidad) +"</TAMT>"+
                    "<USR>" + MainActivity.numSocio + "</USR> " +
                    "<SERV>0</SERV>" +
                    "<VERSION>2.3</VERSION>" +
                    "</DI>";
            json.put("xml", sendXMLFormat);
            json.put("socio", MainActivity.numSocio);

            Log.d("json",json.toString());
            // NO_WRAP keeps the Base64 text free of line breaks, which would otherwise land inside
            // the URL path.
            base64 = Base64.encodeToString(json.toString().getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (JSONException e){
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Log.d("jsonbase64",base64);
        // Uri.encode percent-encodes +, / and = from the Base64 text, so ab/c+= becomes
        // ab%2Fc%2B%3D and the payload stays one path segment.
        String url = BaseURLClass.baseURL + "/hb-hub/hbhub/"+Uri.encode(base64)+"/connect";

        ArrayMap<String, String> params = new ArrayMap<>();
        OptimusHTTP optimusHTTP = new OptimusHTTP(getActivity());
        // Both the connect and the read limit are 30000 ms.
        optimusHTTP.setConnectTimeout(30000);
        optimusHTTP.setReadTimeout(30000);
        optimusHTTP.enableDebugging();
        // A GET with an empty params map; all the data is in the URL itself.
        optimusHTTP.setMethod(OptimusHTTP.METHOD_GET);
        optimusHTTP.setHeaderMap(BaseURLClass.getHeaderMap());

        // Creating a list of HTTPRequests
        ArrayList<HttpReq> httpReqList = new ArrayList<>();

        HttpReq httpReq;
        try {

            // The shared responseListener field receives the reply through onSuccess or onFailure.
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
                        // If the reply is not well-formed, or parseXml cannot find a key it reads,
                        // the catch below closes the wait dialog and shows the generic failure
                        // message.
                        parseXml(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                        RequestFailure.show(getActivity());
                    }
                }

                @Override
                public void onFailure(final String response) {

                    // Not sent again: the server may have made the transfer before the failure.
                    progressDialog.dismiss();
                    RequestFailure.show(getActivity());
                    System.out.println(response);

                }
            };
    /**
     * Closing a dialog that is still showing keeps it from outliving the fragment when the
     * fragment is destroyed before a reply arrives.
     */
    @Override
    public void onDestroy() {
        // Dismissing the progress dialog
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        super.onDestroy();
    }
}
