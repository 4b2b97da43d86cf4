/*
 * Shows a screen for paying a merchant bill: the merchant, account, bill name and amount due come
 * from the fragment arguments, and the user picks a date, a source account and an amount to pay.
 * On creation, if the device is online, conectAPI sends a USRSUM request, and parsexml2 turns the
 * XML reply into the list of accounts, stored in data and handed to the account-selection adapter.
 * The pay button checks that every field has left its placeholder and shows a confirmation dialog.
 * Confirming passes the chosen account's ANUM, the amount, the date as yyyyMMdd and the bill
 * details to MainActivity.finalizarPagosPay.
 */
package com.norvivel.android.cooperativa.Fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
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
import android.widget.DatePicker;
import android.widget.EditText;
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
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stleary.org.json.JSONArray;
import stleary.org.json.JSONException;
import stleary.org.json.JSONObject;
import stleary.org.json.XML;

public class PagosPayFragment extends Fragment {

    /**
     * Host activity, cast in onAttach and again in onResume; it supplies the toolbar title and the
     * finalizarPagosPay call.
     */
    MainActivity mainActivity;

    TextView comercio;
    TextView cuenta;
    TextView nombreFactura;
    TextView cantidad;
    EditText cantidadPagar;
    Button fecha;
    Button selCuenta;
    Button pagar;

    /**
     * Opaque values read from the arguments and passed unchanged to finalizarPagosPay on confirm.
     */
    String payproc;
    String payseq;

    /**
     * One dialog is reused for every account selection; the adapter also receives it and the
     * selCuenta button.
     */
    Dialog dialog;

    /**
     * Accounts kept by parsexml2, in the same order given to the adapter, so
     * selectCuentaListAdapter.pos indexes this array on confirm.
     */
    JSONArray data;
    SelectCuentaListAdapter selectCuentaListAdapter;

    ErrorCodes errorCodes;
    RequestFailure requestFailure = new RequestFailure();

    DatePickerDialog.OnDateSetListener date;
    Calendar myCalendar = Calendar.getInstance();
    String myFormat = "yyyyMMdd";
    SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

    /**
     * Groups thousands and always shows two decimals, so the text "1234.5" parsed to 1234.5 is
     * shown as "1,234.50".
     */
    DecimalFormat decimalFormat = new DecimalFormat("###,###,###,###,##0.00");

    public PagosPayFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        // The host must be a MainActivity or this cast throws ClassCastException.
        mainActivity = (MainActivity)context;
        mainActivity.tooltitle.setText("Pagos a Comercios");
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        mainActivity = (MainActivity)getActivity();
        mainActivity.tooltitle.setText("Pagos a Comercios");
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_pagos_pay, container, false);

        comercio = (TextView) view.findViewById(R.id.comercioPagosPayComercio);
        cuenta = (TextView) view.findViewById(R.id.comercioPagosPayCuenta);
        nombreFactura = (TextView) view.findViewById(R.id.comercioPagosPayNombreFactura);
        cantidad = (TextView) view.findViewById(R.id.comercioPagosPayCantidad);
        cantidadPagar = (EditText) view.findViewById(R.id.comercioPagosPayCantidadPagar);
        fecha = (Button) view.findViewById(R.id.comercioPagosPayFechaButton);
        selCuenta = (Button) view.findViewById(R.id.comercioPagosPaySelCuentaButton);
        pagar = (Button) view.findViewById(R.id.comercioPagosPayPagarButton);

        // getArguments() must be non-null and carry comercio, cuenta, nombreFactura, payproc,
        // payseq and cantidad; each is read with getString.
        comercio.setText(getArguments().getString("comercio"));
        cuenta.setText(getArguments().getString("cuenta"));
        nombreFactura.setText(getArguments().getString("nombreFactura"));
        System.out.println("pagos pay payproc = " + getArguments().getString("payproc"));

        payproc = getArguments().getString("payproc");
        payseq = getArguments().getString("payseq");

        cantidadPagar.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(15, 2)});

        // cantidad must be numeric text: a missing or non-numeric value makes parseDouble throw
        // and view creation fail.
        double x = Double.parseDouble(getArguments().getString("cantidad"));
        cantidad.setText("$" + decimalFormat.format(x));

        errorCodes = new ErrorCodes();

        dialog = new Dialog(getActivity());

        selectCuentaListAdapter = new SelectCuentaListAdapter(getActivity(), dialog, selCuenta);

        fecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDate();
            }
        });

        selCuenta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The content view is set again on each click, then the list is looked up inside
                // it and given the shared adapter.
                dialog.setContentView(R.layout.dialog_select_cuenta);
                dialog.show();
                ((ListView)dialog.findViewById(R.id.seleccionarCuentaListView)).setAdapter(selectCuentaListAdapter);
            }
        });

        pagar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // These literals are the default texts of the buttons and field. A field still
                // showing one of them counts as unfilled, and so does an amount that is a lone dot.
                if (Objects.equals(fecha.getText().toString(), "FECHA") || Objects.equals(selCuenta.getText().toString(), "SELECCIONE UNA CUENTA") ||
                        Objects.equals(cantidadPagar.getText().toString(), "") || Objects.equals(cantidadPagar.getText().toString(), "Cantidad a Pagar") ||
                        Objects.equals(cantidadPagar.getText().toString(), ".")) {
                    Toast.makeText(getActivity(), "Favor de llenar todos los campos", Toast.LENGTH_LONG).show();
                } else {
                    // Not cancelable, so only the Cancel and Confirm buttons close it.
                    final Dialog pagarDialog = new Dialog(getActivity());
                    pagarDialog.setContentView(R.layout.dialog_pagos_pays);
                    pagarDialog.setCancelable(false);
                    pagarDialog.show();

                    // These locals shadow the fragment's comercio and cuenta fields, which is why
                    // the confirm handler reaches the field through PagosPayFragment.this.
                    TextView comercio = (TextView) pagarDialog.findViewById(R.id.dialogPagosPayComercio);
                    TextView cuenta = (TextView) pagarDialog.findViewById(R.id.dialogPagosPayCuenta);
                    TextView delaCuenta = (TextView) pagarDialog.findViewById(R.id.dialogPagosPayDelaCuenta);
                    TextView cantidad = (TextView) pagarDialog.findViewById(R.id.dialogPagosPayCantidad);
                    Button cancel = (Button) pagarDialog.findViewById(R.id.dialogPagosPayCancelarButton);
                    Button confirmar = (Button) pagarDialog.findViewById(R.id.dialogPagosPayConfirmarButton);

                    comercio.setText(getArguments().getString("comercio"));
                    cuenta.setText(getArguments().getString("cuenta"));
                    // Shows the account button's current label, the same text checked against the
                    // placeholder above.
                    delaCuenta.setText(selCuenta.getText().toString());
                    // cantidadPagar has already been checked for emptiness and a lone ".". The
                    // input filter limits it to digits and a dot.
                    double x = Double.parseDouble(cantidadPagar.getText().toString());
                    cantidad.setText("$" + decimalFormat.format(x));

                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pagarDialog.dismiss();
                        }
                    });

                    confirmar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Sends the ANUM of the account at the adapter's selected
                                // position, the amount as typed rather than formatted, the
                                // button's date converted by formatDate, and the bill name and
                                // merchant shown on screen. If the lookup throws JSONException,
                                // dismiss is skipped and the dialog stays open.
                                mainActivity.finalizarPagosPay(String.valueOf(data.getJSONObject(selectCuentaListAdapter.pos).get("ANUM")),
                                        cantidadPagar.getText().toString(), formatDate(fecha.getText().toString()),
                                        nombreFactura.getText().toString(), PagosPayFragment.this.comercio.getText().toString(), payproc, payseq);
                                pagarDialog.dismiss();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }
            }
        });

        // With no connection, the only choice leads to the login screen and finishes this
        // activity. With a connection, the account list is requested.
        if (!CheckNetwork.isInternetAvailable(getActivity())){
            // No dialog is shown if the activity is already finishing, since a finishing window
            // cannot host one.
            if (!mainActivity.isFinishing()) {
                new AlertDialog.Builder(mainActivity).setMessage("No tiene conexión al Internet")
                        .setNegativeButton("Ok", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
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

        return view;
    }

    /**
     * Handles the USRSUM reply. When DI.RC is 0, it keeps the ADATA entries whose NXFR is "2" or
     * empty. Any other RC is shown through ErrorCodes.
     */
    public void parsexml2 (String xml) throws JSONException {

        JSONObject jsonObject = XML.toJSONObject(xml);
        Log.d("jsonObject", String.valueOf(jsonObject));

        // A reply without DI or RC makes these getters throw JSONException, which onSuccess
        // catches and prints.
        if (jsonObject.getJSONObject("DI").getInt("RC")==0) {

            JSONArray amovi = new JSONArray();

            // The XML converter yields an array when ADATA repeats and a single object when it
            // occurs once, so both shapes are handled. Any other shape leaves amovi empty.
            if (jsonObject.getJSONObject("DI").get("ADATA") instanceof JSONArray) {
                for(int e=0; e<jsonObject.getJSONObject("DI").getJSONArray("ADATA").length(); e++){
                    // String.valueOf makes the test work whether the converter produced the number
                    // 2 or text.
                    if (String.valueOf(jsonObject.getJSONObject("DI").getJSONArray("ADATA").getJSONObject(e).get("NXFR")).equals("2") ||
                            String.valueOf(jsonObject.getJSONObject("DI").getJSONArray("ADATA").getJSONObject(e).get("NXFR")).equals("")){
                        amovi.put(jsonObject.getJSONObject("DI").getJSONArray("ADATA").getJSONObject(e));
                    }
                }
            } else if (jsonObject.getJSONObject("DI").get("ADATA") instanceof JSONObject) {
                String x = String.valueOf(jsonObject.getJSONObject("DI").getJSONObject("ADATA").get("NXFR"));
                if (x.equals("2") || x.equals("")) {
                    amovi.put(jsonObject.getJSONObject("DI").getJSONObject("ADATA"));
                }
            }
            // Both are set from the same array, keeping adapter positions and data indexes
            // aligned.
            data = amovi;
            selectCuentaListAdapter.setData(amovi);
        }
        else{
            if (!mainActivity.isFinishing()) {
                new AlertDialog.Builder(mainActivity).setMessage(errorCodes.codes(jsonObject.getJSONObject("DI").getInt("RC")))
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).setCancelable(false).show();
            }
        }
    }

    /**
     * Accepts or rejects each edit of the amount field by matching a pattern against dest, the
     * text as it stands before the edit.
     */
    public class DecimalDigitsInputFilter implements InputFilter {

        Pattern mPattern;

        public DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {
            // For (15, 2) the pattern allows up to 14 digits, optionally followed by a dot and up
            // to one digit; an empty text or a lone dot also matches. Because the check runs on
            // the earlier text, "12.3" passes and one more digit is accepted, giving "12.34".
            // After that the text no longer matches and further insertions are rejected.
            mPattern = Pattern.compile("[0-9]{0," + (digitsBeforeZero - 1) + "}+((\\.[0-9]{0," + (digitsAfterZero - 1) + "})?)||(\\.)?");
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            Matcher matcher = mPattern.matcher(dest);
            // Returning "" replaces the inserted text with nothing. Returning null keeps the edit
            // as typed.
            if (!matcher.matches())
                return "";
            return null;
        }
    }

    /**
     * Opens a spinner-only date picker. Accept writes the chosen date onto the fecha button as
     * "dd/MMM/yyyy" with the Spanish (US) locale.
     */
    public void setDate(){
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_fecha);
        Button cancelar = (Button)dialog.findViewById(R.id.cancelarButton);
        Button aceptar = (Button)dialog.findViewById(R.id.confirmarButton);
        // This changes the JVM default locale for the whole app process, not only this dialog.
        Locale.setDefault(new Locale("es","US"));
        final DatePicker datePicker = (DatePicker)dialog.findViewById(R.id.datePicker);
        datePicker.setSpinnersShown(true);
        datePicker.setCalendarViewShown(false);
        dialog.show();
        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Year, month and day are set together: set one at a time onto today, a Date that
                // rolls over on each set would turn the 31st into March when February is picked.
                Date date = new Date(datePicker.getYear() - 1900, datePicker.getMonth(), datePicker.getDayOfMonth());
                Locale locale = new Locale("es","US");
                // This pattern and locale must match formatDate, which parses the button text
                // back.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM/yyyy", locale);
                String formattedDate = sdf.format(date);
                fecha.setText(formattedDate);
                dialog.dismiss();
            }
        });
    }

    /**
     * Turns the "dd/MMM/yyyy" text from setDate into "yyyyMMdd" by parsing with the same Spanish
     * locale, then switching the pattern on the same formatter. For example, 5 February 2024
     * becomes "20240205".
     */
    public String formatDate(String str){
        Locale locale = new Locale("es", "US");
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MMM/yyyy", locale);
        Date date = null;
        try {
            date = formatter.parse(str);
            // The pattern is switched only after a successful parse.
            formatter.applyPattern("yyyyMMdd");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formatter.format(date);
    }

    /**
     * The only callback for conectAPI: success hands the body to parsexml2 and failure may issue a
     * new request.
     */
    private final OptimusHTTP.ResponseListener responseListener = new OptimusHTTP.ResponseListener() {
        @Override
        public void onSuccess(String response) {
            System.out.println(response);

            try {
                parsexml2(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onFailure(String error) {
            // While RequestFailure.retry reports true, conectAPI builds and sends a fresh request.
            // Otherwise RequestFailure.show reports the failure.
            if (requestFailure.retry(getActivity())) {
                conectAPI();
            } else {
                RequestFailure.show(getActivity());
            }
            System.out.println(error);
        }
    };

    /**
     * Builds a JSON envelope holding the cooperative number, an app code and a USRSUM XML request
     * for MainActivity.numSocio. It Base64-encodes the envelope into the URL path and sends it as
     * an asynchronous GET whose result arrives in responseListener.
     */
    public void conectAPI(){

        JSONObject json = new JSONObject();
        String base64;
        try {
            json.put("coop",BaseURLClass.baseCoopNum);
            json.put("app","3");
            json.put("xml","<DI><IID>00513722</IID><LEN>00000078</LEN><REQ>USRSUM</REQ><USR>"+MainActivity.numSocio+"</USR><SERV>0</SERV><VERSION>2.3</VERSION></DI>");
            json.put("socio", MainActivity.numSocio);
            Log.d("json", json.toString());

            // NO_WRAP keeps the Base64 text on one line, because it is placed inside the URL path.
            // The standard alphabet can still contain '/' and '+', %-escaped where the URL is built.
            base64 = Base64.encodeToString(json.toString().getBytes("UTF-8"), Base64.NO_WRAP);
        }catch (JSONException ex) {
            ex.printStackTrace();
            // On either exception base64 is left empty, and the URL is still built from it.
            base64 = "";
        }catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            base64 = "";
        }

        Log.d("jsonbase64", base64);

        String url = BaseURLClass.baseURL + "/hb-hub/hbhub/"+Uri.encode(base64)+"/connect";
        // Stays empty: the GET carries all its data in the URL path.
        final ArrayMap<String, String> params = new ArrayMap<>();

        final OptimusHTTP optimusHTTP = new OptimusHTTP(getActivity());
        // Connect and read timeouts are each 30 seconds, given in milliseconds.
        optimusHTTP.setConnectTimeout(30*1000);
        optimusHTTP.setReadTimeout(30*1000);
        optimusHTTP.enableDebugging();
        optimusHTTP.setMethod(OptimusHTTP.METHOD_GET);
        optimusHTTP.setHeaderMap(BaseURLClass.getHeaderMap());
        ArrayList<HttpReq> reqList = new ArrayList<>();

        try {
            // Each call creates a new OptimusHTTP instance. Any exception while starting the
            // request is only printed, and no callback is guaranteed in that case.
            HttpReq httpRequest = optimusHTTP.makeRequest(url,params,responseListener);

            if (null != httpRequest) {
                reqList.add(httpRequest);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
