/*
 * Drives the sign-in sequence of activities under Robolectric: user name, security question,
 * captcha image, password and then the main screen. The helpers chain enter, answer, captcha,
 * toPassword and logIn. Each step uses next to take the intent the previous activity started and
 * build the following activity from it. The tests cover a successful sign-in, failing or broken
 * replies at several steps, a wrong answer or password, an unknown or empty user, and a device
 * without network.
 */
package com.norvivel.android.cooperativa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.norvivel.android.cooperativa.Utility.RequestFailure;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class SignInTest extends AppTest {

    /** Presses the button of the screen that shows this label. */
    static void press(Activity activity, String label) {
        // findViewsWithText matches views whose text contains the label, ignoring case, so plain
        // labels may be found too and only the first Button among them is clicked.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found)
            if (view instanceof Button) {
                view.performClick();
                return;
            }
        // Fails the test rather than silently doing nothing when the screen has no such button.
        throw new AssertionError("no button " + label);
    }

    /** Waits for the activity this one starts, and starts it. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // peekNextStartedActivity leaves the intent in place, so the wait does not consume the
        // intent that the next line takes.
        waitFor(type.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the received intent hands its extras to the new activity, as the real
        // start would.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static NewLoginActivity enter(String user) {
        NewLoginActivity login = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        press(login, "Entrar");
        return login;
    }

    /** From the user name through the question, answered, to the start of the captcha screen. */
    static PreguntaActivity answer(String user, String answer) {
        PreguntaActivity pregunta = next(enter(user), PreguntaActivity.class);
        assertEquals("Nombre de su primera mascota", text(pregunta.getWindow().getDecorView(), R.id.loginPreguntaTextView));
        ((EditText) pregunta.findViewById(R.id.contestacion)).setText(answer);
        press(pregunta, "Continuar");
        return pregunta;
    }

    /** The captcha screen once its loading dialog is gone. */
    static CaptchaActivity captcha(PreguntaActivity pregunta) {
        CaptchaActivity captcha = next(pregunta, CaptchaActivity.class);
        // Picasso delivers in batches after 200 ms of the (paused) clock
        waitFor("the four captcha images", () -> {
            // Each poll moves the paused main looper clock 50 ms forward, so a few polls cross the
            // 200 ms batch delay and let the images arrive and the dialog close.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return !captcha.progressDialog.isShowing();
        });
        return captcha;
    }

    /** From the user name through question and captcha (the image at index) to the password screen. */
    static ValidarLoginActivity toPassword(String user, String answer, int image) {
        CaptchaActivity captcha = captcha(answer(user, answer));
        // image indexes the four captcha ids from 0 to 3, so 1 clicks captchaImage2, and any other
        // value throws before a click.
        captcha.findViewById(new int[]{R.id.captchaImage1, R.id.captchaImage2, R.id.captchaImage3,
                R.id.captchaImage4}[image]).performClick();
        return next(captcha, ValidarLoginActivity.class);
    }

    static ValidarLoginActivity logIn(ValidarLoginActivity validar, String password) {
        ((EditText) validar.findViewById(R.id.validarLoginPasswordEditText)).setText(password);
        press(validar, "Entrar");
        return validar;
    }

    @Test
    public void memberSignsInAndSeesHerAccounts() {
        ValidarLoginActivity validar = logIn(toPassword("maria", "señor bigotes", 1), "clave123");
        MainActivity main = next(validar, MainActivity.class);
        // The password activity must finish once the main screen starts.
        assertTrue(validar.isFinishing());
        assertEquals(SOCIO, MainActivity.numSocio);
        ListView cuentas = main.findViewById(R.id.cuentasListView);
        waitFor("accounts", () -> cuentas.getAdapter().getCount() > 0);
        // The row itself is the assertion message, so a failure shows what the first account row
        // held.
        assertTrue(rows(cuentas).get(0), rows(cuentas).get(0).contains("ACCIONES"));
    }

    @Test
    public void aMemberWithAnAccentedPasswordAndAnAmpersandInHisAnswerSignsIn() {
        // The accented password and the ampersand in the answer must both reach the server intact
        // for member 4523 to sign in.
        ValidarLoginActivity validar = logIn(toPassword("luis", "Tom & Jerry", 1), "piñata789");
        next(validar, MainActivity.class);
        assertEquals("4523", MainActivity.numSocio);
    }

    @Test
    public void aFailingOrBrokenLoginServerIsTold() throws Exception {
        ValidarLoginActivity validar = toPassword("maria", "señor bigotes", 1);
        // Every request gets a 500, so the login is attempted RequestFailure.ATTEMPTS times before
        // the member is told.
        AtomicInteger requests = answerAll(500, "");
        logIn(validar, "clave123");
        assertEquals(RequestFailure.MESSAGE, dialogMessage());
        assertEquals(RequestFailure.ATTEMPTS, requests.get());
        assertEquals(View.INVISIBLE, validar.progressBar.getVisibility());

        okDialog(DialogInterface.BUTTON_POSITIVE);
        otherServer.stop(0);
        // A 200 reply with an empty <DI> counts as broken and brings the same message, and the
        // progress bar is hidden again.
        answerAll(200, "<DI></DI>");
        logIn(validar, "clave123");
        assertEquals(RequestFailure.MESSAGE, dialogMessage());
        assertEquals(View.INVISIBLE, validar.progressBar.getVisibility());
    }

    @Test
    public void aCaptchaImageThatFailsToLoadIsTold() throws Exception {
        PreguntaActivity pregunta = answer("maria", "señor bigotes");
        // Arming the 500s after the question but before the captcha screen makes only the image
        // loads fail.
        answerAll(500, "");
        captcha(pregunta);
        assertEquals(RequestFailure.MESSAGE, dialogMessage());
    }

    @Test
    public void aBrokenReplyToTheUserNameIsTold() throws Exception {
        answerAll(200, "<DI></DI>");
        NewLoginActivity login = enter("maria");
        // The reply is handled once the progress dialog closes, and only then is the error dialog
        // there to read.
        waitFor("the reply", () -> !login.progressDialog.isShowing());
        assertEquals(RequestFailure.MESSAGE, dialogMessage());
    }

    @Test
    public void wrongAnswerOrPasswordShowsItsMessageAndRestarts() {
        // "michi" is the wrong answer, yet it is reported only after the password is sent, and OK
        // restarts at the login screen.
        ValidarLoginActivity validar = logIn(toPassword("maria", "michi", 1), "clave123");
        assertEquals("Respuesta Incorrecta", dialogMessage());
        okDialog(DialogInterface.BUTTON_POSITIVE);
        next(validar, NewLoginActivity.class);
        assertTrue(validar.isFinishing());

        validar = logIn(toPassword("maria", "señor bigotes", 1), "otra");
        assertEquals("Acceso denegado, consulte a la cooperativa.", dialogMessage());
        okDialog(DialogInterface.BUTTON_POSITIVE);
        next(validar, NewLoginActivity.class);
    }

    @Test
    public void emptyOrUnknownUserIsRefused() {
        // An empty user name is refused with a toast, before any request is made.
        NewLoginActivity login = enter("");
        assertEquals("Favor de entrar un nombre de usuario", ShadowToast.getTextOfLatestToast());
        login = enter("juan");
        // login is reassigned, so the lambda needs this effectively final copy.
        NewLoginActivity waiting = login;
        waitFor("the reply", () -> !waiting.progressDialog.isShowing());
        assertEquals("Socio no identificado.", dialogMessage());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void noNetworkIsTold() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        NewLoginActivity login = enter("maria");
        assertEquals("No tiene conexión al Internet", dialogMessage());
        assertFalse(login.progressDialog.isShowing());
        // The login screen stays put: no progress is shown and no activity is started.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
