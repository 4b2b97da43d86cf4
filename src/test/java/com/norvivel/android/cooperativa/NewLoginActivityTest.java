/*
 * Checks under Robolectric that the login activity, once created, shows its user name field and
 * that the field starts out empty.
 */
package com.norvivel.android.cooperativa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewLoginActivityTest {

    @Test
    public void launcherShowsTheLoginScreen() {
        NewLoginActivity activity = Robolectric.setupActivity(NewLoginActivity.class);
        EditText username = activity.findViewById(R.id.username);
        assertNotNull(username);
        assertEquals("", username.getText().toString());
    }
}
