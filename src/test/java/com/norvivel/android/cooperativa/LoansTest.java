/*
 * Exercises the loan screens of MainActivity: the loans list, a loan's movement history, its
 * payment quote, paying it and the receipt. The helpers nest: quote opens the list through loans,
 * and pay expects a quote screen whose pay button opens the confirmation dialog. Failure tests
 * swap the server's answers with answerAll and compare the returned counter with
 * RequestFailure.ATTEMPTS. The counts show that list and business-date reads are repeated, while
 * payments and the history request go out once. The payment test checks that the loan balance
 * falls by the principal part while the account falls by the whole amount.
 */
package com.norvivel.android.cooperativa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.norvivel.android.cooperativa.Fragments.FinalPagoTarjetaFragment;
import com.norvivel.android.cooperativa.Fragments.FinalizarPagoPrestamoFragment;
import com.norvivel.android.cooperativa.Fragments.PagarPrestamoFragment;
import com.norvivel.android.cooperativa.Fragments.PrestamoHistorialFragment;
import com.norvivel.android.cooperativa.Fragments.PrestamosFragment;
import com.norvivel.android.cooperativa.Utility.RequestFailure;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class LoansTest extends AppTest {

    /** Opens "Préstamos" and waits for its rows. */
    private static ListView loans(MainActivity activity) {
        menu(activity, "Préstamos");
        waitForScreen(activity, PrestamosFragment.class);
        return list(activity, R.id.prestamosListView);
    }

    private static void click(ListView list, int row, int button) {
        // Builds the row's view from the adapter and clicks one of its buttons by id.
        list.getAdapter().getView(row, null, list).findViewById(button).performClick();
    }

    /** Opens the first loan's pay screen and waits for the quote. */
    private static View quote(MainActivity activity) {
        click(loans(activity), 0, R.id.prestamoListPagarButton);
        View view = waitForScreen(activity, PagarPrestamoFragment.class).getView();
        // The test takes the pay button turning visible as the sign that the quote has loaded, and
        // waits for it before reading fields.
        waitFor("the quote", () -> view.findViewById(R.id.pagarPrestamoPagarButton).getVisibility() == View.VISIBLE);
        return view;
    }

    /** Picks the quote's account with this title, pays and confirms. */
    private static void pay(View quote, String account) {
        // The account must be picked before the pay click, or the screen refuses with a toast and
        // the confirm step finds no new dialog.
        pick(quote, R.id.pagarPrestamoSeleccionarCuentaButton, account);
        quote.findViewById(R.id.pagarPrestamoPagarButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.pagarPrestamoDialogConfirmarButton).performClick();
    }

    /**
     * Opens the first loan's history, which asks the good server for the business date; the history
     * request then goes to a server answering with this status and body. Returns its request count.
     */
    private AtomicInteger historyAnsweredWith(MainActivity activity, int status, String body) throws IOException {
        click(loans(activity), 0, R.id.prestamoListHistorialButton);
        // The order matters: swapping the answer before the click would also send the
        // business-date request to the new server, as the three-times test below does.
        screen(activity);
        return answerAll(status, body);
    }

    @Test
    public void loansListsOnlyLoansWithPayHiddenWhenPaidOff() {
        // A loan with a 0.00 balance loses its Pagar button but keeps Historial.
        List<String> rows = rows(loans(startMain(SOCIO)));
        assertEquals(Arrays.asList(
                "PRESTAMO PERSONAL | PRESTAMO PERSONAL | ******5121 | $8,450.00 | Pagar | Historial",
                "PRESTAMO AUTO | PRESTAMO AUTO | ******5139 | $14,320.60 | Pagar | Historial",
                "PRESTAMO SALDADO | PRESTAMO SALDADO | ******5147 | $0.00 | Historial"), rows);
    }

    @Test
    public void loanHistoryShowsPrincipalInterestAndBalance() {
        MainActivity activity = startMain(SOCIO);
        click(loans(activity), 0, R.id.prestamoListHistorialButton);
        ListView list = waitForScreen(activity, PrestamoHistorialFragment.class).getView()
                .findViewById(R.id.prestamoHistorialListView);
        waitFor("the movements", () -> list.getAdapter().getCount() == 2);
        List<String> rows = rows(list);
        // Worked: the monthly payment splits into 210.15 principal and 64.85 interest, leaving
        // 8,550.00. The later additional payment of 100.00 is all principal, so 8,550.00 less
        // 100.00 gives 8,450.00, and it comes first as the newest.
        assertTrue(rows.get(0), rows.get(0).contains("Pago adicional") && rows.get(0).endsWith("$100.00 | $0.00 | $8,450.00"));
        assertTrue(rows.get(1), rows.get(1).contains("Pago mensual") && rows.get(1).endsWith("$210.15 | $64.85 | $8,550.00 | Caja"));
    }

    @Test
    public void valuesThatCannotBeReadDoNotStopTheLoanOrItsHistory() throws Exception {
        MainActivity activity = startMain(SOCIO);
        // One envelope serves both requests: the loan has an empty LBAL, and its movement has an
        // empty TDT and an EDT of "0".
        answerAll(200, "<DI><RC>0</RC><IID>00513722</IID><LTOT>1</LTOT><LDATA><LOANTYPE>P</LOANTYPE><ADSC>PRESTAMO PERSONAL</ADSC>"
                + "<ANUM T=\"L\">30045121</ANUM><LBAL></LBAL></LDATA><DBDT>20250131</DBDT><HTOT>1<HDATA><TDT></TDT>"
                + "<TDSC>Pago mensual</TDSC><EDT>0</EDT><LPRIN>210.15</LPRIN><LINT>64.85</LINT><ABAL>8550</ABAL><MEMO>Caja</MEMO></HDATA></HTOT></DI>");
        ListView loans = loans(activity);
        // With the balance unreadable, the loan row shows only its two buttons, yet it is still
        // listed and its history still opens.
        assertEquals(Arrays.asList("Pagar | Historial"), rows(loans));
        click(loans, 0, R.id.prestamoListHistorialButton);
        ListView list = waitForScreen(activity, PrestamoHistorialFragment.class).getView().findViewById(R.id.prestamoHistorialListView);
        waitFor("the movements", () -> list.getAdapter().getCount() == 1);
        // The empty date shows as blank and the "0" as received, while the amounts are still
        // formatted.
        assertEquals(Arrays.asList("  | Pago mensual |  0 | $210.15 | $64.85 | $8,550.00 | Caja"), rows(list));
    }

    @Test
    public void payLoanShowsQuoteAsksForAccountThenReferenceAndLowersBalances() {
        MainActivity activity = startMain(SOCIO);
        View quote = quote(activity);
        assertEquals("PRESTAMO PERSONAL", text(quote, R.id.pagarPrestamoTitle));
        assertEquals("******5121", text(quote, R.id.pagarPrestamoCuenta));
        assertEquals("$8,450.00", text(quote, R.id.pagarPrestamoBalance));
        assertEquals("$321.25", text(quote, R.id.pagarPrestamoTotal));
        // Paying before any account is picked is refused with a toast, and the screen stays on the
        // quote.
        quote.findViewById(R.id.pagarPrestamoPagarButton).performClick();
        assertEquals("Favor de llenar todos los campos", ShadowToast.getTextOfLatestToast());
        assertTrue(screen(activity) instanceof PagarPrestamoFragment);

        pay(quote, "AHORROS");
        // Once picked, the button shows the account with its balance.
        assertEquals("AHORROS: $5,030.75", text(quote, R.id.pagarPrestamoSeleccionarCuentaButton));
        View done = waitForScreen(activity, FinalizarPagoPrestamoFragment.class).getView();
        waitFor("the reference", () -> !text(done, R.id.finalizarPagoPrestamoReferenciaText).isEmpty());
        assertEquals("PR001001", text(done, R.id.finalizarPagoPrestamoReferenciaText));
        assertEquals("AHORROS ******4575", text(done, R.id.finalizarPagoPretamoCuentaText));
        assertEquals("$321.25", text(done, R.id.finalizarPagoPrestamoCantidadText));

        // 321.25 less 25.00 shares, 21.25 insurance and 62.35 interest leaves 212.65 of principal.
        assertTrue(rows(loans(activity)).get(0).contains("$8,237.35"));
        menu(activity, "Cuentas");
        ListView accounts = AccountsTest.accountList(activity);
        // AHORROS falls by the whole 321.25: its balance goes from 5,230.75 to 4,909.50, and its
        // available amount from 5,030.75 to 4,709.50.
        assertTrue(rows(accounts).get(1), rows(accounts).get(1).contains("$4,909.50 | Disponible | $4,709.50"));
    }

    @Test
    public void payLoanFromAccountWithoutFundsShowsErrorAndReturnsToLoans() {
        MainActivity activity = startMain(SOCIO);
        // The member first empties CORRIENTE paying a card.
        activity.PagarTarjeta("5425233430109903", "10234583", "1875.40");
        View card = waitForScreen(activity, FinalPagoTarjetaFragment.class).getView();
        // Waiting for the card's reference makes sure the card payment has finished before the
        // loan payment draws on CORRIENTE.
        waitFor("the card payment", () -> !text(card, R.id.referenciaFinalPagoTarjeta).isEmpty());

        pay(quote(activity), "CORRIENTE");
        waitFor("the error", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The loan screen words this refusal differently from the card screen: the amount is over
        // the account's available balance.
        assertEquals("Cantidad a pagar es mayor que el balance disponible de la cuenta.", dialogMessage());
        okDialog(DialogInterface.BUTTON_POSITIVE);
        // Dismissing the error returns to the loans list.
        waitForScreen(activity, PrestamosFragment.class);
    }

    @Test
    public void aFailingServerIsAskedThreeTimesForTheLoansAndTheirHistoryThenTheMemberIsTold() throws Exception {
        MainActivity activity = startMain(SOCIO);
        // The list loads before the server starts failing, so the first count covers the history
        // alone.
        ListView loans = loans(activity);
        AtomicInteger requests = answerAll(500, "");
        // Opening the history asks for the business date first, and that request is repeated
        // RequestFailure.ATTEMPTS times.
        click(loans, 0, R.id.prestamoListHistorialButton);
        View history = waitForScreen(activity, PrestamoHistorialFragment.class).getView();
        assertEquals(RequestFailure.MESSAGE, dialogMessage());
        assertEquals(RequestFailure.ATTEMPTS, requests.get());
        assertEquals(View.INVISIBLE, history.findViewById(R.id.prestamoHistorialProgressBar).getVisibility());
        okDialog(DialogInterface.BUTTON_POSITIVE);

        // Reopening the list repeats its own request just as many times, which doubles the shared
        // counter.
        menu(activity, "Préstamos");
        View list = waitForScreen(activity, PrestamosFragment.class).getView();
        assertEquals(RequestFailure.MESSAGE, dialogMessage());
        assertEquals(2 * RequestFailure.ATTEMPTS, requests.get());
        assertEquals(View.INVISIBLE, list.findViewById(R.id.prestamosProgressBar).getVisibility());
    }

    @Test
    public void aFailingHistoryRequestIsToldToTheMember() throws Exception {
        MainActivity activity = startMain(SOCIO);
        AtomicInteger requests = historyAnsweredWith(activity, 500, "");
        assertEquals(RequestFailure.MESSAGE, dialogMessage());
        // The history request itself goes out once.
        assertEquals(1, requests.get());
        assertEquals(View.INVISIBLE, screen(activity).getView().findViewById(R.id.prestamoHistorialProgressBar).getVisibility());
    }

    @Test
    public void aHistoryErrorWithoutMovementsShowsTheServersMessage() throws Exception {
        MainActivity activity = startMain(SOCIO);
        // The envelope has an RC but no movements, and the dialog shows the server's message for
        // it instead of RequestFailure.MESSAGE.
        historyAnsweredWith(activity, 200, "<DI><RC>23</RC></DI>");
        assertEquals("Cuenta inválida.", dialogMessage());
        assertEquals(View.INVISIBLE, screen(activity).getView().findViewById(R.id.prestamoHistorialProgressBar).getVisibility());
    }

    @Test
    public void aLoanQuoteFromAFailingOrBrokenServerTellsTheMember() throws Exception {
        MainActivity activity = startMain(SOCIO);
        AtomicInteger requests = answerAll(500, "");
        // The arguments are the member, the IID and the loan number, which opens the quote without
        // going through the list.
        activity.prestamoListPagarPressed(SOCIO, "00513722", "30045121");
        waitForScreen(activity, PagarPrestamoFragment.class);
        toldOfFailure();
        assertEquals(RequestFailure.ATTEMPTS, requests.get());
        okDialog(DialogInterface.BUTTON_POSITIVE);

        // Second case: a server answering 200 with an empty envelope must also be reported as a
        // failure.
        otherServer.stop(0);
        answerAll(200, "<DI></DI>");
        activity.prestamoListPagarPressed(SOCIO, "00513722", "30045121");
        screen(activity);
        toldOfFailure();
    }

    @Test
    public void aQuoteWithoutLastPaymentDateShowsAndSendsItsTotalInCents() throws Exception {
        MainActivity activity = startMain(SOCIO);
        // The flags decide which parts enter the total. PAY 100.10, RECARGO 0.10 and ACCION 25.20
        // are flagged Y and sum to 125.40. INT is flagged N and is 0.00. The insurance flag is X
        // and has no amount, and LASTPAYDT is empty.
        answerAll(200, "<DI><RC>0</RC><ADSC>PRESTAMO PERSONAL</ADSC><ANUM>30045121</ANUM><BAL>8450.00</BAL>"
                + "<INT>0.00</INT><swINT>N</swINT><RECARGO>0.10</RECARGO><swRECARGO>Y</swRECARGO><ACCION>25.20</ACCION>"
                + "<swACCION>Y</swACCION><PAY>100.10</PAY><FREC>Mensual</FREC><LASTPAYDT/><DUEDT>20300115</DUEDT>"
                + "<swSEGURO>X</swSEGURO><ACCTPAY><ACCTTAG><ACCTNUM>10234575</ACCTNUM><ACCTDESCR>AHORROS</ACCTDESCR>"
                + "<ACCTBAL>5030.75</ACCTBAL></ACCTTAG></ACCTPAY><DBDT>20300101</DBDT><CRC>K1</CRC></DI>");
        activity.prestamoListPagarPressed(SOCIO, "00513722", "30045121");
        View quote = waitForScreen(activity, PagarPrestamoFragment.class).getView();
        waitFor("the quote", () -> quote.findViewById(R.id.pagarPrestamoPagarButton).getVisibility() == View.VISIBLE);
        // The empty last-payment date shows as blank text.
        assertEquals("", text(quote, R.id.pagarPrestamoFechaUltPago));
        assertEquals("$125.40", text(quote, R.id.pagarPrestamoTotal));
        pay(quote, "AHORROS");
        // The total reaches the receipt screen as the "totalPay" argument in plain decimal form,
        // 125.4, with no currency sign or trailing zero.
        assertEquals("125.4", waitForScreen(activity, FinalizarPagoPrestamoFragment.class).getArguments().getString("totalPay"));
    }

    @Test
    public void aLoanPaymentThatFailsIsNotSentAgain() throws Exception {
        MainActivity activity = startMain(SOCIO);
        AtomicInteger requests = answerAll(500, "");
        // The arguments are the quote's CRC value, the loan number, today as yyyyMMdd, the account
        // number, the amount and the account name. A failed payment goes out once, not
        // RequestFailure.ATTEMPTS times.
        activity.FinalizarPagoDePrestamo("K1", "30045121", day("yyyyMMdd", 0), "10234575", "321.25", "AHORROS");
        waitForScreen(activity, FinalizarPagoPrestamoFragment.class);
        toldOfFailure();
        assertEquals(1, requests.get());
    }
}
