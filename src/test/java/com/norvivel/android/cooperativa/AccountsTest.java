/*
 * Drives the accounts screen against the backend replacement. It checks the rows after sign-in and
 * again after reopening from the menu, formatting under a foreign default locale, a member with no
 * accounts, an unknown member, and how many requests a failing or unreadable server gets before
 * the member is told. accountList is static so other tests can wait for the first screen the same
 * way.
 */
package com.norvivel.android.cooperativa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.norvivel.android.cooperativa.Fragments.CuentasFragment;
import com.norvivel.android.cooperativa.Utility.RequestFailure;

import org.junit.Test;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/** The accounts screen, first after sign-in and from the menu. */
public class AccountsTest extends AppTest {

    static ListView accountList(MainActivity activity) {
        ListView list = waitForScreen(activity, CuentasFragment.class).getView().findViewById(R.id.cuentasListView);
        // The reply arrives on another thread, so the test waits for rows rather than reading the
        // adapter at once.
        waitFor("the accounts", () -> list.getAdapter().getCount() > 0);
        return list;
    }

    /**
     * Opens the accounts from the menu while such a server answers; once the member is told of the
     * failure, returns the server's request count.
     */
    int toldAfter(MainActivity activity, String... bodies) throws IOException {
        // Swaps the backend for a server with canned replies. Only requests made after this point
        // reach it.
        AtomicInteger requests = answerInTurn(bodies);
        menu(activity, "Cuentas");
        View screen = waitForScreen(activity, CuentasFragment.class).getView();
        assertEquals(RequestFailure.MESSAGE, dialogMessage());
        // By the time the message shows, the progress bar must already be hidden, not still
        // spinning behind the dialog.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.cuentasProgressBar).getVisibility());
        // Dismissing the dialog matters because dialogMessage waits for a showing dialog. The next
        // call therefore finds a new message, not this one.
        okDialog(DialogInterface.BUTTON_POSITIVE);
        return requests.get();
    }

    @Test
    public void listsEachAccountWithItsBalances() {
        List<String> expected = Arrays.asList(
                "ACCIONES ******4567 | Balance | $2,500.00",
                "AHORROS ******4575 | Balance | $5,230.75 | Disponible | $5,030.75 | Retenido | $200.00",
                "CORRIENTE ******4583 | Balance | $1,875.40 | Disponible | $1,875.40 | Retenido | $0.00",
                "NAVIDEÑO ******4591 | Balance | $640.00 | Disponible | $640.00 | Retenido | $0.00");
        MainActivity activity = startMain(SOCIO);
        ListView first = accountList(activity);
        assertEquals(expected, rows(first));
        assertEquals("Cuentas", activity.tooltitle.getText().toString());

        menu(activity, "Cuentas");
        ListView again = accountList(activity);
        // Reopening from the menu must build a new list, and that list must show the same rows.
        assertNotSame(first, again);
        assertEquals(expected, rows(again));
    }

    @Test
    public void sharesKeepTheirBalanceReadableWhereTheGroupingSeparatorIsAPeriod() {
        Locale locale = Locale.getDefault();
        // The German locale uses a period as grouping separator, yet the expected share balance
        // keeps its comma. The finally block restores the default so later tests are unaffected.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("ACCIONES ******4567 | Balance | $2,500.00", rows(accountList(startMain(SOCIO))).get(0));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void noAccountsAndServerErrors() {
        MainActivity activity = startMain(SOCIO_SIN_DATOS);
        CuentasFragment screen = waitForScreen(activity, CuentasFragment.class);
        waitFor("the no-accounts text", () -> text(screen.getView(), R.id.noHayCuentas).equals("No existen cuentas"));
        assertEquals(0, ((ListView) screen.getView().findViewById(R.id.cuentasListView)).getAdapter().getCount());

        // This member number is not in the data file, so the backend answers with the
        // not-identified message.
        startMain("9999");
        assertEquals("Socio no identificado.", dialogMessage());
    }

    @Test
    public void aFailingOrBrokenServerIsToldToTheMember() throws Exception {
        MainActivity activity = startMain(SOCIO);
        accountList(activity);
        // With every reply an HTTP 500, the request is sent ATTEMPTS times in all, that is 3.
        assertEquals(RequestFailure.ATTEMPTS, toldAfter(activity, (String) null));
        // A first reply of "0" costs one request without using up an attempt, so the count is 1 +
        // 3 = 4.
        assertEquals(1 + RequestFailure.ATTEMPTS, toldAfter(activity, "0", null));
        // An empty but well-formed reply is asked for once more, giving 2 requests rather than
        // ATTEMPTS.
        assertEquals(2, toldAfter(activity, "<DI></DI>"));
    }
}
