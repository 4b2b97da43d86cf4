package com.norvivel.android.cooperativa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norvivel.android.cooperativa.Utility.BaseURLClass;
import com.norvivel.android.cooperativa.Utility.RequestFailure;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import backend.CoopServer;

/**
 * Starts a fresh backend replacement for each test, points the app at it, and drives the app's
 * screens the way a member does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** The data file's member with data, and the one with none. */
    static final String SOCIO = "4521";
    static final String SOCIO_SIN_DATOS = "4522";

    CoopServer server;
    HttpServer otherServer;

    @Before
    public void startBackend() throws Exception {
        // Port 0 takes any free port, and each test starts with fresh data from the file.
        server = CoopServer.start(0, Paths.get("stubs/java/backend/coop-data.json"));
        // baseURL is static, so every test must set it; answerInTurn points it elsewhere.
        BaseURLClass.baseURL = "http://127.0.0.1:" + server.port();
    }

    @After
    public void stopBackend() {
        // Both servers are stopped so no port or handler outlives the test.
        server.stop();
        if (otherServer != null)
            otherServer.stop(0);
    }

    /**
     * Points the app at a server that answers every request with this body, or with HTTP 500 when
     * the status isn't 200, as a broken or failing server does; returns the count of requests it gets.
     */
    AtomicInteger answerAll(int status, String body) throws IOException {
        // Any status but 200 becomes null, which is answered with 500, and the body is ignored.
        return answerInTurn(status == 200 ? body : null);
    }

    /**
     * Points the app at a server that answers its requests with these bodies in turn, the last one
     * again and again (null: HTTP 500); returns the count of requests it gets.
     */
    AtomicInteger answerInTurn(String... bodies) throws IOException {
        // Only one such server runs at a time; the old one stops before the URL moves.
        if (otherServer != null)
            otherServer.stop(0);
        AtomicInteger requests = new AtomicInteger();
        otherServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        otherServer.createContext("/", exchange -> {
            // Bodies ("0", null): request 0 gets "0", and requests 1 and later get null (HTTP
            // 500). The count is taken before answering.
            String body = bodies[Math.min(requests.getAndIncrement(), bodies.length - 1)];
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows, so a 500 or an empty body is
            // sent without one.
            exchange.sendResponseHeaders(body == null ? 500 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        otherServer.start();
        BaseURLClass.baseURL = "http://127.0.0.1:" + otherServer.getAddress().getPort();
        return requests;
    }

    /** Runs the main looper until the condition holds, while replies arrive on other threads. */
    static void waitFor(String what, BooleanSupplier condition) {
        // Give up after 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Runs the work posted to the main thread. Replies come on other threads, hence the
            // short sleep between checks.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is kept, and the loop goes on until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** MainActivity as ValidarLoginActivity starts it. */
    static MainActivity startMain(String socio) {
        Intent intent = new Intent().putExtra("numSocio", socio);
        // setup() runs the activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Opens the title bar's menu and picks the item with this title. */
    static void menu(MainActivity activity, String title) {
        activity.findViewById(R.id.popup).performClick();
        PopupMenu popupMenu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popupMenu.getMenu().size(); i++) {
            MenuItem item = popupMenu.getMenu().getItem(i);
            if (title.equals(String.valueOf(item.getTitle()))) {
                // The click goes straight to the item listener. Idling then runs the fragment
                // change it starts.
                shadowOf(popupMenu).getOnMenuItemClickListener().onMenuItemClick(item);
                popupMenu.dismiss();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no menu item " + title);
    }

    static Fragment screen(MainActivity activity) {
        // Without this, a fragment just committed would not be found yet.
        activity.getFragmentManager().executePendingTransactions();
        return activity.getFragmentManager().findFragmentById(R.id.mainFrameLayout);
    }

    /** Waits until the main frame shows a fragment of this class, and returns it. */
    static <T extends Fragment> T waitForScreen(MainActivity activity, Class<T> type) {
        waitFor(type.getSimpleName(), () -> type.isInstance(screen(activity)));
        return type.cast(screen(activity));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The list of the screen now shown, once it has rows. */
    static ListView list(MainActivity activity, int id) {
        ListView list = screen(activity).getView().findViewById(id);
        // The adapter can still be null before the reply arrives.
        waitFor("rows", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /** Picks the account with this title in the account dialog the button opens. */
    static void pick(View form, int button, String title) {
        form.findViewById(button).performClick();
        // The latest dialog is the one the click just opened.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.seleccionarCuentaListView);
        waitFor("the accounts", () -> list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built from the adapter, so rows outside the visible area are found too. The
            // click goes to the row's layout, not to the list.
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(text(row, R.id.selectCuentaRowTitle))) {
                row.findViewById(R.id.selectCuentaRowLayout).performClick();
                return;
            }
        }
        fail("no account " + title);
    }

    /** Picks the day in the date dialog the button opens, and returns the button's text. */
    static String pickDate(View form, int button, LocalDate day) {
        form.findViewById(button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        dialog.findViewById(R.id.confirmarButton).performClick();
        return text(form, button);
    }

    /** Presses a button (DialogInterface.BUTTON_...) of the latest AlertDialog. */
    static void okDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    }

    /** A date as the app shows it, this many days from today. */
    static String day(String pattern, int inDays) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, inDays);
        // es_US gives the Spanish month names the app shows.
        return new SimpleDateFormat(pattern, new Locale("es", "US")).format(day.getTime());
    }

    /** A day as the app shows it. */
    static String shown(LocalDate day) {
        // Start of day in the system zone, so the formatted day does not shift.
        return new SimpleDateFormat("dd MMM yyyy", new Locale("es", "US"))
                .format(Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant()));
    }

    /** The texts each row of a list shows, one string per row. */
    static List<String> rows(ListView listView) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = listView.getAdapter();
        // A list with no adapter gives no rows.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            rows.add(texts(adapter.getView(i, null, listView)));
        return rows;
    }

    /** The shown texts of a view tree, joined by " | ". */
    static String texts(View view) {
        // A hidden view gives nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        StringBuilder joined = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = texts(((ViewGroup) view).getChildAt(i));
                // Empty texts are skipped, so no " | " separators pile up.
                if (!child.isEmpty())
                    joined.append(joined.length() > 0 ? " | " : "").append(child);
            }
        return joined.toString();
    }

    /** Waits until the member is told that the request failed; by then no progress dialog spins. */
    static void toldOfFailure() {
        // ProgressDialog belongs to android.app, so it never matches this androidx AlertDialog
        // check.
        waitFor("the failure message", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(RequestFailure.MESSAGE, dialogMessage());
        // Any progress dialog still showing at this point fails the test.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    /** The message of the latest dialog, once one with a message shows. */
    static String dialogMessage() {
        // Waits until a showing dialog also has a message view, so the read below finds one.
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
