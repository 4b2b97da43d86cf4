/*
 * Covers the account-history screen opened from the accounts list: its header, its movement rows,
 * unreadable dates, the no-data text, and how failures reach the member. openHistory starts the
 * app for a member and clicks the history button on one account row. toldAfter instead points the
 * app at a server that answers each request in turn from the given bodies. It then returns how
 * many requests that server received before the failure dialog appeared.
 */
package com.norvivel.android.cooperativa;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.norvivel.android.cooperativa.Fragments.HistorialFragment;
import com.norvivel.android.cooperativa.Utility.BaseURLClass;
import com.norvivel.android.cooperativa.Utility.RequestFailure;

import org.junit.Test;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** An account's history button and the movements of the last month. */
public class HistoryTest extends AppTest {
    /** The data file's member (luis) whose only account has no movements. */
    static final String SOCIO_SIN_MOVIMIENTOS = "4523";

    /**
     * Formats the day that many days before today in the pattern the history rows use, by passing
     * day a negative offset.
     */
    static String daysAgo(int days) {
        return day("dd MMM yyyy", -days);
    }

    static HistorialFragment openHistory(String socio, int row) {
        MainActivity activity = startMain(socio);
        ListView accounts = AccountsTest.accountList(activity);
        accounts.getAdapter().getView(row, null, accounts).findViewById(R.id.historialButton).performClick();
        return waitForScreen(activity, HistorialFragment.class);
    }

    @Test
    public void listsTheLastMonthsMovementsNewestFirst() {
        // Row 1 of SOCIO's accounts is AHORROS.
        View screen = openHistory(SOCIO, 1).getView();
        ListView list = screen.findViewById(R.id.historialListView);
        // The rows arrive after a request, so the test waits until the adapter holds some.
        waitFor("the movements", () -> list.getAdapter().getCount() > 0);

        assertEquals("AHORROS ******4575", text(screen, R.id.cuentaHistorialNombreCuenta));
        // The header balance equals the running balance of the newest movement.
        assertEquals("$5,230.75", text(screen, R.id.cuentaHistorialBalance));
        // Running balances, oldest to newest: 5,180.75 after the 1,200.00 payroll deposit, less
        // the 100.00 ATM withdrawal gives 5,080.75, plus the 150.00 branch deposit gives 5,230.75.
        // A movement without a memo has no memo field in its row, and the adapter ends with one
        // row that has no text.
        assertEquals(Arrays.asList(
                daysAgo(3) + " | Depósito en sucursal | " + daysAgo(3) + " | $0.00 | $150.00 | $5,230.75",
                daysAgo(20) + " | Retiro ATM | " + daysAgo(20) + " | ATM Plaza | $100.00 | $0.00 | $5,080.75",
                daysAgo(28) + " | Depósito de nómina | " + daysAgo(28) + " | Patrono | $0.00 | $1,200.00 | $5,180.75",
                ""), rows(list));
    }

    @Test
    public void datesThatCannotBeReadAreShownAsReceived() throws Exception {
        MainActivity activity = startMain(SOCIO);
        ListView accounts = AccountsTest.accountList(activity);
        // TDT is empty and EDT is "0", so neither is a date in yyyyMMdd form.
        answerAll(200, "<DI><RC>0</RC><DBDT>20250131</DBDT><HTOT>1<HDATA><TDT></TDT><TDSC>Retiro ATM</TDSC><EDT>0</EDT>"
                + "<CAMT>100</CAMT><TAMT>0</TAMT><ABAL>5080.75</ABAL><MEMO>ATM Plaza</MEMO></HDATA></HTOT></DI>");
        accounts.getAdapter().getView(1, null, accounts).findViewById(R.id.historialButton).performClick();
        ListView list = waitForScreen(activity, HistorialFragment.class).getView().findViewById(R.id.historialListView);
        waitFor("the movements", () -> list.getAdapter().getCount() > 0);
        // The empty date leaves nothing and the "0" is shown unchanged, while the amounts are
        // still formatted as currency.
        assertEquals(Arrays.asList("Retiro ATM | 0 | ATM Plaza | $100.00 | $0.00 | $5,080.75", ""), rows(list));
    }

    @Test
    public void anAccountWithoutMovementsShowsTheNoDataText() {
        View screen = openHistory(SOCIO_SIN_MOVIMIENTOS, 0).getView();
        // This member's only account yields no rows to wait for, so the test waits for the no-data
        // text to appear instead.
        waitFor("the no-data text", () -> screen.findViewById(R.id.textView19).getVisibility() == View.VISIBLE);
        assertEquals("No hay transacciones", text(screen, R.id.textView19));
        assertEquals(0, ((ListView) screen.findViewById(R.id.historialListView)).getAdapter().getCount());
    }

    /**
     * Opens the savings history while such a server answers; once the member is told of the
     * failure, returns the server's request count.
     */
    int toldAfter(String... bodies) throws IOException {
        // The base URL is pointed at server before the activity starts, so every request in this
        // run reaches it.
        BaseURLClass.baseURL = "http://127.0.0.1:" + server.port();
        MainActivity activity = startMain(SOCIO);
        ListView accounts = AccountsTest.accountList(activity);
        // The answers are set only after the accounts have loaded, so the counter holds just the
        // history screen's requests.
        AtomicInteger requests = answerInTurn(bodies);
        accounts.getAdapter().getView(1, null, accounts).findViewById(R.id.historialButton).performClick();
        View screen = waitForScreen(activity, HistorialFragment.class).getView();
        assertEquals(RequestFailure.MESSAGE, dialogMessage());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.historialProgressBar).getVisibility());
        okDialog(DialogInterface.BUTTON_POSITIVE);
        return requests.get();
    }

    @Test
    public void aFailingOrBrokenServerIsToldToTheMember() throws Exception {
        String env = "<DI><RC>0</RC><DBDT>20261213</DBDT></DI>";
        // A single null body draws RequestFailure.ATTEMPTS requests. The date envelope followed by
        // null draws two. An envelope with neither RC nor DBDT stops after one, and the date
        // envelope alone draws two.
        assertEquals(RequestFailure.ATTEMPTS, toldAfter((String) null));
        assertEquals(2, toldAfter(env, null));
        assertEquals(1, toldAfter("<DI></DI>"));
        assertEquals(2, toldAfter(env));
    }
}
