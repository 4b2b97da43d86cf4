/*
 * Checks the ways the main screen is left or changed: every menu item, the Salir sign-out, the
 * inactivity countdown, the back key, and a recreated activity whose old countdown must not act.
 * Menu items that stay inside the app swap fragments in the main frame, and Localidades starts an
 * activity. Sign-out and expiry start the login activity and finish the main one. The countdown
 * tests shorten MainActivity.timeout on the instance before it is set up or recreated.
 */
package com.norvivel.android.cooperativa;

import static com.norvivel.android.cooperativa.SignInTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.norvivel.android.cooperativa.Fragments.CertificadosFragment;
import com.norvivel.android.cooperativa.Fragments.ComercioFragment;
import com.norvivel.android.cooperativa.Fragments.ContactanosFragment;
import com.norvivel.android.cooperativa.Fragments.CuentasFragment;
import com.norvivel.android.cooperativa.Fragments.FinalPagoTarjetaFragment;
import com.norvivel.android.cooperativa.Fragments.PrestamosFragment;
import com.norvivel.android.cooperativa.Fragments.SuspensionPagoIndividualFragment;
import com.norvivel.android.cooperativa.Fragments.TarjetasAtmFragment;
import com.norvivel.android.cooperativa.Fragments.TarjetasDeCreditoFragment;
import com.norvivel.android.cooperativa.Fragments.TransferenciaCuentasFragment;
import com.norvivel.android.cooperativa.Fragments.TransferenciasFragment;
import com.norvivel.android.cooperativa.Fragments.NewConsultaFijosFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SignOutTest extends AppTest {

    @Test
    public void eachMenuItemOpensItsScreenAndSalirSignsOut() {
        MainActivity main = startMain(SOCIO);
        // Each pair is a menu label and the fragment class it must show.
        Object[][] items = {{"Transferencias", TransferenciasFragment.class}, {"Préstamos", PrestamosFragment.class},
                {"Tarjetas Crédito", TarjetasDeCreditoFragment.class}, {"Tarjetas ATM", TarjetasAtmFragment.class},
                {"Certificados", CertificadosFragment.class}, {"Comercios", ComercioFragment.class},
                {"Suspensión de Pagos", SuspensionPagoIndividualFragment.class},
                {"Contactos", ContactanosFragment.class}, {"Cuentas", CuentasFragment.class}};
        for (Object[] item : items) {
            menu(main, (String) item[0]);
            // The label is the assertion message, so a failure names the item.
            assertEquals((String) item[0], item[1], screen(main).getClass());
        }
        // Localidades opens another activity instead of a fragment, so it is checked through the
        // started intent.
        menu(main, "Localidades");
        assertEquals(LocalidadesActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        menu(main, "Salir");
        next(main, NewLoginActivity.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void inactivityExpiresTheSession() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("numSocio", SOCIO));
        // timeout is set before setup, so the countdown started during setup uses 200 ms instead
        // of its default.
        controller.get().timeout = 200;
        MainActivity main = controller.setup().get();
        // The countdown's thread starts the login screen, then finishes this one.
        waitFor("the sign-out", () -> shadowOf(main).peekNextStartedActivity() != null && main.isFinishing());
        next(main, NewLoginActivity.class);
        assertEquals("Su sesión ha expirado", dialogMessage());
    }

    @Test
    public void backFollowsOnBackPressed() {
        MainActivity main = startMain(SOCIO);
        menu(main, "Transferencias");
        waitForScreen(main, TransferenciasFragment.class).getView().findViewById(R.id.transferenciaEnCuentas).performClick();
        waitForScreen(main, TransferenciaCuentasFragment.class);
        // Back from a screen opened inside Transferencias returns to Transferencias rather than
        // leaving the activity.
        main.onBackPressed();
        waitForScreen(main, TransferenciasFragment.class);

        menu(main, "Comercios");
        waitForScreen(main, ComercioFragment.class).getView().findViewById(R.id.comercioConsultaButton).performClick();
        waitForScreen(main, NewConsultaFijosFragment.class);
        main.onBackPressed();
        waitForScreen(main, ComercioFragment.class);

        menu(main, "Certificados");
        waitForScreen(main, CertificadosFragment.class);
        // Certificados was opened from the menu, and back returns to the screen shown before it.
        main.onBackPressed();
        waitForScreen(main, ComercioFragment.class);

        // A confirmation (not on the back stack) stays, rather than get the form's list laid over it.
        main.PagarTarjeta("5425233430109903", "10234583", "10.00");
        View paid = waitForScreen(main, FinalPagoTarjetaFragment.class).getView();
        // The reference is filled in only when the payment reply arrives, so back is pressed on
        // the finished confirmation.
        waitFor("the payment", () -> !text(paid, R.id.referenciaFinalPagoTarjeta).isEmpty());
        main.onBackPressed();
        assertEquals(FinalPagoTarjetaFragment.class, screen(main).getClass());
        // One child in the frame shows that no other fragment's view was added over the
        // confirmation.
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.mainFrameLayout)).getChildCount());
        assertFalse(main.isFinishing());
    }

    @Test
    public void aRecreatedScreenIsNotSignedOutByItsOldCountdown() throws Exception {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("numSocio", SOCIO)).setup();
        // The old screen's countdown, restarted as it pauses and stops, is 200 ms; the new one's is 5 minutes.
        controller.get().timeout = 200;
        controller.recreate();
        // 600 ms is three times the old countdown, so it would have fired by now if it could still
        // sign out.
        Thread.sleep(600);
        // Runs anything the old countdown posted to the main thread before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(controller.get()).peekNextStartedActivity());
    }
}
