/*
 * Shows one card's balances and dates fetched from a remote hub, and lets the user pay the card
 * from an account they pick. onCreateView binds the views, shows a progress dialog that cannot be
 * cancelled and, if the network check passes, calls conectAPI. conectAPI sends the request as a
 * GET, and responseListener passes the reply to parsexml2. parsexml2 fills the text views, stores
 * the card number in anum2Send and the account list in the field array, and gives that list to the
 * adapter. The pay button reads array at the adapter's pos, so paying depends on parsexml2 having
 * succeeded first; the confirmation then goes to MainActivity.PagarTarjeta.
 */
package com.norvivel.android.cooperativa.Fragments;

import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;

import com.norvivel.android.cooperativa.Adapters.SelectCuentaInfoTarjetasListAdapter;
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
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stleary.org.json.JSONArray;
import stleary.org.json.JSONException;
import stleary.org.json.JSONObject;
import stleary.org.json.XML;

public class InfoTarjetaFragment extends Fragment {
    /**
     * One Dialog instance is reused as the account picker: each tap on selectCuenta resets its
     * content and shows it again.
     */
    Dialog dialog;
    SelectCuentaInfoTarjetasListAdapter selectCuentaListAdapter;
    Button selectCuenta,pagar;
    ErrorCodes errorCodes;
    EditText cantidadPagar;
    /**
     * Accounts from the last successful reply, always held as a JSONArray even when the reply had
     * a single account. It is null until parsexml2 succeeds.
     */
    JSONArray array;
    /**
     * anum comes from the fragment arguments and goes into the request. anum2Send is the ANUM
     * echoed in the reply, and it is the card number passed on to PagarTarjeta.
     */
    String anum,anum2Send;
    MainActivity mainActivity;
    ProgressDialog progressDialog;
    TextView numero,limite,pago,proxPago,balance,disponible,title,fechaUltPago,fechaProxPago;
    RelativeLayout relativeLayoutBox;
    LinearLayout linearLayoutBox;
    /**
     * One instance per fragment, so the retry decision in onFailure is made by the same object
     * across repeated failures.
     */
    RequestFailure requestFailure = new RequestFailure();
    @Override
    public void onAttach(Context context) {
        // The cast fails with ClassCastException if the fragment is attached to any activity other
        // than MainActivity.
        mainActivity
                = (MainActivity) context;
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        // Refreshed on every resume so that the later calls to mainActivity use the current host
        // activity.
        mainActivity
                = (MainActivity) getActivity();
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_info_tarjeta, container, false);
        selectCuenta = (Button) view.findViewById(R.id.infoTarjetaSelectCuenta);
        pagar = (Button) view.findViewById(R.id.infoTarjetaPagar);
        numero = (TextView)view.findViewById(R.id.infoTarjetaNumero);
        limite = (TextView)view.findViewById(R.id.infoTarjetaLimiteCred);
        pago = (TextView)view.findViewById(R.id.infoTarjetaPago);
        proxPago = (TextView)view.findViewById(R.id.infoTarjetaProximoPago);
        balance = (TextView)view.findViewById(R.id.infoTarjetaBalance);
        disponible = (TextView)view.findViewById(R.id.infoTarjetaDisponible);
        title = (TextView)view.findViewById(R.id.infoTarjetaTitle);
        fechaUltPago = (TextView)view.findViewById(R.id.infoTarjetaFechaUltPago);
        fechaProxPago = (TextView)view.findViewById(R.id.infoTarjetaFechaProxPago);
        cantidadPagar= (EditText) view.findViewById(R.id.infoTarjetaCantidadAPagar);
        relativeLayoutBox = (RelativeLayout)view.findViewById(R.id.infoTarjetasRelativeLayout);
        linearLayoutBox = (LinearLayout)view.findViewById(R.id.linearLayoutEnterAmount);
        // Amount entry is limited by DecimalDigitsInputFilter(15,2); see that class for how the
        // limit works out.
        cantidadPagar.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(15,2)});
        dialog = new Dialog(getActivity());
        selectCuentaListAdapter = new SelectCuentaInfoTarjetasListAdapter(getActivity(),dialog,selectCuenta);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Un Momento...");
        progressDialog.setCancelable(false);
        // The progress dialog cannot be cancelled. It is dismissed at the end of parsexml2, when
        // the request fails or its reply can't be read, or in onDestroy.
        progressDialog.show();
        errorCodes = new ErrorCodes();
        selectCuenta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker's content view is set before show and the ListView is looked up
                // afterwards, so every open finds the list in the current content.
                dialog.setContentView(R.layout.dialog_select_cuenta);
                dialog.show();
                ListView listView = (ListView) dialog.findViewById(R.id.seleccionarCuentaListView);
                listView.setAdapter(selectCuentaListAdapter);
            }
        });
        pagar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Paying needs both an account and an amount. The button label still reading
                // "SELECCIONE UNA CUENTA" counts as no account chosen. An empty field, the
                // literal hint text or a text that is not a number (such as ".") counts as no amount.
                if(!Objects.equals(selectCuenta.getText().toString(), "SELECCIONE UNA CUENTA") && !Objects.equals(cantidadPagar.getText().toString(), "") && !Objects.equals(cantidadPagar.getText().toString(), "Cantidad a Pagar") && cantidadPagar.getText().toString().matches("\\d+\\.?\\d*|\\.\\d+")) {
                    final Dialog pagarDialog = new Dialog(getActivity());
                    pagarDialog.setContentView(R.layout.dialog_pagar_prestamo);
                    pagarDialog.setCancelable(false);
                    pagarDialog.show();
                    final TextView cuentaText = (TextView)pagarDialog.findViewById(R.id.dialogPagarPrestamoCuenta);
                    final TextView dialogCantidad = (TextView)pagarDialog.findViewById(R.id.dialogPagarPrestamoCantidad);
                    try {
                        DecimalFormat formatter = new DecimalFormat("###,###,###,###,##0.00");
                        // Reads the chosen account from array at the adapter's pos. This needs
                        // parsexml2 to have filled array; JSONException is caught below, but the
                        // dialog has already been shown.
                        double valueAct = Double.parseDouble(String.valueOf(array.getJSONObject(selectCuentaListAdapter.pos).get("CTABAL")));
                        cuentaText.setText(array.getJSONObject(selectCuentaListAdapter.pos).get("CTADSC") + " $" + formatter.format(valueAct));
                        if(Objects.equals(cantidadPagar.getText().toString(), "")){
                        dialogCantidad.setText(proxPago.getText().toString());}else {
                            // The formatter groups by thousands and keeps two decimals: "1234.5"
                            // is shown as "$1,234.50".
                            dialogCantidad.setText("$" + formatter.format(Double.parseDouble(cantidadPagar.getText().toString())));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Button cancelButton = (Button) pagarDialog.findViewById(R.id.pagarPrestamoDialogCancelButton);
                    Button confirmarButton = (Button) pagarDialog.findViewById(R.id.pagarPrestamoDialogConfirmarButton);
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancelling pays nothing; it calls MainActivity.getTarjetas and then
                            // closes the dialog.
                            mainActivity.getTarjetas();
                            pagarDialog.dismiss();
                        }
                    });
                    confirmarButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pagarDialog.dismiss();
                            try {
                                Log.d("toast",String.valueOf(array.getJSONObject(selectCuentaListAdapter.pos).get("CTA")));
                                // The amount is the dialog text with "$" removed, so "$1,234.50"
                                // is passed as "1,234.50" with its grouping comma. The account
                                // number is read from CTA of the chosen entry.
                                mainActivity.PagarTarjeta(anum2Send, String.valueOf(array.getJSONObject(selectCuentaListAdapter.pos).get("CTA")),dialogCantidad.getText().toString().replace("$",""));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }else {
                    Toast.makeText(getActivity(), "Favor de llenar todos los campos", Toast.LENGTH_LONG).show();
                }
            }
        });
        // The arguments must be set before the view is created; "anum" is the card number that
        // conectAPI puts into the request.
        anum = getArguments().getString("anum");
        Log.d("iid",getArguments().getString("iid"));
        Log.d("anum",anum);

        // Offline, no request is sent. The progress dialog stays up behind the alert, and its Ok
        // opens NewLoginActivity and finishes MainActivity.
        if (!CheckNetwork.isInternetAvailable(getActivity())) {//returns true if internet available


            // This skips showing an alert on an activity that is already finishing.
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
    /**
     * The XML reply is converted to JSON with root DI, and an RC of 0 means success. On success,
     * each amount is parsed and shown with "$" and two decimals. ANUM is masked down to its last
     * four characters, so "1234567890" becomes "******7890". That requires ANUM to have at least
     * four characters; a shorter value throws StringIndexOutOfBoundsException.
     */
    public void parsexml2(String result) throws JSONException {
        final JSONObject jsonObject = XML.toJSONObject(result);
        JSONObject infoValues = jsonObject.getJSONObject("DI");
        if(infoValues.getInt("RC") == 0){
            Log.d("json",String.valueOf(jsonObject));
            // The input controls and the info box are made visible only on a reply with RC 0.
            relativeLayoutBox.setVisibility(View.VISIBLE);
            cantidadPagar.setVisibility(View.VISIBLE);
            selectCuenta.setVisibility(View.VISIBLE);
            pagar.setVisibility(View.VISIBLE);
            linearLayoutBox.setVisibility(View.VISIBLE);
            String infoTitle = String.valueOf(infoValues.get("ADSC"));
            title.setText(infoTitle);
            anum2Send = String.valueOf(infoValues.get("ANUM"));
            String infoNumeroCuenta = anum2Send;
            String anumCambio = "******"+infoNumeroCuenta.substring(infoNumeroCuenta.length() - 4);
            numero.setText(anumCambio);
            DecimalFormat formatter = new DecimalFormat("###,###,###,###,##0.00");
            // String.valueOf lets parseDouble work whether the XML converter kept the field as
            // text or turned it into a number.
            double infoLimite2 = Double.parseDouble(String.valueOf(infoValues.get("LIMCRED")));
            String infoLimite = formatter.format(infoLimite2);
            limite.setText("$"+infoLimite);
            double infoBalance2 = Double.parseDouble(String.valueOf(infoValues.get("BALACT")));
            String infoBalance = formatter.format(infoBalance2);
            balance.setText("$"+infoBalance);
            double infoDisponible2 = Double.parseDouble(String.valueOf(infoValues.get("BALAVAIL")));
            String infoDisponible = formatter.format(infoDisponible2);
            disponible.setText("$"+infoDisponible);
            double infoPago2 = Double.parseDouble(String.valueOf(infoValues.get("LSTPAY")));
            String infoPago = formatter.format(infoPago2);
            pago.setText("$"+infoPago);
            double infoProxPago2 = Double.parseDouble(String.valueOf(infoValues.get("NXTPAY")));
            String infoProxPago = formatter.format(infoProxPago2);
            proxPago.setText("$"+infoProxPago);
            // Both dates go through formatDate; a value that doesn't parse is shown as received.
            fechaProxPago.setText(formatDate(String.valueOf(infoValues.get("NXTPAYDT"))));
            fechaUltPago.setText(formatDate(String.valueOf(infoValues.get("LSTPAYDT"))));
            // REGCTA comes as an array for several accounts and as a single object for one
            JSONArray array = new JSONArray();
            if(jsonObject.getJSONObject("DI").getJSONObject("REGTOT").get("REGCTA") instanceof  JSONArray) {
                array = jsonObject.getJSONObject("DI").getJSONObject("REGTOT").getJSONArray("REGCTA");
            }else{
                array.put(jsonObject.getJSONObject("DI").getJSONObject("REGTOT").getJSONObject("REGCTA"));
            }
            // The field and the adapter share this same array, so the pay button's lookup by pos
            // matches the list the user picked from.
            this.array = array;
            selectCuentaListAdapter.setData(this.array);
        }else{
            // On a nonzero RC, the message comes from ErrorCodes for that code, and Ok calls
            // MainActivity.getTarjetas.
            if (!mainActivity.isFinishing()) {
                new AlertDialog.Builder(mainActivity)
                        .setMessage(errorCodes.codes(infoValues.getInt("RC")))

                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mainActivity.getTarjetas();
                                dialog.dismiss();

                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }
        // This runs on both branches. A JSONException thrown earlier skips it; onSuccess then
        // dismisses the dialog.
        progressDialog.dismiss();
    }

    /**
     * Accepts or rejects each edit by matching the field's current text, dest, before the edit is
     * applied. The source text being inserted is not checked.
     */
    public class DecimalDigitsInputFilter implements InputFilter {


        Pattern mPattern;

        public DecimalDigitsInputFilter(int digitsBeforeZero,int digitsAfterZero) {
            // With (15,2), the pattern allows up to 14 digits with an optional dot and at most one
            // digit after it, or an empty text, or a lone dot. For example, dest "12.3" matches,
            // so typing a second decimal is allowed. Dest "12.34" does not match, so a third
            // decimal is refused.
            mPattern=Pattern.compile("[0-9]{0," + (digitsBeforeZero-1) + "}+((\\.[0-9]{0," + (digitsAfterZero-1) + "})?)||(\\.)?");

        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {


            // matches() requires the whole current text to fit the pattern, not just a prefix of
            // it.
            Matcher matcher=mPattern.matcher(dest);
            // Returning "" discards the inserted characters; returning null keeps the edit
            // unchanged.
            if(!matcher.matches())
                return "";
            return null;
        }

    }
    /**
     * Converts yyyyMMdd into "dd MMM yyyy" with Spanish month names, for example 20240105 becomes
     * "05 ene 2024". If parsing fails, the value is returned as received.
     */
    public String formatDate(String date) {
        // The es locale gives the Spanish month abbreviations in the output.
        Locale spanish = new Locale ( "es" , "US" );
        SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyyMMdd", spanish);
        Date parsed = null;

        try {
            parsed = sourceFormat.parse(date);
            // The same formatter is switched to the output pattern only after parsing succeeds,
            // which is why the return checks parsed for null.
            sourceFormat.applyPattern("dd MMM yyyy");

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return parsed == null ? date : sourceFormat.format(parsed);
    }
    /**
     * Wraps an XML request in a JSON object with coop, app, xml and socio fields. It encodes that
     * JSON as UTF-8 and then as Base64 without line breaks, puts the result into the URL path and
     * sends a GET. The reply is handled asynchronously by responseListener.
     */
    public void conectAPI() {

        String encodedString = "";
        JSONObject jsonObjMain = new JSONObject();
        byte[] data = new byte[0];
        try {
            jsonObjMain.put("coop",BaseURLClass.baseCoopNum);
            jsonObjMain.put("app","3");
            // REQ is PAYTC and ANUM is this card. The empty tags include the fields parsexml2
            // later reads from the reply, such as LIMCRED, BALACT and NXTPAY.
            jsonObjMain.put("xml","<DI><IID>00245629</IID><LEN>00000560</LEN><ADSC></ADSC><ANUM>"+anum+"</ANUM><REQ>PAYTC</REQ><ASTAT></ASTAT><DBDT></DBDT><TYPE>0</TYPE><LSTACTDT></LSTACTDT><LSTPAY></LSTPAY><LSTPAYDT></LSTPAYDT><NAME></NAME><NXTPAYDT></NXTPAYDT><PAYOFF></PAYOFF><PENDPAY></PENDPAY><PHNHOME></PHNHOME><PHNOFFICE></PHNOFFICE><SWPAY></SWPAY><BALACT></BALACT><BALAVAIL></BALAVAIL><DIRTDT></DIRTDT><BUY></BUY><CASH></CASH><DEBATE></DEBATE><EXPIRDT></EXPIRDT><LEGBAL></LEGBAL><LEGBALDT></LEGBALDT><LIMCRED></LIMCRED><UPDT></UPDT><FEE></FEE><NXTPAY></NXTPAY><USR>"+MainActivity.numSocio+"</USR><SERV>0</SERV><VERSION>2.3</VERSION></DI>");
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

        // Uri.encode is needed because Base64 output can contain '+', '/' and '=', which would
        // otherwise alter the path. postData stays empty, since the whole payload travels in the
        // URL.
        String postUrl = BaseURLClass.baseURL+"/hb-hub/hbhub/"+Uri.encode(encodedString)+"/connect";
        ArrayMap<String, String> postData = new ArrayMap<>();

        OptimusHTTP optimusHTTP = new OptimusHTTP(getActivity());
        // A reply that doesn't arrive within 30 seconds ends up in onFailure.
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

    private final OptimusHTTP.ResponseListener responseListener =
            new OptimusHTTP.ResponseListener() {
                @Override
                public void onSuccess(String s) {
                    System.out.println(s);
                    try {
                        // A JSONException from parsexml2 means the reply could not be read, for
                        // example when DI or a field is missing. Its handler dismisses the
                        // progress dialog and shows the failure notice.
                        parsexml2(s);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                        RequestFailure.show(getActivity());
                    }

                }

                @Override
                public void onFailure(String s) {
                    // While requestFailure allows a retry, the same request is sent again and the
                    // progress dialog stays up. After that, the dialog is dismissed and the
                    // failure notice is shown.
                    if (requestFailure.retry(getActivity())) {
                        conectAPI();
                    } else {
                        progressDialog.dismiss();
                        RequestFailure.show(getActivity());
                    }
                    System.out.println(s);
                }
            };
    @Override
    public  void onDestroy() {
        // This keeps a showing dialog from staying attached to the window of a destroyed screen.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
