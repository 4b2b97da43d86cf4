/*
 * Covers merchant payments: the fixed, variable and inactive payment lists, paying the first fixed
 * payment through its pay screen and receipt, and the payment history. openPay reaches the pay
 * screen through openFijos. pickAccount, pickToday and the amount field then fill it in. confirm
 * or payAgainst press pay, then the confirm button of the dialog that follows. Failure tests
 * replace the server's answers with answerAll and read its counter, which grows across screens.
 * That is why list reads show multiples of RequestFailure.ATTEMPTS while a payment shows a single
 * request.
 */
package com.norvivel.android.cooperativa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.norvivel.android.cooperativa.Fragments.ComercioFragment;
import com.norvivel.android.cooperativa.Fragments.ComercioHistoricoFragment;
import com.norvivel.android.cooperativa.Fragments.CuentasFragment;
import com.norvivel.android.cooperativa.Fragments.FinalizarPagosPayFragment;
import com.norvivel.android.cooperativa.Fragments.NewConsultaFijosFragment;
import com.norvivel.android.cooperativa.Fragments.NewConsultaInactFragment;
import com.norvivel.android.cooperativa.Fragments.NewConsultaVariableFragment;
import com.norvivel.android.cooperativa.Fragments.PagosPayFragment;
import com.norvivel.android.cooperativa.Utility.RequestFailure;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class MerchantPaymentsTest extends AppTest {

    @Test
    public void merchantListsShowFixedVariableAndInactivePayments() {
        MainActivity activity = startMain(SOCIO);
        openFijos(activity);
        // Each fixed row joins the payee, description, invoice, due date, amount, masked account,
        // account name, a tries count, a status text and the Pagar button.
        assertEquals(Arrays.asList(
                "CLARO | Servicio celular | 7875550101 | " + day(6) + " | $65.99 | ******4575 | AHORROS | 0 | Listo para procesarse | Pagar",
                "LUMA ENERGY | Factura de luz | LUMA-448812 | " + day(10) + " | $112.40 | ******4583 | CORRIENTE | -1 | Requiere Mantenimiento para procesar | Pagar"),
                rows(list(activity, R.id.newConsultaFijosListView)));

        // The variable and inactive lists are reached through buttons on the screen that is
        // showing, and each step waits for its fragment.
        click(activity, R.id.consultaFijosVariables);
        waitForScreen(activity, NewConsultaVariableFragment.class);
        assertEquals(Arrays.asList(
                "AAA ACUEDUCTOS | Factura de agua | AAA-220045 | " + day(12) + " | $38.25 | ******4583 | CORRIENTE | 0 | Listo para procesarse | Pagar",
                "LIBERTY | Cable e internet | LIB-9901 | $89.99 | ******4575 | AHORROS | 0 | Pago procesado | Pagar"),
                rows(list(activity, R.id.consultaVariablesListView)));

        click(activity, R.id.consultaVariablesInact);
        waitForScreen(activity, NewConsultaInactFragment.class);
        // Inactive rows end in *** and have no Pagar button.
        assertEquals(Arrays.asList(
                "TRIPLE-S | Plan médico | TS-77812 | $145.00 | ******4575 | AHORROS | 0 | ***",
                "GIMNASIO FIT | Membresía | GF-1203 | $29.99 | ******4583 | CORRIENTE | 0 | ***"),
                rows(list(activity, R.id.consultaInactivosListView)));
    }

    @Test
    public void emptyMerchantListsShowNoPayments() {
        // This member has no merchant payments, so each list shows its "No existen pagos" text
        // instead of rows.
        MainActivity activity = startMain(SOCIO_SIN_DATOS);
        openFijos(activity);
        waitForText(activity, R.id.consultaNoHayFijos);
        click(activity, R.id.consultaFijosVariables);
        waitForScreen(activity, NewConsultaVariableFragment.class);
        waitForText(activity, R.id.consultaNoHayVariables);
        click(activity, R.id.consultaVariablesInact);
        waitForScreen(activity, NewConsultaInactFragment.class);
        waitForText(activity, R.id.consultaNoHayInact);
    }

    @Test
    public void payingAMerchantShowsTheReceiptAndLowersTheBalance() {
        MainActivity activity = startMain(SOCIO);
        View pay = openPay(activity);
        // Before anything is filled in, the date and account buttons show their placeholders, and
        // the empty amount field adds no text.
        assertEquals("CLARO | 7875550101 | Servicio celular | $65.99 | FECHA | SELECCIONE UNA CUENTA | Pagar", texts(pay));
        // The picker offers each account with its balance.
        assertEquals(Arrays.asList("AHORROS | $5,030.75", "CORRIENTE | $1,875.40"), pickAccount(pay));
        pickToday(pay);
        ((EditText) pay.findViewById(R.id.comercioPagosPayCantidadPagar)).setText("50.00");
        // The pay screen shows the date as dd/MMM/yyyy and the account together with its balance.
        assertEquals("CLARO | 7875550101 | Servicio celular | $65.99 | 50.00 | " + day("dd/MMM/yyyy", 0)
                + " | AHORROS: $5,030.75 | Pagar", texts(pay));

        // The receipt shows the date as dd MMM yyyy and the amount formatted as currency.
        assertEquals("CLARO | 7875550101 | AHORROS | $50.00 | " + day(0) + " | Continuar", texts(confirm(activity, pay)));

        menu(activity, "Cuentas");
        waitForScreen(activity, CuentasFragment.class);
        // Worked: AHORROS drops by 50.00, from a balance of 5,230.75 to 5,180.75 and from 5,030.75
        // available to 4,980.75, while the 200.00 retained stays the same.
        assertTrue(rows(list(activity, R.id.cuentasListView)).contains(
                "AHORROS ******4575 | Balance | $5,180.75 | Disponible | $4,980.75 | Retenido | $200.00"));
    }

    @Test
    public void aPaymentWhoseRequestHasASlashInItsBase64IsPaid() {
        // luis's school fee: the "oñ" of its name gives a '/' in the request's Base64.
        MainActivity activity = startMain(HistoryTest.SOCIO_SIN_MOVIMIENTOS);
        View pay = openPay(activity);
        pickAccount(pay);
        pickToday(pay);
        ((EditText) pay.findViewById(R.id.comercioPagosPayCantidadPagar)).setText("40.00");
        assertEquals("COLEGIO SAN JOSÉ | CSJ-2026 | AHORROS | $40.00 | " + day(0) + " | Continuar", texts(confirm(activity, pay)));
    }

    @Test
    public void payAsksForTheMissingAccountDateOrAmount() {
        MainActivity activity = startMain(SOCIO);
        View pay = openPay(activity);
        ((EditText) pay.findViewById(R.id.comercioPagosPayCantidadPagar)).setText("10");
        pickToday(pay);
        // Toasts add up across attempts, so each call passes the running count. In this first case
        // the account is missing.
        assertAsksForAll(pay, 1);
        pickAccount(pay);
        ((EditText) pay.findViewById(R.id.comercioPagosPayCantidadPagar)).setText("");
        // The account and date are set, but the amount has been cleared.
        assertAsksForAll(pay, 2);

        // A fresh pay screen starts with empty fields.
        pay = openPay(activity);
        pickAccount(pay);
        ((EditText) pay.findViewById(R.id.comercioPagosPayCantidadPagar)).setText("10");
        // The account and amount are set, but no date.
        assertAsksForAll(pay, 3);
        pickToday(pay);
        ((EditText) pay.findViewById(R.id.comercioPagosPayCantidadPagar)).setText(".");
        // Every field is set, but the amount is just ".".
        assertAsksForAll(pay, 4);
    }

    @Test
    public void theListsAndTheHistoryAskAFailingServerThreeTimesThenTellTheMember() throws Exception {
        MainActivity activity = startMain(SOCIO);
        menu(activity, "Comercios");
        waitForScreen(activity, ComercioFragment.class);
        // The answers are swapped only once the merchant menu shows, so every counted request
        // belongs to a screen opened below.
        AtomicInteger requests = answerAll(500, "");
        click(activity, R.id.comercioHistoricoButton);
        // The history's read goes out RequestFailure.ATTEMPTS times before the member is told.
        assertTold(activity, ComercioHistoricoFragment.class, R.id.comercialHistoricoProgressBar, requests, RequestFailure.ATTEMPTS);
        // Going back returns to the merchant menu, where the query button opens the lists.
        activity.onBackPressed();
        waitForScreen(activity, ComercioFragment.class);
        click(activity, R.id.comercioConsultaButton);
        // Each list adds its own ATTEMPTS requests to the shared counter, giving two, three and
        // then four times ATTEMPTS.
        assertTold(activity, NewConsultaFijosFragment.class, R.id.newConsultaFijosProgressBar, requests, 2 * RequestFailure.ATTEMPTS);
        click(activity, R.id.consultaFijosVariables);
        assertTold(activity, NewConsultaVariableFragment.class, R.id.consultaVariablesProgressBar, requests, 3 * RequestFailure.ATTEMPTS);
        click(activity, R.id.consultaVariablesInact);
        assertTold(activity, NewConsultaInactFragment.class, R.id.consultaInactivosProgressBar, requests, 4 * RequestFailure.ATTEMPTS);
    }

    @Test
    public void thePayScreenAsksAFailingServerThreeTimesForTheAccountsThenTellsTheMember() throws Exception {
        MainActivity activity = startMain(SOCIO);
        openFijos(activity);
        ListView fijos = list(activity, R.id.newConsultaFijosListView);
        // The fixed list loads before the swap, so only the pay screen's account read is counted.
        AtomicInteger requests = answerAll(500, "");
        fijos.getAdapter().getView(0, null, fijos).findViewById(R.id.consultaPagar).performClick();
        waitForScreen(activity, PagosPayFragment.class);
        assertEquals(RequestFailure.MESSAGE, dialogMessage());
        assertEquals(RequestFailure.ATTEMPTS, requests.get());
    }

    @Test
    public void aPaymentThatFailsIsSentOnceAndTheMemberIsTold() throws Exception {
        // The payment request goes out once, and its progress dialog is hidden after the failure.
        AtomicInteger requests = payAgainst(500, "");
        assertEquals(RequestFailure.MESSAGE, dialogMessage());
        assertEquals(1, requests.get());
        assertFalse(progressDialog().isShowing());
    }

    @Test
    public void aPaymentReplyThatCantBeReadTellsTheMember() throws Exception {
        // A 200 reply whose envelope lacks every field is reported like a failed request.
        payAgainst(200, "<DI></DI>");
        assertEquals(RequestFailure.MESSAGE, dialogMessage());
        assertFalse(progressDialog().isShowing());
    }

    @Test
    public void historyListsThePaymentsMadeWithTheNewOne() {
        MainActivity activity = startMain(SOCIO);
        View pay = openPay(activity);
        pickAccount(pay);
        pickToday(pay);
        ((EditText) pay.findViewById(R.id.comercioPagosPayCantidadPagar)).setText("50.00");
        // Continue on the receipt leads back to the merchant menu.
        confirm(activity, pay).findViewById(R.id.finalizarPagosPayContinuarButton).performClick();

        waitForScreen(activity, ComercioFragment.class);
        click(activity, R.id.comercioHistoricoButton);
        waitForScreen(activity, ComercioHistoricoFragment.class);
        // The history lists the newest payment first, so today's payment comes ahead of the
        // earlier ones.
        assertEquals(Arrays.asList(
                day(0) + " | CLARO | 7875550101 | $50.00 | ******4575 | AHORROS",
                day(-15) + " | CLARO | 7875550101 | $65.99 | ******4575 | AHORROS",
                day(-20) + " | AAA ACUEDUCTOS | AAA-220045 | $38.25 | ******4583 | CORRIENTE"),
                rows(list(activity, R.id.comercialHistoricoListView)));
    }

    @Test
    public void datesThatCannotBeReadAreShownAsReceived() throws Exception {
        MainActivity activity = startMain(SOCIO);
        // PAYDATE is empty, and the same payment body feeds both a fixed row and a history row.
        String payment = "<PAYEE ID=\"CLR\">CLARO</PAYEE><PAYINVOICE>7875550101</PAYINVOICE><PAYDATE></PAYDATE>"
                + "<PAYAMOUNT>65.99</PAYAMOUNT><ANUM>10234575</ANUM><ADSC>AHORROS</ADSC>";
        answerAll(200, "<DI><RC>0</RC><RFIX><FIX>" + payment + "<PAYNAME>Servicio celular</PAYNAME><PAYTRIES>0</PAYTRIES>"
                + "<PAYPROC>1</PAYPROC><PAYSEQ>1001</PAYSEQ></FIX></RFIX><RHIST><DET>" + payment + "</DET></RHIST></DI>");
        openFijos(activity);
        // The fixed row leaves out its date field and is still listed.
        assertEquals(Arrays.asList("CLARO | Servicio celular | 7875550101 | $65.99 | ******4575 | AHORROS | 0 | Listo para procesarse | Pagar"),
                rows(list(activity, R.id.newConsultaFijosListView)));

        menu(activity, "Comercios");
        waitForScreen(activity, ComercioFragment.class);
        click(activity, R.id.comercioHistoricoButton);
        waitForScreen(activity, ComercioHistoricoFragment.class);
        // The history row likewise has no date.
        assertEquals(Arrays.asList("CLARO | 7875550101 | $65.99 | ******4575 | AHORROS"), rows(list(activity, R.id.comercialHistoricoListView)));
    }

    /** A day from today as the lists and the receipt show it. */
    private static String day(int fromToday) {
        // Formats a date offset from today as dd MMM yyyy; negative values count back.
        return day("dd MMM yyyy", fromToday);
    }

    private static void click(MainActivity activity, int id) {
        // The id is looked up on the view of whichever fragment is showing when this is called.
        screen(activity).getView().findViewById(id).performClick();
    }

    private static void waitForText(MainActivity activity, int id) {
        // Waits until that view on the current screen reads "No existen pagos".
        waitFor("No existen pagos", () -> "No existen pagos".equals(text(screen(activity).getView(), id)));
    }

    private static void openFijos(MainActivity activity) {
        menu(activity, "Comercios");
        waitForScreen(activity, ComercioFragment.class);
        // The query button opens the fixed list first.
        click(activity, R.id.comercioConsultaButton);
        waitForScreen(activity, NewConsultaFijosFragment.class);
    }

    /** The first fixed payment's pay button. */
    private static View openPay(MainActivity activity) {
        openFijos(activity);
        ListView fijos = list(activity, R.id.newConsultaFijosListView);
        // The row is built from the adapter and its pay button clicked; the tests expect this
        // first fixed row to be CLARO.
        fijos.getAdapter().getView(0, null, fijos).findViewById(R.id.consultaPagar).performClick();
        return waitForScreen(activity, PagosPayFragment.class).getView();
    }

    /** Opens the account picker, picks the first account and returns the offered ones. */
    private static List<String> pickAccount(View pay) {
        // pick chooses AHORROS by title, after which the latest dialog is the account picker, and
        // its list gives the offered rows.
        pick(pay, R.id.comercioPagosPaySelCuentaButton, "AHORROS");
        return rows(ShadowDialog.getLatestDialog().findViewById(R.id.seleccionarCuentaListView));
    }

    private static void pickToday(View pay) {
        // Today is chosen through the picker behind the date button.
        pickDate(pay, R.id.comercioPagosPayFechaButton, LocalDate.now());
    }

    /** Pays, confirms in the dialog and returns the receipt once it shows. */
    private static View confirm(MainActivity activity, View pay) {
        pay.findViewById(R.id.comercioPagosPayPagarButton).performClick();
        // The confirm button belongs to the dialog the pay click opens, so these two clicks must
        // follow each other.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPagosPayConfirmarButton).performClick();
        View receipt = waitForScreen(activity, FinalizarPagosPayFragment.class).getView();
        // The test waits for the receipt's layout to turn visible before any of its text is read.
        waitFor("receipt", () -> receipt.findViewById(R.id.linearLayoutPagosPay).getVisibility() == View.VISIBLE);
        return receipt;
    }

    /** Fills a payment with the good server, then confirms it against one answering this way. */
    private AtomicInteger payAgainst(int status, String body) throws IOException {
        MainActivity activity = startMain(SOCIO);
        View pay = openPay(activity);
        pickAccount(pay);
        pickToday(pay);
        ((EditText) pay.findViewById(R.id.comercioPagosPayCantidadPagar)).setText("50.00");
        // The swap comes after the pay screen has loaded its accounts from the good server, so
        // only the payment request meets this answer.
        AtomicInteger requests = answerAll(status, body);
        pay.findViewById(R.id.comercioPagosPayPagarButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPagosPayConfirmarButton).performClick();
        waitForScreen(activity, FinalizarPagosPayFragment.class);
        return requests;
    }

    private static ProgressDialog progressDialog() {
        // Returns the first ProgressDialog ever shown; get() throws if none was shown.
        return (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> dialog instanceof ProgressDialog).findFirst().get();
    }

    /** The screen tells the member once the server has had this many requests, with its spinner gone. */
    private static void assertTold(MainActivity activity, Class<? extends Fragment> type, int spinner,
                                   AtomicInteger requests, int expected) {
        View screen = waitForScreen(activity, type).getView();
        assertEquals(RequestFailure.MESSAGE, dialogMessage());
        assertEquals(expected, requests.get());
        assertEquals(View.INVISIBLE, screen.findViewById(spinner).getVisibility());
        okDialog(DialogInterface.BUTTON_POSITIVE);
    }

    private static void assertAsksForAll(View pay, int toasts) {
        // Presses pay and expects a refusal. The total toast count must reach the number given,
        // the latest toast asks for every field, and the latest dialog, a picker, must be closed,
        // so no confirmation dialog opened.
        pay.findViewById(R.id.comercioPagosPayPagarButton).performClick();
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals("Favor de llenar todos los campos", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
