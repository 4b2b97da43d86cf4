/*
 * Shows four captcha images for the member to pick from before the password step. onCreate reads
 * the "captcha" string list from the launching intent and turns each of its first four entries
 * into an image URL with capTo64. Picasso then loads them into the four image buttons while a
 * blocking progress dialog is up. Each successful load sets its own flag and calls CheckProgress,
 * and any failed load calls LoadFailed. goPassword sends the picked entry, with the username and
 * security question extras received here, to ValidarLoginActivity.
 */
package com.norvivel.android.cooperativa;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.norvivel.android.cooperativa.Utility.BaseURLClass;
import com.norvivel.android.cooperativa.Utility.RequestFailure;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import github.nisrulz.optimushttp.OptimusHTTP;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class CaptchaActivity extends AppCompatActivity {

    /**
     * Buttons and flags pair up by number: capImg1 shows captchas.get(0) and its load sets one,
     * and so on up to capImg4, which shows captchas.get(3) and sets four.
     */
    ImageButton capImg1,capImg2,capImg3,capImg4;
    ArrayList<String> captchas;
    Intent intent;
    ProgressDialog progressDialog;
    /**
     * Static reference set to each new instance in onCreate; a later instance overwrites it.
     */
    public static Activity activityObj;
    boolean four= false;
    /**
     * All four flags start false like four; only the matching Picasso success callback sets each
     * one, and none is ever reset.
     */
    boolean one,two,three;

    private final OptimusHTTP.ResponseListener responseListener = new OptimusHTTP.ResponseListener() {
        @Override
        public void onSuccess(String response) {
            System.out.println(response);
        }

        @Override
        public void onFailure(String response) {
            System.out.println(response);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_captcha);


        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Obteniendo Captcha...");
        progressDialog.setCancelable(false);
        // The dialog cannot be cancelled, so it stays up until CheckProgress sees all four flags
        // set, or until LoadFailed closes it when an image fails to load.
        progressDialog.show();



        capImg1 = findViewById(R.id.captchaImage1);
        capImg2 = findViewById(R.id.captchaImage2);
        capImg3 = findViewById(R.id.captchaImage3);
        capImg4 = findViewById(R.id.captchaImage4);

        // The extra must hold at least four entries, because get(0) to get(3) below throw
        // otherwise; a missing extra yields null here.
        captchas = getIntent().getStringArrayListExtra("captcha");

        activityObj = CaptchaActivity.this;

        // The four loads run independently and may finish in any order. That is why CheckProgress
        // tests every flag on each call rather than counting callbacks.
        Picasso.with(this).load(capTo64(captchas.get(0))).into(capImg1, new Callback() {
            @Override
            public void onSuccess() {
                one = true;
                CheckProgress();
            }

            @Override
            public void onError() {
                LoadFailed();
            }
        });

        Picasso.with(this).load(capTo64(captchas.get(1))).into(capImg2, new Callback() {
            @Override
            public void onSuccess() {
                two = true;
                CheckProgress();
            }

            @Override
            public void onError() {
                LoadFailed();
            }
        });

        Picasso.with(this).load(capTo64(captchas.get(2))).into(capImg3, new Callback() {
            @Override
            public void onSuccess() {
                three = true;
                CheckProgress();
            }

            @Override
            public void onError() {
                LoadFailed();
            }
        });

        Picasso.with(this).load(capTo64(captchas.get(3))).into(capImg4, new Callback() {
            @Override
            public void onSuccess() {
                four = true;
                CheckProgress();
            }

            @Override
            public void onError() {
                LoadFailed();
            }
        });

    }
    // Closes the loading dialog once all four captcha images are loaded
    public void CheckProgress(){
        if (one){
            if (two){
                if (three){
                    if (four){
                        progressDialog.dismiss();
                    }
                }
            }
        }
    }

    // Closes the loading dialog and tells the member, once, when a captcha image fails to load
    public void LoadFailed(){
        if (progressDialog.isShowing()){
            progressDialog.dismiss();
            RequestFailure.show(this);
        }
    }

    /**
     * Base64-encodes the UTF-8 bytes of the captcha value and puts them, %-escaped, in the p
     * parameter (Base64.DEFAULT's trailing line break and any '+', '/' or '=' included).
     * Returns null only if UTF-8 were unsupported.
     */
    public String capTo64(String captcha){

        try {
            // getBytes with a charset name declares UnsupportedEncodingException, hence the catch,
            // though every Java platform must support UTF-8.
            byte[] data = captcha.getBytes("UTF-8");
            String base64 = Base64.encodeToString(data, Base64.DEFAULT);
            // Example: captcha "abc" gives bytes 61 62 63, Base64 "YWJj" plus a line break, and
            // Uri.encode turns that into "YWJj%0A" as the p value.
            captcha = BaseURLClass.baseURL+"/mobile099/captcha?p="+Uri.encode(base64);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return captcha;
    }

    /**
     * The cases differ only in which list entry is sent as "captcha". The username, userQuest,
     * userQuestPos and userAns extras are copied unchanged from this activity's own intent.
     * Tapping the third button, for instance, sends captchas.get(2). A view with any other id
     * starts nothing.
     */
    public void goPassword(View view) {
        switch (view.getId()){
            case R.id.captchaImage1:
                intent = new Intent(this, ValidarLoginActivity.class);

                intent.putExtra("username",getIntent().getExtras().getString("username"));
                intent.putExtra("captcha",captchas.get(0));
                intent.putExtra("userQuest",getIntent().getExtras().getString("userQuest"));
                intent.putExtra("userQuestPos",getIntent().getExtras().getString("userQuestPos"));
                intent.putExtra("userAns",getIntent().getExtras().getString("userAns"));
                startActivity(intent);
                break;
            case R.id.captchaImage2:
                intent = new Intent(this, ValidarLoginActivity.class);

                intent.putExtra("username",getIntent().getExtras().getString("username"));
                intent.putExtra("captcha",captchas.get(1));
                intent.putExtra("userQuest",getIntent().getExtras().getString("userQuest"));
                intent.putExtra("userQuestPos",getIntent().getExtras().getString("userQuestPos"));
                intent.putExtra("userAns",getIntent().getExtras().getString("userAns"));
                startActivity(intent);
                break;
            case R.id.captchaImage3:
                intent = new Intent(this, ValidarLoginActivity.class);

                intent.putExtra("username",getIntent().getExtras().getString("username"));
                intent.putExtra("captcha",captchas.get(2));
                intent.putExtra("userQuest",getIntent().getExtras().getString("userQuest"));
                intent.putExtra("userQuestPos",getIntent().getExtras().getString("userQuestPos"));
                intent.putExtra("userAns",getIntent().getExtras().getString("userAns"));
                startActivity(intent);
                break;
            case R.id.captchaImage4:
                intent = new Intent(this, ValidarLoginActivity.class);

                intent.putExtra("username",getIntent().getExtras().getString("username"));
                intent.putExtra("captcha",captchas.get(3));
                intent.putExtra("userQuest",getIntent().getExtras().getString("userQuest"));
                intent.putExtra("userQuestPos",getIntent().getExtras().getString("userQuestPos"));
                intent.putExtra("userAns",getIntent().getExtras().getString("userAns"));
                startActivity(intent);
                break;
        }

    }
}
