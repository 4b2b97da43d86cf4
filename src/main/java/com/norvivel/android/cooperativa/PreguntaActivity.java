/*
 * Shows the security question received from the username screen and collects the user's answer. A
 * non-blank answer is forwarded to CaptchaActivity together with the username, captcha list,
 * question and question position copied from this screen's own launch intent. The static
 * activityObj lets ValidarLoginActivity finish this screen once login succeeds or is restarted.
 */
package com.norvivel.android.cooperativa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class PreguntaActivity extends AppCompatActivity
{
    TextView pregunta;
    EditText contestacion;
    public static Activity activityObj;

    @Override
    protected void onResume()
    {
        // Clears the answer every time the screen resumes, for example after the user backs out of
        // the captcha step.
        contestacion.setText("");
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pregunta);
        //noinspection ConstantConditions
        pregunta          = (TextView) findViewById(R.id.loginPreguntaTextView);
        contestacion      = (EditText) findViewById(R.id.contestacion);
        activityObj       = this;
        // Requires the launching intent to carry extras. The question text comes from the
        // "userQuest" extra set by NewLoginActivity.
        pregunta.setText(getIntent().getExtras().getString("userQuest"));
    }

    public void keepGoing(View view)
    {
        // Same rule as the username field: only "" or exactly one space is refused.
        if (java.util.Objects.equals(contestacion.getText().toString(), "") || java.util.Objects.equals(contestacion.getText().toString(), " "))
        {
            Toast.makeText(this,"Favor de entrar una contestación",Toast.LENGTH_LONG).show();
        }
        else
        {
            Intent intent = new Intent(this, CaptchaActivity.class);
            intent.putExtra("username",getIntent().getExtras().getString("username"));
            intent.putExtra("captcha",getIntent().getExtras().getStringArrayList("captcha"));
            intent.putExtra("userQuest",getIntent().getExtras().getString("userQuest"));
            intent.putExtra("userQuestPos",getIntent().getExtras().getString("userQuestPos"));
            intent.putExtra("userAns",contestacion.getText().toString());
            startActivity(intent);
        }
    }
}
