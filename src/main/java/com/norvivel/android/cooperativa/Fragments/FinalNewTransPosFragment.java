/*
 * Submits a scheduled transfer, with a frequency and start and end dates, as a POSDAT request as
 * soon as the view is built, and shows its details. onCreateView reads the arguments and formats
 * the amount, dates and frequency for display. It then copies the raw values into fields and calls
 * conectAPI, which reads those fields to build the Base64 JSON hub request. A non-cancelable
 * progress dialog stays up while the request runs. parsexml reveals the details and the button
 * only on RC 0; otherwise an error dialog sends the member on through getTransferenciasFromFinal.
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

public class FinalNewTransPosFragment extends Fragment {

    TextView origenTxt;
    TextView destinoTxt;
    TextView cantidadTxt;
    TextView desdeTxt;
    TextView hastaTxt;
    TextView frecTxt;
    Button button;

    MainActivity mainActivity;
    LinearLayout linearLayout;

    String origen;
    String destino;
    String cantidad;
    String desde;
    String hasta;
    String frec;

    ProgressDialog progressDialog;

    /**
     * Labels indexed by the frec argument minus one: "1" shows Semanal and "7" shows Quincenal.
     * Values outside 1 to 7 throw ArrayIndexOutOfBoundsException.
     */
    String[] items = {"Semanal", "Bisemanal", "Mensual", "Trimestral", "Semianual", "Anual", "Quincenal"};

    ErrorCodes errorCodes;

    @Override
    public void onAttach(Context context) {
        mainActivity = (MainActivity) context;
        mainActivity.tooltitle.setText("Nuevas Transferencias");
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        mainActivity = (MainActivity) getActivity();
        mainActivity.tooltitle.setText("Nuevas Transferencias");
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_final_new_trans_pos, container, false);

        origenTxt = rootView.findViewById(R.id.finalizarNewTransPosOrigen);
        destinoTxt = rootView.findViewById(R.id.finalizarNewTransPosDestino);
        cantidadTxt = rootView.findViewById(R.id.finalizarNewTransPosCantidad);
        desdeTxt = rootView.findViewById(R.id.finalizarNewTransPosDesde);
        hastaTxt = rootView.findViewById(R.id.finalizarNewTransPosHasta);
        frecTxt = rootView.findViewById(R.id.finalizarNewTransPosFrecuencia);
        button = rootView.findViewById(R.id.finalizarNewTransPosContinuar);
        linearLayout = rootView.findViewById(R.id.linearLayoutFinalNewTransPos);

        // The details and the button stay hidden until parsexml sees RC 0, so the member cannot
        // continue before the server accepts the request.
        linearLayout.setVisibility(View.INVISIBLE);
        button.setVisibility(View.INVISIBLE);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Un momento..");
        // Not cancelable. It is dismissed on RC 0, from the error dialog, on a failed request or
        // reply, or in onDestroy.
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Leaves the screen through MainActivity. It can only be tapped after RC 0 makes the
        // button visible.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mainActivity.getTransferenciasFromFinal();

            }
        });

        String ori = getArguments().getString("origen");

        String oriEnc = "******" + ori.substring(ori.length() - 4);

        String dest = getArguments().getString("destino");

        String destEnc = "******" + dest.substring(dest.length() - 4);

        // Shows the descriptions passed in oriDESC and destDESC, not the account numbers.
        origenTxt.setText(getArguments().getString("oriDESC"));
        destinoTxt.setText(getArguments().getString("destDESC"));

        errorCodes = new ErrorCodes();

        // Thousands commas are stripped before parsing, as for the value sent to the server.
        double num = Double.parseDouble(getArguments().getString("cantidad").replace(",", ""));

        // Groups every three digits and always shows two decimals. For example, the argument
        // "1,234.5" parses to 1234.5 and shows as $1,234.50, and 0.5 shows as $0.50.
        DecimalFormat formatter = new DecimalFormat("###,###,###,###,##0.00");

        cantidadTxt.setText("$" + formatter.format(num));

        // Dates arrive as yyyyMMdd and are turned into readable text by formatDate.
        desdeTxt.setText(formatDate(getArguments().getString("desde")));

        hastaTxt.setText(formatDate(getArguments().getString("hasta")));

        frecTxt.setText(items[Integer.parseInt(getArguments().getString("frec")) - 1]);

        // Raw argument values are stored for conectAPI, which reads these fields, so they must be
        // set before the call below.
        origen = getArguments().getString("origen");

        destino = getArguments().getString("destino");

        cantidad = getArguments().getString("cantidad");

        desde = getArguments().getString("desde");

        hasta = getArguments().getString("hasta");

        frec = getArguments().getString("frec");

        // Commas are stripped from the value sent to the server too.
        cantidad = cantidad.replace(",", "");

        // Without a connection nothing is sent. Ok opens the login screen and finishes
        // MainActivity, and the progress dialog stays up until onDestroy.
        if (!CheckNetwork.isInternetAvailable(getActivity())) {//returns true if internet available
            if (!mainActivity.isFinishing()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mainActivity);
                alertDialog.setMessage("No tiene conexión al Internet")
                        .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.dismiss();
                                Intent intent = new Intent(mainActivity, NewLoginActivity.class);
                                startActivity(intent);
                                mainActivity.finish();

                            }
                        }).setCancelable(false).show();
            }
        } else {
            conectAPI();
        }

        return rootView;

    }

    private final OptimusHTTP.ResponseListener responseListener = new OptimusHTTP.ResponseListener() {
        @Override
        public void onSuccess(String response) {
            System.out.println(response);

            try {
                // A reply without DI or RC throws JSONException, which closes the progress dialog
                // and shows the failure.
                parsexml(response);
            } catch (JSONException e) {
                e.printStackTrace();
                progressDialog.dismiss();
                RequestFailure.show(getActivity());
            }
        }

        @Override
        public void onFailure(String response) {
            // Not sent again: the server may have created the transfer before the failure.
            progressDialog.dismiss();
            RequestFailure.show(getActivity());
            System.out.println(response);
        }
    };

    public void parsexml(String response) throws JSONException {

        JSONObject jsonObject = XML.toJSONObject(response);

        Log.d("jsonObjectNew", jsonObject.toString());

        // RC 0 means the server accepted the request: the details and the button appear and the
        // progress dialog closes.
        if (jsonObject.getJSONObject("DI").getInt("RC") == 0) {

            linearLayout.setVisibility(View.VISIBLE);
            button.setVisibility(View.VISIBLE);
            progressDialog.dismiss();

        } else {

            // The error text comes from ErrorCodes.codes for the RC. Ok closes both dialogs and
            // moves on through getTransferenciasFromFinal. While MainActivity is finishing no
            // dialog is shown, and the progress dialog is left for onDestroy.
            if (!mainActivity.isFinishing()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mainActivity);
                alertDialog.setMessage(errorCodes.codes(jsonObject.getJSONObject("DI").getInt("RC")))
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.dismiss();
                                progressDialog.dismiss();
                                mainActivity.getTransferenciasFromFinal();

                            }
                        }).setCancelable(false).show();

            }
        }

    }

    /**
     * Parses a yyyyMMdd string, then reuses the same SimpleDateFormat with the pattern switched to
     * day, abbreviated month name and four-digit year. The es locale gives Spanish month
     * abbreviations, and the pattern is switched only after a successful parse.
     */
    public String formatDate(String dateString) {

        Locale spanish = new Locale("es", "US");
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMdd", spanish);

        Date inputDate = null;
        try {
            inputDate = inputFormat.parse(dateString);
            inputFormat.applyPattern("dd MMM yyyy");

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return inputFormat.format(inputDate);
    }

    @Override
    public void onDestroy() {
        // The null check covers a fragment destroyed before onCreateView created the dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    public void conectAPI() {

        // Stays empty if building the JSON or encoding it as UTF-8 throws; the request is then
        // still sent with an empty path segment.
        String encoded = "";

        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("coop", BaseURLClass.baseCoopNum);
            jsonObject.put("app", "3");
            // Each argument value and numSocio are XML-escaped before insertion, so an ampersand
            // or angle bracket cannot break the DI envelope. SEQ is sent empty and TYPE is fixed
            // at 1.
            jsonObject.put("xml", "<DI><IID>00368299</IID><LEN>00000099</LEN><REQ>POSDAT</REQ><FROM>" + XML.escape(origen) + "</FROM><TO>" + XML.escape(destino) + "</TO>" +
                    "<AMNT>" + XML.escape(cantidad) + "</AMNT><FECINI>" + XML.escape(desde) + "</FECINI><FECFIN>" + XML.escape(hasta) + "</FECFIN><FREC>" + XML.escape(frec) + "</FREC><TYPE>1</TYPE><SEQ></SEQ>" +
                    "<USR>" + XML.escape(MainActivity.numSocio) + "</USR><SERV>0</SERV><VERSION>2.3</VERSION></DI>");
            jsonObject.put("socio", MainActivity.numSocio);

            Log.d("json", jsonObject.toString());

            // The UTF-8 bytes are Base64-encoded with NO_WRAP so they contain no line breaks, and
            // Uri.encode below percent-escapes '+', '/' and '=' so the whole payload fits in one
            // path segment.
            byte[] data = jsonObject.toString().getBytes("UTF-8");
            encoded = Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Log.d("jsonbase64", encoded);

        String url = BaseURLClass.baseURL + "/hb-hub/hbhub/" + Uri.encode(encoded) + "/connect";

        ArrayMap<String, String> paramsMap = new ArrayMap<String, String>();

        OptimusHTTP optimusHTTP = new OptimusHTTP(getActivity());

        // 30 s connect and read timeouts, given in milliseconds.
        optimusHTTP.setConnectTimeout(30 * 1000);
        optimusHTTP.setReadTimeout(30 * 1000);
        optimusHTTP.enableDebugging();
        optimusHTTP.setMethod(OptimusHTTP.METHOD_GET);
        // The hub request carries the header map from BaseURLClass, and its reply goes to
        // responseListener.
        optimusHTTP.setHeaderMap(BaseURLClass.getHeaderMap());

        ArrayList<HttpReq> currentReq = new ArrayList<>();
        try {
            HttpReq r = optimusHTTP.makeRequest(url, paramsMap, responseListener);
            if (r != null)
                currentReq.add(r);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
