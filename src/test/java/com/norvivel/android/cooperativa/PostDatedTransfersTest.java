/*
 * Exercises the post-dated transfer screens reached from the Transferencias menu: the list of a
 * member's scheduled transfers, the form that creates one, its summary dialog and confirmation
 * screen, and how server failures are reported. The helpers open and listed go through
 * TransferenciasFragment. listed also blocks until the list holds the expected number of rows,
 * then flattens them to text. Most tests replace the server's replies before opening a screen. The
 * submission test waits until the form has loaded before arming the failure, so only the confirmed
 * request meets it.
 */
package com.norvivel.android.cooperativa;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.norvivel.android.cooperativa.Fragments.FinalNewTransPosFragment;
import com.norvivel.android.cooperativa.Fragments.NuevaTransPosFragment;
import com.norvivel.android.cooperativa.Fragments.TransferenciaPostdatadaFragment;
import com.norvivel.android.cooperativa.Fragments.TransferenciasFragment;
import com.norvivel.android.cooperativa.Utility.BaseURLClass;
import com.norvivel.android.cooperativa.Utility.RequestFailure;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class PostDatedTransfersTest extends AppTest {

    /**
     * Opens the transfers menu and clicks one of its buttons, so every test reaches its screen by
     * the same path the member takes.
     */
    static void open(MainActivity activity, int button) {
        menu(activity, "Transferencias");
        waitForScreen(activity, TransferenciasFragment.class).getView().findViewById(button).performClick();
    }

    static List<String> listed(MainActivity activity, int count) {
        open(activity, R.id.transferenciaPostdatadas);
        ListView list = waitForScreen(activity, TransferenciaPostdatadaFragment.class).getView().findViewById(R.id.transferenciaPostdataListView);
        // The adapter is filled from the server reply after the fragment shows, so reading rows
        // before the count matches would see an empty or partial list.
        waitFor("the transfers", () -> list.getAdapter().getCount() == count);
        return rows(list);
    }

    @Test
    public void listShowsTheMembersTransfers() {
        LocalDate today = LocalDate.now();
        List<String> rows = listed(startMain(SOCIO), 2);
        // Account numbers are masked to their last four digits, as 10234575 becomes ******4575,
        // and amounts get two decimals, as 50 becomes $50.00.
        assertEquals("(seq: 1) | ******4575 | ******4591 | $50.00 | " + shown(today.plusDays(3)) + " | "
                + shown(today.plusDays(365)) + " | Mensual", rows.get(0));
        assertEquals("(seq: 2) | ******4583 | ******1234 | $125.50 | " + shown(today.plusDays(10)) + " | "
                + shown(today.plusDays(180)) + " | Quincenal", rows.get(1));
    }

    @Test
    public void datesThatCannotBeReadAreShownAsReceived() throws Exception {
        MainActivity activity = startMain(SOCIO);
        answerAll(200, "<DI><RC>0</RC><LST><POSTREC><SEQ FR=\"3\">1</SEQ><FROM>10234575</FROM><TO>10234591</TO>"
                + "<AMNT>50</AMNT><FECINI></FECINI><FECFIN>0</FECFIN></POSTREC></LST></DI>");
        // The empty start date leaves no column at all, so the row goes straight from $50.00 to
        // the end date, and the unreadable end date 0 is shown as it came.
        assertEquals("(seq: 1) | ******4575 | ******4591 | $50.00 | 0 | Mensual", listed(activity, 1).get(0));
    }

    @Test
    public void newTransferIsListed() {
        MainActivity activity = startMain(SOCIO);
        open(activity, R.id.nuevaTransferenciaPostdatada);
        View form = waitForScreen(activity, NuevaTransPosFragment.class).getView();
        // The start date is 20 days ahead and the end six months after it, so both are future
        // dates.
        LocalDate desde = LocalDate.now().plusDays(20);
        LocalDate hasta = desde.plusMonths(6);
        pick(form, R.id.nuevaTransPosOrigen, "CORRIENTE");
        pick(form, R.id.nuevaTransPosDestino, "NAVIDEÑO");
        // pickDate returns the text the form shows, which must match the same date formatted by
        // shown.
        assertEquals(shown(desde), pickDate(form, R.id.nuevaTransPosFechaComienzo, desde));
        assertEquals(shown(hasta), pickDate(form, R.id.nuevaTransPosFechaFin, hasta));
        ((Spinner) form.findViewById(R.id.nuevaTransPosFrecuencia)).setSelection(3);
        ((EditText) form.findViewById(R.id.nuevaTransPosCantidad)).setText("75.25");
        form.findViewById(R.id.nuevaTransPosAceptar).performClick();

        Dialog resumen = ShadowDialog.getLatestDialog();
        // The summary reads each account with its balance, then the amount, dates, frequency and
        // the two buttons, in layout order.
        assertEquals("CORRIENTE $1,875.40 | NAVIDEÑO $640.00 | $75.25 | " + shown(desde) + " | " + shown(hasta)
                + " | Trimestral | Cancelar | Confirmar", texts(resumen.findViewById(android.R.id.content)));
        resumen.findViewById(R.id.pagarPrestamoDialogConfirmarButton).performClick();

        View done = waitForScreen(activity, FinalNewTransPosFragment.class).getView();
        // The continue button appears only once the server has answered, so it marks the end of
        // the submission.
        waitFor("the confirmation", () -> done.findViewById(R.id.finalizarNewTransPosContinuar).getVisibility() == View.VISIBLE);
        assertEquals("CORRIENTE | NAVIDEÑO | $75.25 | " + shown(desde) + " | " + shown(hasta) + " | Trimestral",
                texts(done.findViewById(R.id.linearLayoutFinalNewTransPos)));
        done.findViewById(R.id.finalizarNewTransPosContinuar).performClick();

        waitForScreen(activity, TransferenciasFragment.class);
        // The new transfer comes back third with sequence 3, from ******4583 (CORRIENTE) to
        // ******4591 (NAVIDEÑO).
        assertEquals("(seq: 3) | ******4583 | ******4591 | $75.25 | " + shown(desde) + " | " + shown(hasta) + " | Trimestral",
                listed(activity, 3).get(2));
    }

    @Test
    public void newTransferErrors() {
        MainActivity activity = startMain(SOCIO);
        open(activity, R.id.nuevaTransferenciaPostdatada);
        View form = waitForScreen(activity, NuevaTransPosFragment.class).getView();
        // With nothing filled in, the form stops at its first check and only shows a toast.
        form.findViewById(R.id.nuevaTransPosAceptar).performClick();
        assertEquals("Favor de llenar todos los campos", ShadowToast.getTextOfLatestToast());

        LocalDate day = LocalDate.now().plusDays(5);
        pick(form, R.id.nuevaTransPosOrigen, "AHORROS");
        // Same origin and destination, with all other fields valid, so this is the check that
        // fails.
        pick(form, R.id.nuevaTransPosDestino, "AHORROS");
        pickDate(form, R.id.nuevaTransPosFechaComienzo, day);
        pickDate(form, R.id.nuevaTransPosFechaFin, day.plusDays(30));
        ((EditText) form.findViewById(R.id.nuevaTransPosCantidad)).setText("10");
        form.findViewById(R.id.nuevaTransPosAceptar).performClick();
        assertEquals("Cuenta crédito y débito son iguales", dialogMessage());

        // The destination is changed before the dates are made equal, so the account check passes
        // and the date check is reached.
        pick(form, R.id.nuevaTransPosDestino, "CORRIENTE");
        pickDate(form, R.id.nuevaTransPosFechaFin, day);
        form.findViewById(R.id.nuevaTransPosAceptar).performClick();
        assertEquals("Las fechas no pueden ser iguales", dialogMessage());
    }

    @Test
    public void aFailingOrBrokenServerIsToldToTheMember() throws Exception {
        MainActivity activity = startMain(SOCIO);
        AccountsTest.accountList(activity);
        for (String body : new String[] {null, "<DI></DI>"}) {
            // A null body yields RequestFailure.ATTEMPTS requests while the broken <DI></DI> reply
            // yields one, so only a failed request is retried.
            int count = body == null ? RequestFailure.ATTEMPTS : 1;
            AtomicInteger requests = answerInTurn(body);
            open(activity, R.id.transferenciaPostdatadas);
            waitForScreen(activity, TransferenciaPostdatadaFragment.class);
            // told resets the request counter, so the form's own requests below are counted from
            // zero.
            StoppedPaymentsTest.told(activity, R.id.transferenciaPosdatadasProgressBar, requests, count);

            open(activity, R.id.nuevaTransferenciaPostdatada);
            waitForScreen(activity, NuevaTransPosFragment.class);
            toldOfFailure();
            // getAndSet(0) both checks the form's request count and clears it for the next body.
            assertEquals(count, requests.getAndSet(0));
            okDialog(DialogInterface.BUTTON_POSITIVE);
        }
    }

    @Test
    public void aFailedOrBrokenNewTransferIsToldAndNotSentAgain() throws Exception {
        MainActivity activity = startMain(SOCIO);
        LocalDate desde = LocalDate.now().plusDays(20);
        for (String body : new String[] {null, "<DI></DI>"}) {
            // The app is pointed back at the test server on each round, so the form loads its
            // accounts normally before the failure is armed.
            BaseURLClass.baseURL = "http://127.0.0.1:" + server.port();
            open(activity, R.id.nuevaTransferenciaPostdatada);
            View form = waitForScreen(activity, NuevaTransPosFragment.class).getView();
            pick(form, R.id.nuevaTransPosOrigen, "CORRIENTE");
            pick(form, R.id.nuevaTransPosDestino, "NAVIDEÑO");
            pickDate(form, R.id.nuevaTransPosFechaComienzo, desde);
            pickDate(form, R.id.nuevaTransPosFechaFin, desde.plusMonths(6));
            ((EditText) form.findViewById(R.id.nuevaTransPosCantidad)).setText("75.25");
            form.findViewById(R.id.nuevaTransPosAceptar).performClick();
            // The failing reply is armed only after Aceptar, so only the confirmed submission
            // meets it.
            AtomicInteger requests = answerInTurn(body);
            ShadowDialog.getLatestDialog().findViewById(R.id.pagarPrestamoDialogConfirmarButton).performClick();
            waitForScreen(activity, FinalNewTransPosFragment.class);
            toldOfFailure();
            // Exactly one request, even for a null body, so a failed transfer is never sent twice.
            assertEquals(1, requests.get());
            okDialog(DialogInterface.BUTTON_POSITIVE);
        }
    }
}
