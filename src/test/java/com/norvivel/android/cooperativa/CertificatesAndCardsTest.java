/*
 * Drives the certificates and ATM cards screens, both opened from the menu. It checks their rows
 * against the data file and against one hand-written reply whose dates can't be read, plus retries
 * on a failing server and the text shown when a member has no cards.
 */
package com.norvivel.android.cooperativa;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.norvivel.android.cooperativa.Fragments.CertificadosFragment;
import com.norvivel.android.cooperativa.Fragments.TarjetasAtmFragment;
import com.norvivel.android.cooperativa.Utility.RequestFailure;

import org.junit.Test;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** Certificates and ATM cards, both from the menu. */
public class CertificatesAndCardsTest extends AppTest {

    @Test
    public void listsTheCertificates() {
        MainActivity activity = startMain(SOCIO);
        menu(activity, "Certificados");
        waitForScreen(activity, CertificadosFragment.class);
        // Maturity dates are computed relative to today, as the backend's data is. Account numbers
        // show only their last four digits after a run of asterisks.
        assertEquals(Arrays.asList(
                "CERTIFICADO 12 MESES | ******2345 | " + day("dd MMM yyyy", 340) + " | $10,000.00 | 2.75%",
                "CERTIFICADO 24 MESES | ******2353 | " + day("dd MMM yyyy", 530) + " | $5,000.00 | 3.10%"),
                rows(list(activity, R.id.certificadosListView)));
    }

    @Test
    public void aFailingServerIsAskedThreeTimesThenTheMemberIsTold() throws Exception {
        MainActivity activity = startMain(SOCIO);
        AtomicInteger requests = answerAll(500, "");
        menu(activity, "Certificados");
        View screen = waitForScreen(activity, CertificadosFragment.class).getView();
        // By the time the message is read, every retry has already happened, so the count is
        // final.
        assertEquals(RequestFailure.MESSAGE, dialogMessage());
        assertEquals(RequestFailure.ATTEMPTS, requests.get());
        // The spinner must be hidden, not left running under the dialog.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.certificadosProgressBar).getVisibility());
    }

    @Test
    public void listsTheAtmCardsActiveOrInactive() {
        MainActivity activity = startMain(SOCIO);
        menu(activity, "Tarjetas ATM");
        waitForScreen(activity, TarjetasAtmFragment.class);
        // Last use is shown as a day/month/year relative to today, and expiry in the same
        // day-month-year form as certificates. The last column is the card's state.
        assertEquals(Arrays.asList(
                "MARIA RIVERA | *******5678 | " + day("dd/MM/yyyy", -2) + " | " + shown(LocalDate.of(2029, 11, 30)) + " | Activa",
                "MARIA RIVERA | *******4321 | " + day("dd/MM/yyyy", -210) + " | " + shown(LocalDate.of(2025, 10, 31)) + " | Inactiva"),
                rows(list(activity, R.id.tarjetasATMlistView)));
    }

    @Test
    public void datesThatCannotBeReadAreShownAsReceived() throws Exception {
        MainActivity activity = startMain(SOCIO);
        // One canned reply serves both screens. ANUM 10012345 is shown as ******2345 and IABAL 100
        // as $100.00. The empty IMATDT leaves the row with no date segment, which gives four
        // segments instead of five. The ATM dates are in forms the screen doesn't parse, so they
        // are shown as received. ATMSTAT 0 is shown as Activa.
        answerAll(200, "<DI><RC>0</RC><ITOT>1</ITOT><IDATA><ANUM>10012345</ANUM><IABAL>100</IABAL>"
                + "<ADSC>CERTIFICADO</ADSC><IMATDT></IMATDT><IRATE>2.75</IRATE></IDATA><ATMNUM>1</ATMNUM><ATMREC>"
                + "<ATMNAME>MARIA</ATMNAME><ATMCARD>5678</ATMCARD><ATMLAST>01/01/2025</ATMLAST><ATMDUE>11/29</ATMDUE>"
                + "<ATMSTAT>0</ATMSTAT></ATMREC></DI>");
        menu(activity, "Certificados");
        waitForScreen(activity, CertificadosFragment.class);
        assertEquals(Arrays.asList("CERTIFICADO | ******2345 | $100.00 | 2.75%"), rows(list(activity, R.id.certificadosListView)));
        menu(activity, "Tarjetas ATM");
        waitForScreen(activity, TarjetasAtmFragment.class);
        // The card number 5678 still gets the full run of seven asterisks, so the mask's length
        // does not depend on the number's length.
        assertEquals(Arrays.asList("MARIA | *******5678 | 01/01/2025 | 11/29 | Activa"), rows(list(activity, R.id.tarjetasATMlistView)));
    }

    @Test
    public void aFailingServerIsAskedThreeTimesForTheAtmCardsThenTheMemberIsTold() throws Exception {
        MainActivity activity = startMain(SOCIO);
        AtomicInteger requests = answerAll(500, "");
        menu(activity, "Tarjetas ATM");
        View screen = waitForScreen(activity, TarjetasAtmFragment.class).getView();
        assertEquals(RequestFailure.MESSAGE, dialogMessage());
        assertEquals(RequestFailure.ATTEMPTS, requests.get());
        // ATM cards use the same retry count as certificates, and their progress bar must also be
        // hidden.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.tarjetasATMprogressBar).getVisibility());
    }

    @Test
    public void aMemberWithoutAtmCardsSeesTheNoCardsText() {
        // The member with no data gets an empty card list, so the screen shows its no-cards text
        // instead of rows.
        MainActivity activity = startMain(SOCIO_SIN_DATOS);
        menu(activity, "Tarjetas ATM");
        View screen = waitForScreen(activity, TarjetasAtmFragment.class).getView();
        waitFor("the no-cards text", () -> text(screen, R.id.tarjetasATMnoHay).equals("No hay Tarjetas ATM"));
    }
}
