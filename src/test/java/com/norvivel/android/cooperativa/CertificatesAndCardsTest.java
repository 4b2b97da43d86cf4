package com.norvivel.android.cooperativa;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.norvivel.android.cooperativa.Fragments.CertificadosFragment;
import com.norvivel.android.cooperativa.Fragments.TarjetasAtmFragment;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/** J6 certificates and J7 ATM cards, both from the menu. */
public class CertificatesAndCardsTest extends AppTest {

    static String due(int year, int month, int day) {
        return new SimpleDateFormat("dd MMM yyyy", new Locale("es", "US")).format(new GregorianCalendar(year, month, day).getTime());
    }

    static ListView list(View screen, int id) {
        ListView list = screen.findViewById(id);
        waitFor("the list", () -> list.getAdapter().getCount() > 0);
        return list;
    }

    @Test
    public void listsTheCertificates() {
        MainActivity activity = startMain(SOCIO);
        menu(activity, "Certificados");
        View screen = waitForScreen(activity, CertificadosFragment.class).getView();
        assertEquals(Arrays.asList(
                "CERTIFICADO 12 MESES | ******2345 | " + HistoryTest.day("dd MMM yyyy", 340) + " | $10,000.00 | 2.75%",
                "CERTIFICADO 24 MESES | ******2353 | " + HistoryTest.day("dd MMM yyyy", 530) + " | $5,000.00 | 3.10%"),
                rows(list(screen, R.id.certificadosListView)));
    }

    @Test
    public void listsTheAtmCardsActiveOrInactive() {
        MainActivity activity = startMain(SOCIO);
        menu(activity, "Tarjetas ATM");
        View screen = waitForScreen(activity, TarjetasAtmFragment.class).getView();
        assertEquals(Arrays.asList(
                "MARIA RIVERA | *******5678 | " + HistoryTest.day("dd/MM/yyyy", -2) + " | " + due(2029, Calendar.NOVEMBER, 30) + " | Activa",
                "MARIA RIVERA | *******4321 | " + HistoryTest.day("dd/MM/yyyy", -210) + " | " + due(2025, Calendar.OCTOBER, 31) + " | Inactiva"),
                rows(list(screen, R.id.tarjetasATMlistView)));
    }

    @Test
    public void aMemberWithoutAtmCardsSeesTheNoCardsText() {
        MainActivity activity = startMain(SOCIO_SIN_DATOS);
        menu(activity, "Tarjetas ATM");
        View screen = waitForScreen(activity, TarjetasAtmFragment.class).getView();
        waitFor("the no-cards text", () -> text(screen, R.id.tarjetasATMnoHay).equals("No hay Tarjetas ATM"));
    }
}
