/*
 * Drives the credit-card screens of MainActivity end to end under Robolectric: the card list, a
 * card's detail, paying the card and the receipt. The helpers chain: detail opens the list through
 * cards, and payAndConfirm expects a detail view whose pay button opens the confirmation dialog.
 * When a test calls answerAll, the server's reply changes for the rest of that test. The counter
 * answerAll returns keeps growing across screens, so later checks expect multiples of
 * RequestFailure.ATTEMPTS. The payment test also checks that the card list and the accounts list
 * both move by the amount paid.
 */
package com.norvivel.android.cooperativa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.norvivel.android.cooperativa.Fragments.FinalPagoTarjetaFragment;
import com.norvivel.android.cooperativa.Fragments.InfoTarjetaFragment;
import com.norvivel.android.cooperativa.Fragments.TarjetasDeCreditoFragment;
import com.norvivel.android.cooperativa.Utility.RequestFailure;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class CreditCardsTest extends AppTest {

    /** Opens "Tarjetas Crédito" and waits for its rows. */
    private static ListView cards(MainActivity activity) {
        menu(activity, "Tarjetas Crédito");
        waitForScreen(activity, TarjetasDeCreditoFragment.class);
        return list(activity, R.id.tarjetasCreditoList);
    }

    /** Taps the card at this row and waits for its detail. */
    private static View detail(MainActivity activity, int row) {
        ListView list = cards(activity);
        // The row's view is built from the adapter and clicked directly, so the list never has to
        // scroll or lay out its children.
        list.getAdapter().getView(row, null, list).performClick();
        View view = waitForScreen(activity, InfoTarjetaFragment.class).getView();
        // The test takes the pay button turning visible as the sign that the detail has loaded,
        // and waits for it before any field is read.
        waitFor("the detail", () -> view.findViewById(R.id.infoTarjetaPagar).getVisibility() == View.VISIBLE);
        return view;
    }

    private static void payAndConfirm(View detail) {
        detail.findViewById(R.id.infoTarjetaPagar).performClick();
        // The confirm button is looked up in the latest dialog, so this must run right after the
        // pay click that opens it.
        ShadowDialog.getLatestDialog().findViewById(R.id.pagarPrestamoDialogConfirmarButton).performClick();
    }

    private static int logo(ListView list, int row) {
        ImageView logo = list.getAdapter().getView(row, null, list).findViewById(R.id.tarjetaCreditoLogo);
        // Reads the resource id the logo drawable was built from, through its Robolectric shadow,
        // so tests compare R.drawable ids instead of images.
        return shadowOf(logo.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void creditCardsListsOnlyCardsMaskedWithTheirBrand() {
        ListView list = cards(startMain(SOCIO));
        // The list masks every digit group except the last four and joins the balance after a bar.
        assertEquals(Arrays.asList("xxxx-xxxx-xxxx-9855 | $1,250.40", "xxxx-xxxx-xxxx-9903 | $3,420.15"), rows(list));
        assertEquals(R.drawable.visa, logo(list, 0));
        assertEquals(R.drawable.mastercard, logo(list, 1));
    }

    @Test
    public void aBalanceThatCannotBeReadStillListsTheCard() throws Exception {
        MainActivity activity = startMain(SOCIO);
        answerAll(200, "<DI><RC>0</RC><IID>00513722</IID><LTOT>1</LTOT><LDATA><LOANTYPE/><ADSC>Visa Clásica</ADSC>"
                + "<ANUM>4556737586899855</ANUM><LBAL></LBAL></LDATA></DI>");
        // LBAL is empty, so the balance can't be read; the row drops its " | amount" part but the
        // card stays listed.
        assertEquals(Arrays.asList("xxxx-xxxx-xxxx-9855"), rows(cards(activity)));
    }

    @Test
    public void payCardShowsDetailSendsNothingIncompleteThenReferenceAndBalancesChange() {
        MainActivity activity = startMain(SOCIO);
        View detail = detail(activity, 0);
        assertEquals("Visa Clásica", text(detail, R.id.infoTarjetaTitle));
        // The detail masks differently from the list: six asterisks, then the last four digits.
        assertEquals("******9855", text(detail, R.id.infoTarjetaNumero));
        assertEquals("$1,250.40", text(detail, R.id.infoTarjetaBalance));
        // A balance of 1,250.40 plus 3,749.60 available gives 5,000.00.
        assertEquals("$3,749.60", text(detail, R.id.infoTarjetaDisponible));
        assertEquals("$35.00", text(detail, R.id.infoTarjetaProximoPago));

        EditText amount = detail.findViewById(R.id.infoTarjetaCantidadAPagar);
        amount.setText("100");
        // An amount alone, with no account picked, is refused with a toast.
        detail.findViewById(R.id.infoTarjetaPagar).performClick();
        assertEquals("Favor de llenar todos los campos", ShadowToast.getTextOfLatestToast());
        amount.setText("");
        pick(detail, R.id.infoTarjetaSelectCuenta, "AHORROS");
        assertEquals("AHORROS: $5,030.75", text(detail, R.id.infoTarjetaSelectCuenta));
        // Clearing the toasts makes the next assertion see a toast raised by this click, not the
        // one left over from the last attempt.
        ShadowToast.reset();
        detail.findViewById(R.id.infoTarjetaPagar).performClick();
        assertEquals("Favor de llenar todos los campos", ShadowToast.getTextOfLatestToast());
        // The refused click leaves the member on the detail screen.
        assertTrue(screen(activity) instanceof InfoTarjetaFragment);
        // A lone "." is not a usable amount and is refused like an empty one.
        amount.setText(".");
        ShadowToast.reset();
        detail.findViewById(R.id.infoTarjetaPagar).performClick();
        assertEquals("Favor de llenar todos los campos", ShadowToast.getTextOfLatestToast());

        amount.setText("100");
        // Clearing the log here limits the check below to what the payment itself logged.
        ShadowLog.reset();
        payAndConfirm(detail);
        View done = waitForScreen(activity, FinalPagoTarjetaFragment.class).getView();
        waitFor("the reference", () -> !text(done, R.id.referenciaFinalPagoTarjeta).isEmpty());
        assertEquals("TC001001", text(done, R.id.referenciaFinalPagoTarjeta));
        assertEquals("$100.00", text(done, R.id.finalPagoTarjetaTotal));
        // No log line written during the payment may contain the full card number.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("4556737586899855")));

        // Worked: 1,250.40 less the 100 paid leaves 1,150.40 on the card's row.
        assertEquals("xxxx-xxxx-xxxx-9855 | $1,150.40", rows(cards(activity)).get(0));
        menu(activity, "Cuentas");
        ListView accounts = AccountsTest.accountList(activity);
        // The AHORROS row moves from a balance of 5,230.75 and 5,030.75 available to 5,130.75 and
        // 4,930.75, each lowered by 100.
        assertTrue(rows(accounts).get(1), rows(accounts).get(1).contains("$5,130.75 | Disponible | $4,930.75"));
    }

    @Test
    public void payCardFromAccountWithoutFundsShowsError() {
        MainActivity activity = startMain(SOCIO);
        View detail = detail(activity, 1);
        ((EditText) detail.findViewById(R.id.infoTarjetaCantidadAPagar)).setText("2000");
        // 2000 is more than the 1,875.40 CORRIENTE holds in this member's data, so the payment is
        // refused.
        pick(detail, R.id.infoTarjetaSelectCuenta, "CORRIENTE");
        payAndConfirm(detail);
        // The refusal arrives after the request completes, so the test waits until the latest
        // dialog is an AlertDialog.
        waitFor("the error", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("No tiene fondos suficientes 'NFS'", dialogMessage());
        okDialog(DialogInterface.BUTTON_POSITIVE);
        // Dismissing the error returns to the card list, not to the detail.
        waitForScreen(activity, TarjetasDeCreditoFragment.class);
    }

    @Test
    public void aFailingOrBrokenServerOnTheCardScreensTellsTheMember() throws Exception {
        MainActivity activity = startMain(SOCIO);
        AtomicInteger requests = answerAll(500, "");
        menu(activity, "Tarjetas Crédito");
        View list = waitForScreen(activity, TarjetasDeCreditoFragment.class).getView();
        // Against the failing server, the list request goes out RequestFailure.ATTEMPTS times
        // before a single dialog tells the member, and the spinner is then hidden.
        assertEquals(RequestFailure.MESSAGE, dialogMessage());
        assertEquals(RequestFailure.ATTEMPTS, requests.get());
        assertEquals(View.INVISIBLE, list.findViewById(R.id.tarjetasCreditoProgressBar).getVisibility());
        okDialog(DialogInterface.BUTTON_POSITIVE);

        // The list never loaded, so the detail is opened by calling the activity directly with the
        // card number and IID.
        activity.getInfoTarjeta("4556737586899855", "00513722");
        waitForScreen(activity, InfoTarjetaFragment.class);
        toldOfFailure();
        // The counter is shared, so the detail's own ATTEMPTS requests double the total.
        assertEquals(2 * RequestFailure.ATTEMPTS, requests.get());
        okDialog(DialogInterface.BUTTON_POSITIVE);

        // Second case: the server now answers 200 with an envelope that has none of the expected
        // fields, and this must also be reported as a failure.
        otherServer.stop(0);
        answerAll(200, "<DI></DI>");
        activity.getInfoTarjeta("4556737586899855", "00513722");
        screen(activity);
        toldOfFailure();
    }

    @Test
    public void aCardPaymentThatFailsIsNotSentAgain() throws Exception {
        MainActivity activity = startMain(SOCIO);
        AtomicInteger requests = answerAll(500, "");
        // The arguments are the card number, the paying account number and the amount. Reads go
        // out RequestFailure.ATTEMPTS times, but a failed payment goes out exactly once, as the
        // count of 1 shows.
        activity.PagarTarjeta("4556737586899855", "10234575", "100.00");
        waitForScreen(activity, FinalPagoTarjetaFragment.class);
        toldOfFailure();
        assertEquals(1, requests.get());
    }

    @Test
    public void aCardNeverPaidShowsItsDetailWithoutALastPaymentDate() throws Exception {
        MainActivity activity = startMain(SOCIO);
        // LSTPAYDT is empty while NXTPAYDT holds a date, and the detail must still load.
        answerAll(200, "<DI><RC>0</RC><ADSC>Visa Clásica</ADSC><ANUM>4556737586899855</ANUM><LIMCRED>5000.00</LIMCRED>"
                + "<BALACT>0.00</BALACT><BALAVAIL>5000.00</BALAVAIL><LSTPAY>0.00</LSTPAY><LSTPAYDT/><NXTPAY>0.00</NXTPAY>"
                + "<NXTPAYDT>20300115</NXTPAYDT><REGTOT><REGCTA><CTA>10234575</CTA><CTADSC>AHORROS</CTADSC>"
                + "<CTABAL>5030.75</CTABAL></REGCTA></REGTOT></DI>");
        activity.getInfoTarjeta("4556737586899855", "00513722");
        View detail = waitForScreen(activity, InfoTarjetaFragment.class).getView();
        waitFor("the detail", () -> detail.findViewById(R.id.infoTarjetaPagar).getVisibility() == View.VISIBLE);
        // The missing last-payment date shows as empty text and does not block the screen.
        assertEquals("", text(detail, R.id.infoTarjetaFechaUltPago));
        // NXTPAYDT arrives as yyyyMMdd and is checked in the app's display format through shown.
        assertEquals(shown(LocalDate.of(2030, 1, 15)), text(detail, R.id.infoTarjetaFechaProxPago));
    }
}
