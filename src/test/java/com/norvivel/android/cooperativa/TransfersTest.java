/*
 * Drives the in-account transfer screens of MainActivity on top of the AppTest harness. transfer()
 * opens the form from the Transferencias menu, picks the origin and destination, types the amount
 * and presses accept. receipt() waits for the final screen until its reference is filled. The
 * tests cover a successful transfer and the balances Cuentas shows afterwards, the checks made
 * before sending (an empty field, the same account twice) and a refusal from the server. They also
 * cover replies that fail or are malformed, which must be reported and sent only once.
 */
package com.norvivel.android.cooperativa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.norvivel.android.cooperativa.Fragments.FinalizarTransferenciaCuentasFragment;
import com.norvivel.android.cooperativa.Fragments.TransferenciaCuentasFragment;
import com.norvivel.android.cooperativa.Fragments.TransferenciasFragment;
import com.norvivel.android.cooperativa.Utility.BaseURLClass;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class TransfersTest extends AppTest {

    /** Transferencias → first button → the form, filled in and accepted. */
    static View transfer(MainActivity activity, String origen, String destino, String cantidad) {
        PostDatedTransfersTest.open(activity, R.id.transferenciaEnCuentas);
        View form = waitForScreen(activity, TransferenciaCuentasFragment.class).getView();
        // Either account may be null to leave its picker untouched, which lets a test reach the
        // empty-field check; the returned form view stays on screen, so a caller can pick again
        // and press accept once more.
        if (origen != null)
            pick(form, R.id.transferenciaCuentasOrigen, origen);
        if (destino != null)
            pick(form, R.id.transferenciaCuentasDestino, destino);
        ((EditText) form.findViewById(R.id.transferenciaCuentasCantidad)).setText(cantidad);
        form.findViewById(R.id.transferenciaCuentasAceptar).performClick();
        return form;
    }

    static View receipt(MainActivity activity) {
        View done = waitForScreen(activity, FinalizarTransferenciaCuentasFragment.class).getView();
        // The receipt screen can appear before its reference text is set, so this polls until it
        // is non-empty, and callers then read the fields of a finished receipt.
        waitFor("the reference", () -> !text(done, R.id.referenciaFinalizarTransferenciaCuenta).isEmpty());
        return done;
    }

    @Test
    public void transferMovesBothBalances() {
        MainActivity activity = startMain(SOCIO);
        transfer(activity, "AHORROS", "CORRIENTE", "100");
        View done = receipt(activity);
        assertEquals("AHORROS", text(done, R.id.finalizarTransferenciaCuentaOrigen));
        assertEquals("CORRIENTE", text(done, R.id.finalizarTransferenciaCuentaDestino));
        assertEquals("$100.00", text(done, R.id.finalizarTransferenciaCuentaCantidad));
        assertTrue(text(done, R.id.referenciaFinalizarTransferenciaCuenta).startsWith("TX"));

        menu(activity, "Cuentas");
        List<String> rows = rows(AccountsTest.accountList(activity));
        // Retenido is Balance minus Disponible for each row: 5,130.75 − 4,930.75 = 200.00 for
        // AHORROS, and 1,975.40 − 1,975.40 = 0.00 for CORRIENTE.
        assertEquals("AHORROS ******4575 | Balance | $5,130.75 | Disponible | $4,930.75 | Retenido | $200.00", rows.get(1));
        assertEquals("CORRIENTE ******4583 | Balance | $1,975.40 | Disponible | $1,975.40 | Retenido | $0.00", rows.get(2));

        // The destination here is a description from another member's list rather than one of this
        // member's accounts, and the receipt shows that description as the destination.
        transfer(activity, "CORRIENTE", "JUAN PEREZ - AHORROS", "25.5");
        done = receipt(activity);
        assertEquals("CORRIENTE", text(done, R.id.finalizarTransferenciaCuentaOrigen));
        assertEquals("JUAN PEREZ - AHORROS", text(done, R.id.finalizarTransferenciaCuentaDestino));
    }

    @Test
    public void transferErrors() {
        MainActivity activity = startMain(SOCIO);
        // No destination is picked, so the app answers with a toast before any request.
        View form = transfer(activity, "AHORROS", null, "10");
        assertEquals("Favor de llenar todos los campos", ShadowToast.getTextOfLatestToast());

        // With the origin picked again as the destination, the same-account dialog opens, and its
        // negative button leads back to the Transferencias menu.
        pick(form, R.id.transferenciaCuentasDestino, "AHORROS");
        form.findViewById(R.id.transferenciaCuentasAceptar).performClick();
        assertEquals("Cuenta crédito y débito son iguales", dialogMessage());
        okDialog(DialogInterface.BUTTON_NEGATIVE);
        waitForScreen(activity, TransferenciasFragment.class);

        // This amount is refused by the server, and its dialog appears only after the reply, hence
        // the wait before the exact text is compared.
        transfer(activity, "AHORROS", "CORRIENTE", "6000");
        waitFor("the server's message", () -> dialogMessage().startsWith("Cantidad a transferir"));
        assertEquals("Cantidad a transferir es mayor al balance disponible.", dialogMessage());
        okDialog(DialogInterface.BUTTON_POSITIVE);
        waitForScreen(activity, TransferenciasFragment.class);
    }

    @Test
    public void aFailedOrBrokenTransferIsToldAndNotSentAgain() throws Exception {
        MainActivity activity = startMain(SOCIO);
        // Each round hands one body to answerInTurn, first null and then an empty DI element, and
        // its counter must show exactly one request for the failed send.
        for (String body : new String[] {null, "<DI></DI>"}) {
            View form = transfer(activity, "AHORROS", null, "100");
            pick(form, R.id.transferenciaCuentasDestino, "CORRIENTE");
            AtomicInteger requests = answerInTurn(body);
            form.findViewById(R.id.transferenciaCuentasAceptar).performClick();
            waitForScreen(activity, FinalizarTransferenciaCuentasFragment.class);
            toldOfFailure();
            assertEquals(1, requests.get());
            okDialog(DialogInterface.BUTTON_POSITIVE);
            // Points the app back at the shared server's port so that the next round starts from
            // the same endpoint as the first.
            BaseURLClass.baseURL = "http://127.0.0.1:" + server.port();
        }
    }

    @Test
    public void anErrorReplyWithoutTheTransactionShowsItsMessage() throws Exception {
        MainActivity activity = startMain(SOCIO);
        View form = transfer(activity, "AHORROS", null, "6000");
        pick(form, R.id.transferenciaCuentasDestino, "CORRIENTE");
        // This reply carries RC 40 and a WARN but no TXTOT element, and the receipt screen must
        // still show the WARN text in a dialog.
        answerAll(200, "<DI><RC>40</RC><WARN>Cantidad a transferir es mayor al balance disponible.</WARN></DI>");
        form.findViewById(R.id.transferenciaCuentasAceptar).performClick();
        waitForScreen(activity, FinalizarTransferenciaCuentasFragment.class);
        waitFor("the server's message", () -> dialogMessage().startsWith("Cantidad a transferir"));
        assertEquals("Cantidad a transferir es mayor al balance disponible.", dialogMessage());
    }
}
