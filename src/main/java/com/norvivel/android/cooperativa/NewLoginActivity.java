/*
 * Collects a username, asks the cooperative backend for that user's login challenge, and opens the
 * question screen with it. gogogo checks the field and connectivity, then shows a blocking
 * progress dialog and runs a background GET. The first line of the response goes to jsonify on the
 * main thread, or to backendNotResponding when nothing came back. jsonify reads a return code: 0
 * forwards the question, its position, the captcha list and the username to PreguntaActivity, and
 * any other code shows the matching ErrorCodes message. The static newLogin reference lets later
 * login screens finish this activity, and goLocal and contactanos open other screens only when a
 * connection is detected.
 */
package com.norvivel.android.cooperativa;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.norvivel.android.cooperativa.Utility.BaseURLClass;
import com.norvivel.android.cooperativa.Utility.CheckNetwork;
import com.norvivel.android.cooperativa.Utility.ErrorCodes;
import com.norvivel.android.cooperativa.Utility.RequestFailure;

import github.nisrulz.optimushttp.OptimusHTTP;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewLoginActivity extends AppCompatActivity {

    EditText username;
    /**
     * Built in onCreate as non-cancelable, so it must be dismissed in code. Every path through
     * jsonify and backendNotResponding does so.
     */
    ProgressDialog progressDialog;
    /**
     * Set to the current instance in onCreate so ValidarLoginActivity can call finish() on this
     * screen when the login flow ends. It refers to whichever instance was created last.
     */
    public static Activity newLogin;
    /**
     * Created in onCreate. Its codes() method receives the backend return code, and the result is
     * used as the error dialog's message.
     */
    ErrorCodes errorCodes;

    /**
     * Parses a challenge reply the same way jsonify does and launches PreguntaActivity when the
     * return code is 0. A JSONException here is only printed, and onFailure only prints the
     * message.
     */
    private final OptimusHTTP.ResponseListener responseListener = new OptimusHTTP.ResponseListener() {
        @Override
        public void onSuccess(String result)
        {
            System.out.println(result);
            Intent intent = new Intent(NewLoginActivity.this, PreguntaActivity.class);
            try
            {
                JSONObject jsonObject = new JSONObject(result);
                // Return code 0 is the only case that proceeds. Any other value is handed to
                // ErrorCodes for the dialog text.
                if (jsonObject.getInt("RC") == 0)
                {
                    // The captcha arrives as a JSON array and is copied element by element into an
                    // ArrayList so it can travel as an intent extra.
                    JSONArray captcha = jsonObject.getJSONArray("userCaptcha");
                    ArrayList<String> captchaList = new ArrayList<>();
                    for (int i = 0; i < captcha.length(); i++)
                    {
                        captchaList.add(captcha.getString(i));
                    }
                    progressDialog.dismiss();
                    intent.putExtra("userQuest",jsonObject.getString("userQuest"));
                    intent.putExtra("userQuestPos",jsonObject.getString("userQuestPos"));
                    intent.putExtra("captcha",captchaList);
                    intent.putExtra("username",username.getText().toString());
                    startActivity(intent);
                }
                else
                {
                    new AlertDialog.Builder(NewLoginActivity.this)
                            .setMessage(errorCodes.codes(jsonObject.getInt("RC")))
                            .setPositiveButton("Ok",new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    progressDialog.dismiss();
                }
            }
            catch (JSONException ex)
            {
                ex.printStackTrace();
            }
        }

        @Override
        public void onFailure(String errorMessage) {
            System.out.println(errorMessage);
        }
    };

    @Override
    protected void onResume()
    {
        super.onResume();
        // Clears the username whenever the screen comes back to the foreground, for example after
        // the user backs out of the question screen.
        username.setText("");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_login);

        username              = (EditText) findViewById(R.id.username);
        progressDialog    = new ProgressDialog(this);
        // Not cancelable, so the back key cannot hide it while a request is pending.
        progressDialog.setCancelable(false);
        // Assigned before any later login screen can run, so their calls to
        // NewLoginActivity.newLogin.finish() reach this instance.
        newLogin          = this;
        errorCodes = new ErrorCodes();

        // Only warns. The screen still loads, and every action rechecks connectivity before doing
        // anything that needs the network.
        if(!CheckNetwork.isInternetAvailable(this))
        {
            new AlertDialog.Builder(this)
                    .setMessage("No tiene conexión al Internet")
                    .setNegativeButton("Ok",new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
        // Any non-null "signedOut" string extra in the launch intent means the session timed out.
        // Only the extra's presence matters; its value is never read.
        if(getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString("signedOut") != null)
        {
            new AlertDialog.Builder(this)
                    .setMessage("Su sesión ha expirado")
                    .setNegativeButton("Ok",new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * Declared to throw IOException because URLEncoder.encode with a charset name can throw
     * UnsupportedEncodingException, which is a subclass.
     */
    public void gogogo(View view) throws IOException
    {

        // Only an empty string or exactly one space is rejected. Two spaces, or a name with
        // surrounding spaces, passes on to the request.
        if (java.util.Objects.equals(username.getText().toString(), "") || java.util.Objects.equals(username.getText().toString(), " "))
        {
            Toast.makeText(this,"Favor de entrar un nombre de usuario",Toast.LENGTH_LONG).show();
        }
        else
        {
            if(!CheckNetwork.isInternetAvailable(this))
            {
                new AlertDialog.Builder(this)
                        .setMessage("No tiene conexión al Internet")
                        .setNegativeButton("Ok",new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
            else
            {
                progressDialog.setMessage("Un momento...");
                progressDialog.show();
                // URLEncoder uses form encoding, so a space becomes '+'. For example, "ana maria"
                // is placed in the path as "ana+maria".
                String encodedUsername = URLEncoder.encode(username.getText().toString(),"UTF-8");
                // Declared final so the anonymous AsyncTask below can capture it.
                final String infoLogin = BaseURLClass.baseURL + "/hb-login/users/" + encodedUsername + "/coops/"+BaseURLClass.baseCoopNum+"/getCoopAccessMovil";

                // doInBackground runs the network call off the main thread. onPostExecute runs
                // back on the main thread, where showing dialogs and calling startActivity are
                // allowed.
                new AsyncTask<Void, Void, String>() {
                    protected String doInBackground(Void... voids) {
                        HttpURLConnection urlConnection = null;
                        try {
                            URL url = new URL(infoLogin);
                            urlConnection = (HttpURLConnection) url.openConnection();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        try {
                            urlConnection.setRequestMethod("GET");
                        } catch (ProtocolException e) {
                            e.printStackTrace();
                        }
                        // Set before getResponseCode, which is the call that actually opens the
                        // connection. A server that does not answer within thirty seconds
                        // therefore ends in an IOException.
                        urlConnection.setConnectTimeout(30000);
                        try {
                            // Only HTTP 200 produces a body. Any other status, or any IOException,
                            // falls through to return null, which onPostExecute reports as the
                            // service being unavailable.
                            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                try (BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                                    // Only the first line of the body is returned, so the JSON
                                    // reply has to fit on one line. Anything after the first line
                                    // break is dropped.
                                    return br.readLine();
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            // Runs on every exit from the try, including the early return of the
                            // body line.
                            urlConnection.disconnect();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        // A null result covers both a non-200 status and a connection failure.
                        if (result != null) {
                            Log.d("Exece", String.valueOf(result));

                            jsonify(result);
                        } else {
                            backendNotResponding();
                        }
                        super.onPostExecute(result);
                    }
                }.execute();
            }
        }
    }

    /**
     * Hides the progress dialog and shows a non-cancelable notice that the service is unavailable.
     * The user stays on this screen and can press the button again to retry.
     */
    public void backendNotResponding()
    {
        progressDialog.dismiss();
        new AlertDialog.Builder(this)
                .setMessage("Servicio no disponible. \nFavor intentarlo mas tarde.")
                .setNegativeButton("Ok",new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Handles the challenge reply on the main thread. For example,
     * {"RC":0,"userQuest":"q","userQuestPos":2,"userCaptcha":["a","b"]} opens PreguntaActivity
     * with userQuestPos "2" (getString turns numbers into text) and captcha [a, b]. Unlike
     * responseListener, a JSONException here also dismisses the dialog and calls
     * RequestFailure.show. Malformed text, a missing key or a non-integer RC all end in that
     * failure message.
     */
    public void jsonify(final String s)
    {
        try
        {
            Intent intent = new Intent(this, PreguntaActivity.class);
            Log.d("JSONFY", String.valueOf(s));
            JSONObject jsonObject = new JSONObject(s);
            if (jsonObject.getInt("RC") == 0)
            {
                JSONArray captcha = jsonObject.getJSONArray("userCaptcha");
                List<String> captchaList = new ArrayList<>();
                for (int i = 0; i < captcha.length(); i++)
                {
                    captchaList.add(captcha.getString(i));
                }
                progressDialog.dismiss();
                intent.putExtra("userQuest",jsonObject.getString("userQuest"));
                intent.putExtra("userQuestPos",jsonObject.getString("userQuestPos"));
                // The cast selects the putExtra(String, Serializable) overload, because List is
                // not Serializable. The list is created as an ArrayList, so the cast always
                // succeeds.
                intent.putExtra("captcha",(ArrayList<String>) captchaList);
                intent.putExtra("username",username.getText().toString());
                startActivity(intent);
            }
            else
            {
                new AlertDialog.Builder(this)
                        .setMessage(errorCodes.codes(jsonObject.getInt("RC")))
                        .setPositiveButton("Ok",new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        })
                        .show();
                progressDialog.dismiss();
            }
        }
        catch (JSONException ex)
        {
            // The progress dialog is dismissed here as well, because the exception can occur
            // before either branch reaches its own dismiss call.
            ex.printStackTrace();
            progressDialog.dismiss();
            RequestFailure.show(this);
        }

    }

    /**
     * Opens LocalidadesActivity only when a connection is detected. Otherwise it shows the same
     * non-cancelable offline dialog used by the other actions.
     */
    public void goLocal(View view)
    {
        if(!CheckNetwork.isInternetAvailable(this))
        {
            new AlertDialog.Builder(this)
                    .setMessage("No tiene conexión al Internet")
                    .setNegativeButton("Ok",new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
        else
        {
            Intent intentLocalidades  = new Intent(this, LocalidadesActivity.class);
            startActivity(intentLocalidades);
        }
    }

    /**
     * Same connectivity gate as goLocal, but the target is ContactanosActivity.
     */
    public void contactanos(View view)
    {
        if(!CheckNetwork.isInternetAvailable(this))
        {
            new AlertDialog.Builder(this)
                    .setMessage("No tiene conexión al Internet")
                    .setNegativeButton("Ok",new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
        else
        {
            Intent intentContactanos  = new Intent(this, ContactanosActivity.class);
            startActivity(intentContactanos);
        }
    }
}
