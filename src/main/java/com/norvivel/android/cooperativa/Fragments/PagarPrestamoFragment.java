/*
 * Shows the details of one loan and lets the user pay its installment from a chosen account. The
 * loan number comes from the fragment arguments and is sent by conectAPI as a Base64-encoded JSON
 * request with an embedded XML query. responseListener hands the XML reply to setData, which fills
 * the screen, sums the amount due into totalAmount, and loads the payable accounts into array and
 * the selection adapter. The pagar button reads those shared fields, asks for confirmation in a
 * dialog and passes the values to MainActivity.FinalizarPagoDePrestamo. Pagar stays hidden until
 * setData succeeds, so the confirmation path only runs after a good reply.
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
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;

import com.norvivel.android.cooperativa.Adapters.SelectCuentaListAdapter;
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
import java.util.Objects;

import stleary.org.json.JSONArray;
import stleary.org.json.JSONException;
import stleary.org.json.JSONObject;
import stleary.org.json.XML;

/**
 * Fields are shared between the view setup, the network callbacks and the click handlers. The ones
 * filled by setData (array, fechaModulo, totalPay, crc, totalAmount) are null or zero until a
 * reply with RC 0 arrives.
 */
public class PagarPrestamoFragment extends Fragment {
    /**
     * Set in onAttach and again in onResume; the casts assume the hosting activity is a
     * MainActivity, and any other host throws ClassCastException.
     */
    MainActivity mainActivity;
    Button seleccionarCuenta, pagar;

    TextView title, cuenta, balance, frecuencia, fechaUlt, fechaProx, intereses, recargo, acciones, pago, total;
    LinearLayout linearLayout, verticalLayout, segurosLayout;

    Dialog dialog;
    SelectCuentaListAdapter selectCuentaListAdapter;

    /**
     * Loan account number read from the "anum" argument; conectAPI places it in the ANUM element
     * of the request.
     */
    String acctNum;

    /**
     * fechaModulo, totalPay and crc come from the DBDT, the summed total and the CRC fields of the
     * reply, and are passed unchanged to FinalizarPagoDePrestamo on confirmation.
     */
    String fechaModulo, totalPay, crc;
    /**
     * Running sum of PAY plus the optional ACCION, RECARGO and insurance amounts, built in
     * setData.
     */
    double totalAmount;

    ProgressDialog progressDialog;

    ErrorCodes errorCodes;

    /**
     * Accounts the user can pay from, always held as a JSONArray, even when the reply has only
     * one; the pay handlers index it with the adapter's pos field.
     */
    JSONArray array;

    /**
     * On each failed request, its retry method decides whether conectAPI is called again.
     */
    RequestFailure requestFailure = new RequestFailure();

    @Override
    public void onAttach(Context context) {
        // Sets the toolbar title as soon as the fragment is attached, before any view exists.
        mainActivity = (MainActivity)context;
        mainActivity.tooltitle.setText("Préstamos");
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        // Sets the title again when the fragment comes back to the foreground, for example after
        // another screen has changed it.
        mainActivity = (MainActivity)getActivity();
        mainActivity.tooltitle.setText("Préstamos");
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_pagar_prestamo, container, false);

        seleccionarCuenta = view.findViewById(R.id.pagarPrestamoSeleccionarCuentaButton);
        pagar = view.findViewById(R.id.pagarPrestamoPagarButton);
        title = view.findViewById(R.id.pagarPrestamoTitle);
        cuenta = view.findViewById(R.id.pagarPrestamoCuenta);
        balance = view.findViewById(R.id.pagarPrestamoBalance);
        frecuencia = view.findViewById(R.id.pagarPrestamoFrecuencia);
        fechaUlt = view.findViewById(R.id.pagarPrestamoFechaUltPago);
        fechaProx = view.findViewById(R.id.pagarPrestamoFechaProxPago);
        intereses = view.findViewById(R.id.pagarPrestamoIntereses);
        recargo = view.findViewById(R.id.pagarPrestamoRecargo);
        acciones = view.findViewById(R.id.pagarPrestamoAcciones);
        pago = view.findViewById(R.id.pagarPrestamoPago);
        total = view.findViewById(R.id.pagarPrestamoTotal);
        linearLayout = view.findViewById(R.id.pagarPrestamoLinearLayout);
        verticalLayout = view.findViewById(R.id.firstVerticalLayout);
        segurosLayout = view.findViewById(R.id.segurosLayout);
        // Details and the pay button stay hidden until setData gets a reply with RC 0, so pagar
        // cannot be pressed before array and totalAmount are filled.
        linearLayout.setVisibility(View.INVISIBLE);
        pagar.setVisibility(View.INVISIBLE);

        // getArguments() must be non-null and hold "anum"; otherwise this line throws and the view
        // is never built.
        acctNum = getArguments().getString("anum");

        dialog = new Dialog(getActivity());
        // The adapter gets the same dialog and the seleccionarCuenta button; the pay flow later
        // reads its pos field to pick the chosen row of array.
        selectCuentaListAdapter = new SelectCuentaListAdapter(getActivity(), dialog, seleccionarCuenta);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Un momento...");
        // The spinner cannot be dismissed by the user; setData, a failed request or an unreadable
        // reply, or onDestroy closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        errorCodes = new ErrorCodes();

        seleccionarCuenta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The content is set again on every click, so a fresh ListView is looked up each
                // time and the adapter is attached to it.
                dialog.setContentView(R.layout.dialog_select_cuenta);
                dialog.show();
                ListView cuentas = dialog.findViewById(R.id.seleccionarCuentaListView);
                cuentas.setAdapter(selectCuentaListAdapter);
            }
        });

        pagar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's exact text "SELECCIONE UNA CUENTA" counts as no account chosen; any
                // other text is taken as a selection.
                if (Objects.equals(seleccionarCuenta.getText().toString(), "SELECCIONE UNA CUENTA")) {
                    Toast.makeText(getActivity(), "Favor de llenar todos los campos", Toast.LENGTH_LONG).show();
                } else {

                    final Dialog pagarDialog = new Dialog(getActivity());
                    pagarDialog.setContentView(R.layout.dialog_pagar_prestamo);
                    // Not cancelable, so only the cancel or confirm button closes the dialog.
                    pagarDialog.setCancelable(false);
                    pagarDialog.show();

                    TextView dialogCuenta = pagarDialog.findViewById(R.id.dialogPagarPrestamoCuenta);
                    TextView dialogCantidad = pagarDialog.findViewById(R.id.dialogPagarPrestamoCantidad);

                    try {
                        DecimalFormat df = new DecimalFormat("###,###,###,###,##0.00");

                        // array is filled only by a successful setData, and pagar is visible only
                        // after that, so array is set here; ACCTBAL is read as text and parsed to
                        // a double for formatting.
                        double balance_account = Double.parseDouble(String.valueOf(array.getJSONObject(selectCuentaListAdapter.pos).get("ACCTBAL")));

                        dialogCuenta.setText(array.getJSONObject(selectCuentaListAdapter.pos).get("ACCTDESCR") + " $" + df.format(balance_account));
                        // The dialog shows totalAmount, the same sum shown in the total field, with
                        // two decimals and thousands grouping.
                        dialogCantidad.setText("$" + df.format(totalAmount));

                    } catch (JSONException e) {
                        // On a JSONException the dialog still opens, and the two labels keep
                        // whatever text the layout gives them.
                        e.printStackTrace();
                    }

                    Button cancelarButton = pagarDialog.findViewById(R.id.pagarPrestamoDialogCancelButton);
                    Button confirmarButton = pagarDialog.findViewById(R.id.pagarPrestamoDialogConfirmarButton);

                    cancelarButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pagarDialog.dismiss();
                        }
                    });

                    confirmarButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog is closed before the payment call, so it is gone whatever
                            // that call does.
                            pagarDialog.dismiss();
                            try {
                                // Passes, in order, the reply's CRC, the loan number (read again
                                // from the arguments), DBDT, the chosen source account's ACCTNUM,
                                // the rounded total and that account's ACCTDESCR.
                                mainActivity.FinalizarPagoDePrestamo(
                                        crc,
                                        getArguments().getString("anum"),
                                        fechaModulo,
                                        String.valueOf(array.getJSONObject(selectCuentaListAdapter.pos).get("ACCTNUM")),
                                        totalPay,
                                        String.valueOf(array.getJSONObject(selectCuentaListAdapter.pos).get("ACCTDESCR")));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });


        // With no connection, no request is sent and the spinner stays up. The alert's Ok opens
        // NewLoginActivity and finishes MainActivity. The alert is skipped if the activity is
        // already finishing.
        if (!CheckNetwork.isInternetAvailable(getActivity())) {
            if(!mainActivity.isFinishing()){

                new AlertDialog.Builder(mainActivity)
                        .setMessage("No tiene conexión al Internet")
                        .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            // With a connection, the request is sent at once; its reply arrives through
            // responseListener.
            conectAPI();
        }

        return view;
    }


    /**
     * Parses the XML reply with XML.toJSONObject and works on its DI root. A missing key or a
     * non-numeric field makes the get calls throw JSONException, which onSuccess catches. RC other
     * than 0 takes the error path; RC 0 fills the screen and the shared payment fields.
     */
    public void setData(String response) throws JSONException {
        JSONObject xmlJSONObj = XML.toJSONObject(response);
        JSONObject object = xmlJSONObj.getJSONObject("DI");
        Log.d("JSONPRESThist", String.valueOf(xmlJSONObj));

        // The message comes from errorCodes for that RC. Ok calls mainActivity.getPrestamos, and
        // the details stay hidden.
        if (object.getInt("RC") != 0) {
            if(!mainActivity.isFinishing()){

                new AlertDialog.Builder(mainActivity)
                        .setMessage(errorCodes.codes(object.getInt("RC")))
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mainActivity.getPrestamos();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }

            // The spinner is dismissed on this path even when no alert was shown because the
            // activity is finishing.
            progressDialog.dismiss();
        } else {

            linearLayout.setVisibility(View.VISIBLE);
            pagar.setVisibility(View.VISIBLE);
            title.setText(String.valueOf(object.get("ADSC")));
            String acctnum = String.valueOf(object.get("ANUM"));
            // Keeps only the last four characters, so "1234567890" is shown as "******7890"; ANUM
            // needs at least four characters.
            acctnum = "******" + acctnum.substring(acctnum.length() - 4);
            cuenta.setText(acctnum);
            // Groups thousands and always shows two decimals with at least one integer digit,
            // using the default locale's symbols: 1234.5 becomes "1,234.50" and 0.5 becomes "0.50"
            // in an English locale.
            DecimalFormat df = new DecimalFormat("###,###,###,###,##0.00");
            double balance_prestamos = Double.parseDouble(String.valueOf(object.get("BAL")));
            balance.setText("$" + df.format(balance_prestamos));
            // INT is always parsed but shown only when swINT is "Y". It is never added to
            // totalAmount.
            double interes_prestamos = Double.parseDouble(String.valueOf(object.get("INT")));
            if (Objects.equals(String.valueOf(object.get("swINT")), "Y")) {
                intereses.setText("$" + df.format(interes_prestamos));
            }
            double recargo_prestamos = Double.parseDouble(String.valueOf(object.get("RECARGO")));
            if (Objects.equals(String.valueOf(object.get("swRECARGO")), "Y")) {
                recargo.setText("$" + df.format(recargo_prestamos));
            }
            double acciones_prestamos = Double.parseDouble(String.valueOf(object.get("ACCION")));
            if (Objects.equals(String.valueOf(object.get("swACCION")), "Y")) {
                acciones.setText("$" + df.format(acciones_prestamos));
            }
            double pago_prestamos = Double.parseDouble(String.valueOf(object.get("PAY")));
            pago.setText("$" + df.format(pago_prestamos));
            frecuencia.setText(String.valueOf(object.get("FREC")));
            fechaUlt.setText(formatDate(String.valueOf(object.get("LASTPAYDT"))));
            fechaProx.setText(formatDate(String.valueOf(object.get("DUEDT"))));
            // The total starts at PAY. ACCION, RECARGO and insurance are then added whenever their
            // switch is "Y" or "N", even though "N" leaves the amount off the screen. For example,
            // PAY 100, ACCION 25 with "N" and RECARGO 10 with "Y" give 135.
            totalAmount = object.getDouble("PAY");

            if (Objects.equals(String.valueOf(object.get("swACCION")), "Y") || Objects.equals(String.valueOf(object.get("swACCION")), "N")) {

                totalAmount += object.getDouble("ACCION");

            }
            if (Objects.equals(String.valueOf(object.get("swRECARGO")), "Y") || Objects.equals(String.valueOf(object.get("swRECARGO")), "N")) {

                totalAmount += object.getDouble("RECARGO");

            }
            // Insurance is read only when swSEGURO is "Y" or "N"; any other value leaves
            // segurosLayout hidden and adds nothing.
            if (Objects.equals(String.valueOf(object.get("swSEGURO")), "Y")  || Objects.equals(String.valueOf(object.get("swSEGURO")), "N"))  {

                Log.wtf("seguros", String.valueOf(object.get("SEGURO")));

                // SEGTAG is an array when there are several seguros and a single object when there is one
                if (object.getJSONObject("SEGURO").get("SEGTAG") instanceof JSONArray) {

                    segurosLayout.setVisibility(View.VISIBLE);

                    // Each insurance entry adds one row to verticalLayout and its SEGAMNT to
                    // totalAmount; rows are appended and never removed, so calling setData again on
                    // the same view would repeat them.
                    for (int i = 0; i < object.getJSONObject("SEGURO").getJSONArray("SEGTAG").length(); i++) {

                        TextView tvSeguros = new TextView(getActivity());
                        TextView cantSeguros = new TextView(getActivity());

                        LinearLayout horizontalLayout = new LinearLayout(getActivity());

                        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        linearParams.setMargins(0, 15, 0, 0);

                        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                        tvParams.setMargins(90, 0, 0,0);
                        LinearLayout.LayoutParams cantParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                        cantParams.setMargins(0, 0, 60,0);

                        horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
                        horizontalLayout.setLayoutParams(linearParams);
                        tvSeguros.setLayoutParams(tvParams);
                        tvSeguros.setTextAppearance(getActivity(), android.R.style.TextAppearance_DeviceDefault_Medium);
                        cantSeguros.setLayoutParams(cantParams);
                        cantSeguros.setTextAppearance(getActivity(), android.R.style.TextAppearance_DeviceDefault_Medium);
                        cantSeguros.setGravity(Gravity.END);

                        tvSeguros.setText(object.getJSONObject("SEGURO").getJSONArray("SEGTAG").getJSONObject(i).getString("SEGDESCR") + ":");
                        // SEGAMNT is read as text and parsed, so a numeric or a string value from
                        // the XML converter both work.
                        double cant_seguros= Double.parseDouble(String.valueOf(object.getJSONObject("SEGURO").getJSONArray("SEGTAG").getJSONObject(i).get("SEGAMNT")));
                        cantSeguros.setText("$" + df.format(cant_seguros));

                        horizontalLayout.addView(tvSeguros);
                        horizontalLayout.addView(cantSeguros);
                        verticalLayout.addView(horizontalLayout);

                        totalAmount += cant_seguros;

                    }
                } else if (object.getJSONObject("SEGURO").get("SEGTAG") instanceof JSONObject && !object.getJSONObject("SEGURO").get("SEGTAG").toString().isEmpty()) {

                    // Builds the same row as the loop body, for a reply whose SEGTAG holds a
                    // single entry.
                    segurosLayout.setVisibility(View.VISIBLE);

                    Log.wtf("hai", "hell");

                    TextView tvSeguros = new TextView(getActivity());
                    TextView cantSeguros = new TextView(getActivity());

                    LinearLayout horizontalLayout = new LinearLayout(getActivity());

                    LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    linearParams.setMargins(0, 15, 0, 0);

                    LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                    tvParams.setMargins(90, 0, 0,0);
                    LinearLayout.LayoutParams cantParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                    cantParams.setMargins(0, 0, 60,0);

                    horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
                    horizontalLayout.setLayoutParams(linearParams);
                    tvSeguros.setLayoutParams(tvParams);
                    tvSeguros.setTextAppearance(getActivity(), android.R.style.TextAppearance_DeviceDefault_Medium);
                    cantSeguros.setLayoutParams(cantParams);
                    cantSeguros.setTextAppearance(getActivity(), android.R.style.TextAppearance_DeviceDefault_Medium);
                    cantSeguros.setGravity(Gravity.END);

                    tvSeguros.setText(object.getJSONObject("SEGURO").getJSONObject("SEGTAG").getString("SEGDESCR") + ":");
                    double cant_seguros= Double.parseDouble(String.valueOf(object.getJSONObject("SEGURO").getJSONObject("SEGTAG").get("SEGAMNT")));
                    cantSeguros.setText("$" + df.format(cant_seguros));

                    horizontalLayout.addView(tvSeguros);
                    horizontalLayout.addView(cantSeguros);
                    verticalLayout.addView(horizontalLayout);

                    totalAmount += cant_seguros;

                }

            }

            // The displayed total and totalPay are taken from the same totalAmount, so the
            // confirmation dialog and the amount sent to FinalizarPagoDePrestamo always agree.
            total.setText("$" + df.format(totalAmount));

            // A single ACCTTAG comes back as an object and several as an array. The object case is
            // wrapped in a one-element array, so the adapter and the pos lookups treat both cases
            // alike.
            if (object.getJSONObject("ACCTPAY").get("ACCTTAG") instanceof JSONArray) {
                selectCuentaListAdapter.setData(object.getJSONObject("ACCTPAY").getJSONArray("ACCTTAG"));
                array = object.getJSONObject("ACCTPAY").getJSONArray("ACCTTAG");
            } else {
                JSONArray cuentas = new JSONArray();
                cuentas.put(object.getJSONObject("ACCTPAY").getJSONObject("ACCTTAG"));
                selectCuentaListAdapter.setData(cuentas);
                array = cuentas;
            }

            // The reply's DBDT is kept as text and sent back on payment.
            fechaModulo = String.valueOf(object.get("DBDT"));
            // totalPay is the plain Double string of the summed total rounded to cents, not the
            // grouped display form, so 1234.5 is sent as "1234.5" rather than "1,234.50".
            totalPay = String.valueOf(Math.round(totalAmount * 100) / 100.0);
            // CRC from the reply is kept as text and becomes the first argument of the payment
            // call.
            crc = String.valueOf(object.get("CRC"));

            // The spinner closes only after every field, array and totalPay are set, so the pay
            // button cannot be pressed while they are incomplete.
            progressDialog.dismiss();
        }

    }

    /**
     * Converts a yyyyMMdd date from the server into "dd MMM yyyy" with Spanish month
     * abbreviations, so "20240105" becomes "05 ene 2024" or similar depending on the platform's
     * locale data. A value that is not yyyyMMdd is returned as received.
     */
    public String formatDate(String strCurrentDate) {
        // Spanish locale, so the month abbreviations produced by the output pattern are Spanish.
        Locale spanish = new Locale("es", "US");
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", spanish);
        Date newDate = null;
        try {
            // SimpleDateFormat is lenient by default and parse need not consume the whole string,
            // so out-of-range parts roll over and trailing characters are ignored rather than
            // rejected.
            newDate = format.parse(strCurrentDate);
            // The pattern is switched only after a successful parse, so the same object then
            // formats the output.
            format.applyPattern("dd MMM yyyy");
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // newDate stays null only when parsing threw, and then the input is returned unchanged.
        return newDate == null ? strCurrentDate : format.format(newDate);
    }

    /**
     * Receives the reply to conectAPI's request. onSuccess passes the body to setData and turns a
     * JSONException into a closed spinner and the shared failure message. onFailure either resends
     * or gives up.
     */
    private final OptimusHTTP.ResponseListener responseListener = new OptimusHTTP.ResponseListener() {
        @Override
        public void onSuccess(String response) {
            System.out.println(response);

            try {
                setData(response);
            } catch (JSONException e) {
                e.printStackTrace();
                progressDialog.dismiss();
                RequestFailure.show(getActivity());
            }

        }

        @Override
        public void onFailure(String response) {
            // Each retry builds and sends a whole new request through conectAPI. When retry
            // refuses, the spinner is closed and the failure message is shown.
            if (requestFailure.retry(getActivity())) {
                conectAPI();
            } else {
                progressDialog.dismiss();
                RequestFailure.show(getActivity());
            }
            System.out.println(response);
        }
    };


    /**
     * Builds the LOANPAY query as a JSON object with the cooperative number, app "3", the XML
     * request carrying acctNum and MainActivity.numSocio, and the socio field. It Base64-encodes
     * that JSON and sends it as a GET with 30-second connect and read timeouts and the shared
     * header map. The reply goes to responseListener.
     */
    public void conectAPI() {
        String jsonStr = "";
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("coop", BaseURLClass.baseCoopNum);
            jsonObj.put("app", "3");
            jsonObj.put("xml", "<DI><IID>00158761</IID><LEN>00000078</LEN><ATYP>0</ATYP><REQ>LOANPAY</REQ><ANUM>" + acctNum + "</ANUM><USR>" + MainActivity.numSocio + "</USR><SERV>0</SERV><VERSION>2.3</VERSION></DI>");
            jsonObj.put("socio", MainActivity.numSocio);
            Log.d("json", jsonObj.toString());
            // NO_WRAP keeps the output on one line. Standard Base64 can contain '+', '/' and '=',
            // and Uri.encode percent-escapes these below, so a '/' cannot split the URL path.
            jsonStr = Base64.encodeToString(jsonObj.toString().getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.d("jsonbase64", jsonStr);

        // the request travels Base64-encoded inside the URL path
        String url = BaseURLClass.baseURL + "/hb-hub/hbhub/" + Uri.encode(jsonStr) + "/connect";

        // Empty parameter map: everything the server needs is in the path.
        ArrayMap<String,String> param = new ArrayMap<>();

        OptimusHTTP optimusHTTP = new OptimusHTTP(getActivity());
        optimusHTTP.setConnectTimeout(30000);
        optimusHTTP.setReadTimeout(30000);
        optimusHTTP.enableDebugging();
        optimusHTTP.setMethod(OptimusHTTP.METHOD_GET);
        optimusHTTP.setHeaderMap(BaseURLClass.getHeaderMap());
        ArrayList<HttpReq> request_id = new ArrayList<HttpReq>();
        try {
            HttpReq httpReq = optimusHTTP.makeRequest(url,param, responseListener);
            if(httpReq!=null)
                request_id.add(httpReq);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // A progress dialog still showing when the fragment is destroyed would leak its window, so
        // it is dismissed first.
        if ((progressDialog!=null) && progressDialog.isShowing())
        { progressDialog.dismiss(); }
        super.onDestroy();
    }

}
