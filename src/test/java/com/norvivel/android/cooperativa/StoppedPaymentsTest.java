/*
 * Checks the stopped-payment screens: the list of single stopped checks, the list of stopped
 * ranges reached from it, and the way back. It also checks how unreadable dates are shown and how
 * a failing or broken server is reported on both screens. Each screen makes its own request, so
 * told is used once per screen. told clears the request counter and dismisses the dialog, leaving
 * the next screen's count and message to be read fresh.
 */
package com.norvivel.android.cooperativa;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;

import com.norvivel.android.cooperativa.Fragments.SuspensionPagoIndividualFragment;
import com.norvivel.android.cooperativa.Fragments.SuspensionPagoRangoFragment;
import com.norvivel.android.cooperativa.Utility.RequestFailure;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** The stopped checks, their ranges, and back. */
public class StoppedPaymentsTest extends AppTest {

    @Test
    public void listsTheStoppedChecksThenTheRangesAndBack() {
        MainActivity activity = startMain(SOCIO);
        menu(activity, "Suspensión de Pagos");
        waitForScreen(activity, SuspensionPagoIndividualFragment.class);
        // Dates are expected relative to today through HistoryTest.daysAgo, matching the test
        // server's data.
        assertEquals(Arrays.asList(
                "Número: | 1047 | " + HistoryTest.daysAgo(12) + " | Cantidad: | $150.00 | Cheque extraviado",
                "Número: | 1052 | " + HistoryTest.daysAgo(5) + " | Cantidad: | $320.75 | Error en beneficiario"),
                rows(list(activity, R.id.suspensionPagoIndividualListView)));

        // Tapping the range link swaps the individual list for the range list.
        activity.findViewById(R.id.suspensionPagoIndividualRangoTextView).performClick();
        waitForScreen(activity, SuspensionPagoRangoFragment.class);
        assertEquals(Arrays.asList(
                "Rango:  | 1100 - 1125 | " + HistoryTest.daysAgo(40) + " | Chequera robada",
                "Rango:  | 1200 - 1210 | " + HistoryTest.daysAgo(8) + " | Chequera dañada"),
                rows(list(activity, R.id.suspensionPagoRangoListView)));

        activity.findViewById(R.id.suspensionPagoRangoIndividualTextView).performClick();
        waitForScreen(activity, SuspensionPagoIndividualFragment.class);
        // Coming back reloads the individual list with its two checks.
        assertEquals(2, list(activity, R.id.suspensionPagoIndividualListView).getAdapter().getCount());
    }

    @Test
    public void datesThatCannotBeReadAreShownAsReceived() throws Exception {
        MainActivity activity = startMain(SOCIO);
        answerAll(200, "<DI><RC>0</RC><INDV><CHK><CHKNUM>1047</CHKNUM><ISDATE></ISDATE><CHKAMT>150</CHKAMT>"
                + "<COMMENT>Cheque extraviado</COMMENT></CHK></INDV><RANGO><CHKR><CHKBEG>1100</CHKBEG><CHKEND>1125</CHKEND>"
                + "<ISDATE>0</ISDATE><COMMENT>Chequera robada</COMMENT></CHKR></RANGO></DI>");
        menu(activity, "Suspensión de Pagos");
        waitForScreen(activity, SuspensionPagoIndividualFragment.class);
        // The empty ISDATE leaves no date column, so the row goes straight from the number to
        // Cantidad.
        assertEquals(Arrays.asList("Número: | 1047 | Cantidad: | $150.00 | Cheque extraviado"),
                rows(list(activity, R.id.suspensionPagoIndividualListView)));

        activity.findViewById(R.id.suspensionPagoIndividualRangoTextView).performClick();
        waitForScreen(activity, SuspensionPagoRangoFragment.class);
        // The unreadable date 0 is shown as received.
        assertEquals(Arrays.asList("Rango:  | 1100 - 1125 | 0 | Chequera robada"), rows(list(activity, R.id.suspensionPagoRangoListView)));
    }

    /** The member is told, the progress bar is gone, and the server had this many requests. */
    static void told(MainActivity activity, int progressBar, AtomicInteger requests, int count) {
        assertEquals(RequestFailure.MESSAGE, dialogMessage());
        // The progress bar must be hidden once the failure is shown.
        assertEquals(View.INVISIBLE, activity.findViewById(progressBar).getVisibility());
        // getAndSet(0) checks the count and clears it, so the next told counts only the next
        // screen's requests.
        assertEquals(count, requests.getAndSet(0));
        // Dismissing the dialog lets the next dialogMessage read the next failure.
        okDialog(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void aFailingOrBrokenServerIsToldToTheMember() throws Exception {
        MainActivity activity = startMain(SOCIO);
        AccountsTest.accountList(activity);
        for (String body : new String[] {null, "<DI></DI>"}) {
            AtomicInteger requests = answerInTurn(body);
            // A null body is retried RequestFailure.ATTEMPTS times, while a broken reply is
            // requested once.
            int count = body == null ? RequestFailure.ATTEMPTS : 1;
            menu(activity, "Suspensión de Pagos");
            waitForScreen(activity, SuspensionPagoIndividualFragment.class);
            told(activity, R.id.suspensionIndividualProgressBar, requests, count);
            activity.findViewById(R.id.suspensionPagoIndividualRangoTextView).performClick();
            waitForScreen(activity, SuspensionPagoRangoFragment.class);
            // The range screen fails the same way on its own request.
            told(activity, R.id.suspensionRangoProgressBar, requests, count);
        }
    }
}
