/*
 * Schedules a recurring transfer between accounts. When the view is created, it asks the service
 * for the member's account summary. The XML reply is turned into JSON, and both account pickers
 * are loaded from it. The user then picks a source, a destination, start and end dates, a
 * frequency and an amount. The accept button checks the inputs and shows a confirmation dialog
 * with formatted balances and the amount. On confirm, the values go to the host activity's
 * FinalizarTransferenciaPos, with the dates rewritten as yyyyMMdd and the frequency sent as a
 * 1-based index. A progress dialog stays up from view creation until the parse, a final request
 * failure or onDestroy closes it.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.ArrayMap;

import com.norvivel.android.cooperativa.Adapters.TransferenciaCuentaDestinoAdapter;
import com.norvivel.android.cooperativa.Adapters.TransferenciaCuentasOrigenAdapter;
import com.norvivel.android.cooperativa.MainActivity;
import com.norvivel.android.cooperativa.NewLoginActivity;
import com.norvivel.android.cooperativa.R;
import com.norvivel.android.cooperativa.Utility.BaseURLClass;
import com.norvivel.android.cooperativa.Utility.CheckNetwork;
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

public class NuevaTransPosFragment extends Fragment {

    /**
     * These buttons also show what was chosen. The accept check compares their text with the
     * labels "ORIGEN", "DESTINO", "FECHA DESDE" and "FECHA HASTA", so those labels mark a field
     * that is still empty.
     */
    Button origen,destino,desde,hasta,aceptar;
    Spinner frecuencia;
    EditText cantidad;
    TransferenciaCuentasOrigenAdapter origenAdapter;
    TransferenciaCuentaDestinoAdapter destinoAdapter;
    /**
     * Holds the member's accounts from the reply. onCreateView resets it to an empty array.
     * parsexml then either appends the single ADATA object or replaces it with the ADATA array.
     */
    JSONArray arrayOrigen;
    MainActivity mainActivity;
    ProgressDialog progressDialog;
    /**
     * One dialog is shared by both account adapters and by selectCuenta, which swaps its content
     * view each time it opens.
     */
    Dialog dialog;
    /**
     * Each fragment has its own instance, and its retry result decides whether onFailure sends the
     * request again. The static show is used for the final error message.
     */
    RequestFailure requestFailure = new RequestFailure();

    @Override
    public void onAttach(Context context) {
        // The cast requires the host to be MainActivity; any other activity throws
        // ClassCastException here.
        mainActivity=(MainActivity) context;
        mainActivity.tooltitle.setText("Nuevas Transferencias");
        super.onAttach(context);
    }
    @Override
    public void onResume() {
        // Sets the title again each time the fragment comes back to the front, not only when it is
        // first attached.
        mainActivity=(MainActivity) getActivity();
        mainActivity.tooltitle.setText("Nuevas Transferencias");
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nueva_trans_pos, container, false);

        origen = (Button) view.findViewById(R.id.nuevaTransPosOrigen);
        destino = (Button) view.findViewById(R.id.nuevaTransPosDestino);
        desde = (Button) view.findViewById(R.id.nuevaTransPosFechaComienzo);
        hasta = (Button) view.findViewById(R.id.nuevaTransPosFechaFin);
        frecuencia = (Spinner) view.findViewById(R.id.nuevaTransPosFrecuencia);
        cantidad = (EditText) view.findViewById(R.id.nuevaTransPosCantidad);
        aceptar = (Button) view.findViewById(R.id.nuevaTransPosAceptar);

        // Limits the amount to at most 15 digits before the point and 2 after it.
        cantidad.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(15,2)});
        arrayOrigen = new JSONArray();

        progressDialog = new ProgressDialog(this.getActivity());
        // The order is part of the request. The selected position plus one is sent as the
        // frequency code, so Semanal is sent as 1 and Quincenal as 7, and reordering this array
        // changes the codes. The confirmation dialog reads its label from this same array.
        String[] frecuencias = {
                "Semanal",
                "Bisemanal",
                "Mensual",
                "Trimestral",
                "Semianual",
                "Anual",
                "Quincenal"
        };
        ArrayAdapter<String> text_view_adapter = new ArrayAdapter<String>(getActivity(),R.layout.spinner_item, frecuencias);
        frecuencia.setAdapter(text_view_adapter);

        progressDialog.setMessage("Obteniendo Data..");
        progressDialog.setCancelable(false);
        // Not cancelable; it stays up until parsexml dismisses it, the request or its reply fails,
        // or the fragment is destroyed.
        progressDialog.show();

        // Recolors and centers the view the closed spinner shows. getChildAt(0) can be null when
        // there is no laid-out child yet, hence the null check.
        frecuencia.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                // Change the selected item's text color
                TextView textView = (TextView) adapterView.getChildAt(0);
                if (textView != null) {
                    textView.setTextColor(getResources().getColor(R.color.colorPrimary));
                    textView.setGravity(Gravity.CENTER);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        dialog = new Dialog(getActivity());

        // Both adapters receive the shared dialog plus the button they belong to. The fragment
        // later reads each adapter's data and pos to find the chosen row.
        origenAdapter = new TransferenciaCuentasOrigenAdapter(getActivity(),dialog,origen);
        destinoAdapter = new TransferenciaCuentaDestinoAdapter(getActivity(),dialog,destino);

        desde.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDesdeDate();
            }
        });

        hasta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setHastaDate();
            }
        });

        origen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectCuenta(origenAdapter);
            }
        });

        destino.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectCuenta(destinoAdapter);
            }
        });

        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows a toast when any button still shows its placeholder, or the amount is
                // empty, the text "Cantidad", or a lone point.
                if(Objects.equals(origen.getText().toString(), "ORIGEN") || Objects.equals(destino.getText().toString(), "DESTINO") || Objects.equals(desde.getText().toString(), "FECHA DESDE") || Objects.equals(hasta.getText().toString(), "FECHA HASTA") || Objects.equals(cantidad.getText().toString(), "") || Objects.equals(cantidad.getText().toString(), "Cantidad") || Objects.equals(cantidad.getText().toString(), ".")){
                    Toast.makeText(getActivity(), "Favor de llenar todos los campos", Toast.LENGTH_LONG).show();
                }else if(Objects.equals(origen.getText().toString(), destino.getText().toString())){
                    if (!mainActivity.isFinishing()) {
                        new androidx.appcompat.app.AlertDialog.Builder(mainActivity).setMessage("Cuenta crédito y débito son iguales").setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                mainActivity.getTransferencias();
                            }
                        }).setCancelable(false).show();
                    }
                }else if(Objects.equals(desde.getText().toString(), hasta.getText().toString())){
                    if (!mainActivity.isFinishing()) {
                        new androidx.appcompat.app.AlertDialog.Builder(mainActivity).setMessage("Las fechas no pueden ser iguales").setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                mainActivity.getTransferencias();
                            }
                        }).setCancelable(false).show();
                    }
                }else{
                    // Not cancelable, so only its cancel and confirm buttons close it.
                    final Dialog aceptarDialog = new Dialog(getActivity());
                    aceptarDialog.setContentView(R.layout.dialog_nueva_trans_pos);
                    aceptarDialog.setCancelable(false);

                    aceptarDialog.show();

                    TextView nuevaTransPosOrigen,nuevaTransPosDestino,nuevaTransPosDesde,nuevaTransPosHasta,nuevaTransPosFrecuencia,nuevaTransPosCantidad;

                    nuevaTransPosOrigen = aceptarDialog.findViewById(R.id.dialogNewTransPosOrigen);
                    nuevaTransPosDestino = aceptarDialog.findViewById(R.id.dialogNewTransPosDestino);
                    nuevaTransPosDesde = aceptarDialog.findViewById(R.id.dialogNewTransPosDesde);
                    nuevaTransPosHasta = aceptarDialog.findViewById(R.id.dialogNewTransPosHasta);
                    nuevaTransPosFrecuencia = aceptarDialog.findViewById(R.id.dialogNewTransPosFrecuencia);
                    nuevaTransPosCantidad = aceptarDialog.findViewById(R.id.dialogNewTransPosCantidad);

                    nuevaTransPosFrecuencia.setText(frecuencias[frecuencia.getSelectedItemPosition()]);

                    try {
                        DecimalFormat formatter = new DecimalFormat("###,###,###,###,##0.00");
                        // String.valueOf lets AABAL arrive as either a number or text before
                        // parsing. With the formatter, a balance of 1234.5 is shown as "1,234.50".
                        double saldo = Double.parseDouble(String.valueOf(origenAdapter.data.getJSONObject(origenAdapter.pos).get("AABAL")));
                        nuevaTransPosOrigen.setText(origenAdapter.data.getJSONObject(origenAdapter.pos).get("ADSC") + " $" + formatter.format(saldo));
                        // Destination positions list the own accounts in data first, then the
                        // extra accounts. A pos at or past data.length() indexes extras at pos
                        // minus that length. For example, with 3 own accounts, pos 4 reads
                        // extras[1]. Extra accounts show only XDESCR, with no balance.
                        if(destinoAdapter.pos >= destinoAdapter.data.length()) {
                            nuevaTransPosDestino.setText(String.valueOf(destinoAdapter.extras.getJSONObject(destinoAdapter.pos - destinoAdapter.data.length()).get("XDESCR")));
                        }else{
                            double saldoD = Double.parseDouble(String.valueOf(destinoAdapter.data.getJSONObject(destinoAdapter.pos).get("AABAL")));
                            nuevaTransPosDestino.setText(destinoAdapter.data.getJSONObject(destinoAdapter.pos).get("ADSC") + " $" + formatter.format(saldoD));
                        }
                        nuevaTransPosDesde.setText(desde.getText().toString());
                        nuevaTransPosHasta.setText(hasta.getText().toString());
                        // The input filter only admits digits and one point, and a lone "." is
                        // refused above as not filled in, so this parses.
                        double canti = Double.parseDouble(cantidad.getText().toString());
                        Log.d("CANTI", String.valueOf(canti));
                        nuevaTransPosCantidad.setText("$" + formatter.format(canti));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Button cancelButton = (Button) aceptarDialog.findViewById(R.id.pagarPrestamoDialogCancelButton);
                    Button confirmarButton = (Button) aceptarDialog.findViewById(R.id.pagarPrestamoDialogConfirmarButton);

                    // Cancelling closes the confirmation and calls the activity's
                    // getTransferencias.
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            aceptarDialog.dismiss();
                            mainActivity.getTransferencias();
                        }
                    });

                    confirmarButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Closes the confirmation before sending. The call receives the source
                            // ANUM, the destination ANUM or XANUM, the raw amount text, both dates
                            // from formatDate, the frequency code, and both descriptions.
                            aceptarDialog.dismiss();
                            try {
                                // Uses the same split as the dialog above: positions past the own
                                // accounts select an entry from extras.
                                if(destinoAdapter.pos >= destinoAdapter.data.length()){
                                    mainActivity.FinalizarTransferenciaPos(
                                            String.valueOf(origenAdapter.data.getJSONObject(origenAdapter.pos).get("ANUM")),
                                            String.valueOf(destinoAdapter.extras.getJSONObject(destinoAdapter.pos - destinoAdapter.data.length()).get("XANUM")),
                                            cantidad.getText().toString(),
                                            formatDate(desde.getText().toString()),
                                            formatDate(hasta.getText().toString()),
                                            String.valueOf(frecuencia.getSelectedItemPosition()+1),
                                            String.valueOf(origenAdapter.data.getJSONObject(origenAdapter.pos).get("ADSC")),
                                            String.valueOf(destinoAdapter.extras.getJSONObject(destinoAdapter.pos - destinoAdapter.data.length()).get("XDESCR"))
                                    );
                                }else {
                                    mainActivity.FinalizarTransferenciaPos(
                                            String.valueOf(origenAdapter.data.getJSONObject(origenAdapter.pos).get("ANUM")),
                                            String.valueOf(destinoAdapter.data.getJSONObject(destinoAdapter.pos).get("ANUM")),
                                            cantidad.getText().toString(),
                                            formatDate(desde.getText().toString()),
                                            formatDate(hasta.getText().toString()),
                                            String.valueOf(frecuencia.getSelectedItemPosition() + 1),
                                            String.valueOf(origenAdapter.data.getJSONObject(origenAdapter.pos).get("ADSC")),
                                            String.valueOf(destinoAdapter.data.getJSONObject(destinoAdapter.pos).get("ADSC"))
                                    );
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });

        // Runs after all listeners are set. Each onCreateView sends a fresh accounts request.
        conectOrSignOut();

        return view;
    }

    /**
     * Shows the shared account dialog with the given picker's accounts.
     */
    void selectCuenta(BaseAdapter adapter) {
        // Setting the content view on every call rebuilds the list layout. This lets one dialog
        // serve both pickers, with the list showing whichever adapter was passed in.
        dialog.setContentView(R.layout.dialog_select_cuenta);
        dialog.show();

        ListView cuentasListview = (ListView) dialog.findViewById(R.id.seleccionarCuentaListView);
        cuentasListview.setAdapter(adapter);
    }

    /**
     * Asks for the member's accounts. With no connection the user is sent back to the login
     * screen and this activity is closed.
     */
    void conectOrSignOut() {
        // Without a network, the progress dialog stays up behind a non-cancelable alert. Its OK
        // button opens the login screen and finishes MainActivity, and onDestroy then dismisses
        // the progress dialog.
        if (!CheckNetwork.isInternetAvailable(getActivity())) //returns true if internet available
        {
            // Skips the alert when the activity is already finishing, so no dialog is attached to
            // a closing window.
            if (!mainActivity.isFinishing()) {
                new androidx.appcompat.app.AlertDialog.Builder(mainActivity).setMessage("No tiene conexión al Internet").setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        Intent intent = new Intent(mainActivity,NewLoginActivity.class);
                        startActivity(intent);
                        mainActivity.finish();
                    }
                }).setCancelable(false).show();
            }
        } else {
            conectAPI();
        }
    }

    /************************************************************************
     * Muestro el dialog con el spinner de los meses y el de los numeros para
     * seleccionar una fecha para la itinerario del desde
     ***********************************************************************/
    public void setDesdeDate(){
        // A new local dialog on each call. It shadows the shared field, so the account picker
        // dialog is not touched.
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_fecha);

        Button cancelButton = (Button) dialog.findViewById(R.id.cancelarButton);
        Button confirmarButton = (Button) dialog.findViewById(R.id.confirmarButton);
        final DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.datePicker);
        datePicker.setSpinnersShown(true);
        datePicker.setCalendarViewShown(false);

        dialog.show();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        confirmarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts from the current moment, so the time of day is kept; year, month and day
                // are set together, so a day the current month lacks does not roll the month over.
                // Month is zero-based in both DatePicker and Calendar, so it copies across directly.
                Calendar date = Calendar.getInstance();
                date.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                // The Spanish locale gives Spanish month abbreviations. formatDate parses with the
                // same locale and pattern, so the two must stay in step.
                Locale esLocale = new Locale("es", "US");
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", esLocale);
                String dateString = dateFormat.format(date.getTime());
                desde.setText(dateString);
                dialog.dismiss();
            }
        });
    }

    /************************************************************************
     * Muestro el dialog con el spinner de los meses y el de los numeros para
     * seleccionar una fecha para la itinerario del hasta
     ***********************************************************************/
    public void setHastaDate(){
        // Mirrors setDesdeDate but writes to the end-date button. Any change to the date format
        // must be made here, in setDesdeDate and in formatDate.
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_fecha);

        Button cancelButton = (Button) dialog.findViewById(R.id.cancelarButton);
        Button confirmarButton = (Button) dialog.findViewById(R.id.confirmarButton);
        final DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.datePicker);
        datePicker.setSpinnersShown(true);
        datePicker.setCalendarViewShown(false);

        dialog.show();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        confirmarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same calendar handling as the start date: the time of day is kept, and year,
                // month and day are set together.
                Calendar date = Calendar.getInstance();
                date.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                Locale esLocale = new Locale("es", "US");
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", esLocale);
                String dateString = dateFormat.format(date.getTime());
                hasta.setText(dateString);
                dialog.dismiss();
            }
        });
    }

    /************************************************************************
     * Convierte la respuesta xml a json y carga las cuentas de origen y
     * destino en los adapters
     ***********************************************************************/
    public void parsexml(String data) throws JSONException {
        // XML.toJSONObject turns the XML elements into nested JSON objects. A reply without a DI
        // root throws JSONException, which the response listener handles by closing the progress
        // dialog and showing the failure message.
        JSONObject jObjectNew = XML.toJSONObject(data);
        JSONObject jObject = jObjectNew.getJSONObject("DI");
        Log.d("jsonObjectNew", String.valueOf(jObjectNew));

        // ATOT is the account count. With one account, the converted ADATA is a single object, not
        // an array, so it is appended. With more than one, the array replaces the field. With zero
        // or fewer, the list stays as it is.
        if (jObject.getInt("ATOT") == 1) {
            arrayOrigen.put(jObject.getJSONObject("ADATA"));
        } else if (jObject.getInt("ATOT") > 1){
            arrayOrigen = jObject.getJSONArray("ADATA");
        }

        // XCTAS can likewise be an array or a single object. Any other value leaves the extras
        // empty. A missing XTRANSF element throws.
        JSONArray arrayExtrasDestino = new JSONArray();
        if(jObject.getJSONObject("XTRANSF").get("XCTAS") instanceof JSONArray) {
            arrayExtrasDestino = jObject.getJSONObject("XTRANSF").getJSONArray("XCTAS");
        }else if(jObject.getJSONObject("XTRANSF").get("XCTAS") instanceof JSONObject){
            arrayExtrasDestino.put(jObject.getJSONObject("XTRANSF").getJSONObject("XCTAS"));
        }

        // Both pickers get the same own accounts. The destination picker also gets the extras,
        // which its positions follow after the own accounts.
        origenAdapter.setData(arrayOrigen);
        destinoAdapter.setData(arrayOrigen);
        destinoAdapter.setDataExtra(arrayExtrasDestino);
        // Dismissed here after a successful parse; on a JSONException the listener dismisses it.
        progressDialog.dismiss();
    }

    /************************************************************************
     * Se formatea el date al formato para enviar por rest
     * yyyyMMdd
     ***********************************************************************/
    public String formatDate(String date){
        // Expects text produced by setDesdeDate or setHastaDate. After a successful parse, the
        // same parser is switched to yyyyMMdd, so the result is a four-digit year, two-digit month
        // and two-digit day with no separators. On a ParseException, fecha stays null and is still
        // passed to format.
        Date fecha = null;
        Locale esLocale = new Locale("es", "US");
        SimpleDateFormat parser = new SimpleDateFormat("dd MMM yyyy", esLocale);
        try {
            fecha = parser.parse(date);
            parser.applyPattern("yyyyMMdd");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return parser.format(fecha);
    }

    /************************************************************************
     * Se conecta con el servicio y envia un json en base 64 para obtener
     * las cuentas del socio (USRSUM)
     ***********************************************************************/
    public void conectAPI() {
        // The request is a JSON object with coop, app, socio and an XML USRSUM query. Its UTF-8
        // bytes are Base64 encoded without line breaks and placed in the URL path.
        String jsonString = "";
        JSONObject json = new JSONObject();
        try {
            json.put("coop",BaseURLClass.baseCoopNum);
            json.put("app","3");
            // The XML carries the member number in USR. The other element values are sent exactly
            // as written.
            json.put("xml","<DI><IID>00864369</IID><LEN>00000078</LEN>"+
                    "<REQ>USRSUM</REQ>"+
                    "<USR>"+MainActivity.numSocio+"</USR>"+
                    "<SERV>0</SERV>"+
                    "<VERSION>2.3</VERSION></DI>");
            json.put("socio",MainActivity.numSocio);
            Log.d("json",json.toString());
            jsonString = Base64.encodeToString(json.toString().getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.d("jsonbase64",jsonString);
        // Base64 output can contain '+', '/' and '=', so Uri.encode percent-encodes the payload
        // before it goes into a single path segment.
        String url = BaseURLClass.baseURL + "/hb-hub/hbhub/" + Uri.encode(jsonString) + "/connect";
        ArrayMap<String, String> parameters = new ArrayMap<>();
        OptimusHTTP optimusHTTP = new OptimusHTTP(getActivity());
        // Connecting and reading each wait up to 30 seconds before the request fails.
        optimusHTTP.setConnectTimeout(30000);
        optimusHTTP.setReadTimeout(30000);
        optimusHTTP.enableDebugging();
        optimusHTTP.setMethod(OptimusHTTP.METHOD_GET);
        optimusHTTP.setHeaderMap(BaseURLClass.getHeaderMap());

        ArrayList<HttpReq> httpReqsList = new ArrayList<>();
        try {
            // The request runs asynchronously. Its result arrives in responseListener, not as a
            // return value here.
            HttpReq httpReq = optimusHTTP.makeRequest(url, parameters, responseListener);

            if (httpReq != null) {
                httpReqsList.add(httpReq);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created with the fragment, so every request, retries included, reports to the same onSuccess
     * and onFailure.
     */
    private final OptimusHTTP.ResponseListener responseListener = new OptimusHTTP.ResponseListener() {
        @Override
        public void onSuccess(final String data) {
            System.out.println(data);
            try {
                // parsexml closes the progress dialog itself when the reply parses; only the JSON
                // error path closes it here.
                parsexml(data);
            } catch (JSONException e) {
                e.printStackTrace();
                progressDialog.dismiss();
                RequestFailure.show(getActivity());
            }
        }
        @Override
        public void onFailure(final String error) {
            // Each retry calls conectAPI again, which builds and sends a new request while the
            // progress dialog stays up. Once retry refuses, the dialog closes and the failure
            // message is shown.
            if (requestFailure.retry(getActivity())) {
                conectAPI();
            } else {
                progressDialog.dismiss();
                RequestFailure.show(getActivity());
            }
            System.out.println(error);
        }
    };

    /**
     * Accepts or rejects each edit based on the text the field would hold after the edit.
     */
    public class DecimalDigitsInputFilter implements InputFilter {
        /**
         * Compiled once in the constructor and reused for every edit to the field.
         */
        Pattern mPattern;

        public DecimalDigitsInputFilter(int digitsBeforeZero,int digitsAfterZero) {
            // For (15,2) the pattern is "[0-9]{0,15}+((\.[0-9]{0,2})?)||(\.)?", so at most 15
            // digits before the point and 2 after it.
            mPattern = Pattern.compile("[0-9]{0," + digitsBeforeZero + "}+((\\.[0-9]{0," + digitsAfterZero + "})?)||(\\.)?");
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // What the field's number key listener drops after this filter (e.g. a pasted thousands
            // comma) is left out of the check.
            String typed = source.subSequence(start, end).toString().replaceAll("[^0-9.]", "");
            // Builds the text the field would hold after the edit: the text before the replaced
            // range, the typed characters, then the text after it. For example, "12.3" plus a
            // typed "4" gives "12.34", which matches. Typing "5" next gives "12.345", which fails.
            Matcher matcher=mPattern.matcher(dest.subSequence(0, dstart) + typed + dest.subSequence(dend, dest.length()));
            // Returning an empty string discards the whole edit; returning null keeps the source
            // as typed.
            if(!matcher.matches())
                return "";
            return null;
        }
    }

    @Override
    public void onDestroy() {
        // Closes a progress dialog that is still showing, for example after a network refusal or a
        // pending request, so its window does not outlive the fragment.
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
