/*
 * Final login step. It takes the password and builds a login URL from the username, a hash of
 * username plus password, the security-question data, the answer and the captcha, then sends it
 * through OptimusHTTP. connectToAPI issues the request, and responseListener handles the JSON
 * reply. On failure, the listener asks RequestFailure whether to retry and calls connectToAPI
 * again if so. A reply whose valid value is "false" shows an error and restarts at
 * NewLoginActivity, while rc 0 opens MainActivity with the account number. In both cases the
 * earlier login screens are finished through their static references.
 */
package com.norvivel.android.cooperativa;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.ArrayMap;

import com.norvivel.android.cooperativa.Utility.BaseURLClass;
import com.norvivel.android.cooperativa.Utility.CheckNetwork;
import com.norvivel.android.cooperativa.Utility.ErrorCodes;
import com.norvivel.android.cooperativa.Utility.RequestFailure;

import github.nisrulz.optimushttp.HttpReq;
import github.nisrulz.optimushttp.OptimusHTTP;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"ALL", "ConstantConditions"})
public class ValidarLoginActivity extends AppCompatActivity {
    EditText password;
    Button login;
    // These values are copied from the launch intent in onCreate and reused by every connectToAPI
    // call, including retries.
    String userQuestPos, userAns;
    ProgressBar progressBar;
    String userQuest;
    String username;
    ErrorCodes errorCodes;
    // Kept as a field so the same instance is consulted through retry() on every failed request.
    RequestFailure requestFailure = new RequestFailure();

    private final OptimusHTTP.ResponseListener responseListener = new OptimusHTTP.ResponseListener() {
        @Override
        public void onSuccess(String result)
        {
            System.out.println(result);
            try
            {
                JSONObject jsonObject = new JSONObject(result);
                // The flag is compared as text. getString renders a JSON boolean as "false", so
                // both a boolean false and the string "false" match.
                if(Objects.equals(jsonObject.getString("valid"), "false"))
                {
                    progressBar.setVisibility(View.INVISIBLE);
                    // When an rc key is present, ErrorCodes supplies the message. Without one, a
                    // generic invalid-data text is shown.
                    if(jsonObject.has("rc"))
                    {
                        new AlertDialog.Builder(ValidarLoginActivity.this)
                                .setMessage(errorCodes.codes(jsonObject.getInt("rc")))
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Closes the question, captcha and username screens, then
                                        // starts a fresh NewLoginActivity so the user begins again
                                        // from the username step.
                                        PreguntaActivity.activityObj.finish();
                                        CaptchaActivity.activityObj.finish();
                                        NewLoginActivity.newLogin.finish();
                                        Intent intent = new Intent(ValidarLoginActivity.this, NewLoginActivity.class);
                                        startActivity(intent);
                                        ValidarLoginActivity.this.finish();
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    }
                    else
                    {
                        new AlertDialog.Builder(ValidarLoginActivity.this)
                                .setMessage("Data Invalida")
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        PreguntaActivity.activityObj.finish();
                                        CaptchaActivity.activityObj.finish();
                                        NewLoginActivity.newLogin.finish();
                                        Intent intent = new Intent(ValidarLoginActivity.this, NewLoginActivity.class);
                                        startActivity(intent);
                                        ValidarLoginActivity.this.finish();
                                    }
                                })
                                .show();
                    }
                }
                else if(jsonObject.getInt("rc") == 0)
                {
                    progressBar.setVisibility(View.INVISIBLE);
                    Intent intent = new Intent(ValidarLoginActivity.this,MainActivity.class);
                    // String.valueOf turns the value into text whether the JSON holds a number or
                    // a string. For example, 12345 becomes "12345".
                    intent.putExtra("numSocio",String.valueOf(jsonObject.get("userAccountNum")));
                    PreguntaActivity.activityObj.finish();
                    CaptchaActivity.activityObj.finish();
                    NewLoginActivity.newLogin.finish();
                    // All of the login screens are finished before MainActivity starts, so none of
                    // them stay beneath it.
                    ValidarLoginActivity.this.finish();
                    startActivity(intent);
                }
            }
            catch (JSONException ex)
            {
                ex.printStackTrace();
                progressBar.setVisibility(View.INVISIBLE);
                RequestFailure.show(ValidarLoginActivity.this);
            }
        }

        @Override
        public void onFailure(String errorMessage) {
            System.out.println(errorMessage);
            // When retry returns true, the whole request is rebuilt from the current field values
            // and sent again. Otherwise the progress bar is hidden and the shared failure message
            // is shown.
            if (requestFailure.retry(ValidarLoginActivity.this)) {
                try {
                    connectToAPI();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                progressBar.setVisibility(View.INVISIBLE);
                RequestFailure.show(ValidarLoginActivity.this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validar_login);

        password           = (EditText) findViewById(R.id.validarLoginPasswordEditText);
        login              = (Button) findViewById(R.id.validarLoginLoginButton);
        progressBar        = (ProgressBar) findViewById(R.id.validarLoginProgressBar);
        userQuest          = getIntent().getExtras().getString("userQuest");
        // Every space is removed from the question before it goes unencoded into the URL. For
        // example, "Color favorito" becomes "Colorfavorito".
        userQuest          = userQuest.replace(" ","");
        userQuestPos       = getIntent().getExtras().getString("userQuestPos");
        username           = getIntent().getExtras().getString("username");
        userAns            = getIntent().getExtras().getString("userAns");
        progressBar.setVisibility(View.INVISIBLE);
        errorCodes         = new ErrorCodes();
    }

    // Returns the MD5 hash as a 32-character lowercase hex string of the UTF-8 bytes.
    public static String md5(String in)
    {
        return digest(in, "MD5");
    }
    // Hashes the UTF-8 bytes of in with the named algorithm and returns them as lowercase hex. If
    // the platform lacks the algorithm, the input string is returned unchanged instead of a hash.
    public static String digest(String in, String algorithm)
    {
        MessageDigest digest = null;
        try
        {
            digest = MessageDigest.getInstance(algorithm);
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            return in;
        }
        digest.update(in.getBytes(StandardCharsets.UTF_8));
        in = byteArrayToHex(digest.digest());
        return in;
    }

    // Index n holds the lowercase hex digit for the value n, from 0 to 15.
    private static char[] hextable = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'a', 'b', 'c', 'd', 'e', 'f'
    };

    // Each byte becomes two characters, high nibble first. For 0xAB, v is 171, 171 >> 4 is 10,
    // giving 'a', and 171 & 0xf is 11, giving 'b'. The & 0xff turns a negative byte such as -1
    // into 255, so it prints "ff". An empty array yields "".
    public static String byteArrayToHex(byte[] a)
    {
        String hex = "";
        for (int i = 0; i < a.length; i++)
        {
            int v = a[i] & 0xff;
            // The "" in the middle forces string concatenation. Without it, the two chars would be
            // added as numbers.
            hex += hextable[(v >> 4) & 0xf] + "" + hextable[v & 0xf];
        }
        return hex;
    }

    // Button handler. An empty or single-space password is refused. When offline, the dialog's Ok
    // closes every login screen and starts over at NewLoginActivity. The isFinishing check avoids
    // showing a dialog for an activity that is already closing.
    public void valLog(View view) throws UnsupportedEncodingException
    {

        if (java.util.Objects.equals(password.getText().toString(), "") || java.util.Objects.equals(password.getText().toString(), " "))
        {
            Toast.makeText(this,"Favor de entrar una contraseña",Toast.LENGTH_LONG).show();
        }
        else
        {
            if (!CheckNetwork.isInternetAvailable(this))
            {
                if(!isFinishing())
                {
                    new AlertDialog.Builder(this)
                            .setMessage("No tiene conexión al Internet")
                            .setNegativeButton("Ok", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                    Intent intent = new Intent(ValidarLoginActivity.this, NewLoginActivity.class);
                                    PreguntaActivity.activityObj.finish();
                                    CaptchaActivity.activityObj.finish();
                                    NewLoginActivity.newLogin.finish();
                                    ValidarLoginActivity.this.finish();
                                    startActivity(intent);
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
            }
            else
            {
                connectToAPI();
            }
            // Runs after either branch, so the bar becomes visible even in the offline case.
            // onSuccess and the final failure path hide it again.
            progressBar.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    public void connectToAPI() throws UnsupportedEncodingException
    {
        // The "captcha" extra is read here as a single string. It is Base64-encoded with DEFAULT
        // flags, which add a trailing newline, and that newline is later escaped by Uri.encode in
        // the query.
        String captchaEncoded = Base64.encodeToString(getIntent().getExtras().getString("captcha").getBytes("UTF-8"), Base64.DEFAULT);

        //noinspection ConstantConditions
        String passwordText = password.getText().toString();
        // The hash covers the username immediately followed by the password. For example, "ana"
        // and "x1" hash the string "anax1".
        String passwordEncrypted = md5(username+passwordText);

        // encode into a local so retries don't encode the stored username again
        String encodedUsername = URLEncoder.encode(username,"UTF-8");
        // userQuest and userQuestPos are inserted as they are, while userAns and the captcha go
        // through Uri.encode. All parameters travel in the query string even though the method is
        // POST.
        String getURL = BaseURLClass.baseURL + "/hb-login/users/"+encodedUsername+"/coops/"+BaseURLClass.baseCoopNum+"/login/?p="+passwordEncrypted+"&quest="+userQuest+"&questPos="+userQuestPos+"&questAns="+Uri.encode(userAns)+"&cap="+Uri.encode(captchaEncoded);

        // An empty map, so no body parameters are sent; everything the server receives is in the
        // URL.
        ArrayMap<String, String> data = new ArrayMap<>();
        OptimusHTTP optimusHTTP = new OptimusHTTP(this);
        optimusHTTP.setConnectTimeout(30000);
        optimusHTTP.setReadTimeout(30000);

        optimusHTTP.setMethod(OptimusHTTP.METHOD_POST);

        List<HttpReq> httpReqs = new ArrayList<>();

        try
        {
            // The reply is delivered to responseListener. The returned HttpReq is only added to
            // this local list.
            HttpReq req = optimusHTTP.makeRequest(getURL, data, responseListener);
            if (req != null)
                httpReqs.add(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
