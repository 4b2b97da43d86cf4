/*
 * Drives the branch map and the contact list, each opened from both the login screen and the main
 * menu. It also covers how the map handles a denied and then a granted location permission, and
 * how failing contact requests are retried and then reported. markers reads the titles from the
 * map of whichever activity was left, since both entry points open LocalidadesActivity.
 */
package com.norvivel.android.cooperativa;

import static com.norvivel.android.cooperativa.SignInTest.next;
import static com.norvivel.android.cooperativa.SignInTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norvivel.android.cooperativa.Fragments.ContactanosFragment;
import com.norvivel.android.cooperativa.Utility.RequestFailure;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class BranchesTest extends AppTest {

    /**
     * Marker titles in the order the map holds them, which is the order the comparison below
     * expects.
     */
    static final List<String> MARKERS = Arrays.asList("Sucursal Central", "Sucursal Norte", "Sucursal Este");
    static final List<String> CONTACTS = Arrays.asList(
            "Sucursal Central | Calle Luna 125 | Ponce, PR 00730 | central@coopejemplo.example | 787-555-0100",
            "Sucursal Norte | Ave. Principal 45 | Arecibo, PR 00612 | norte@coopejemplo.example | 787-555-0200",
            "Sucursal Este | Carr. 3 Km 20.5 | este@coopejemplo.example | 787-555-0300");

    /**
     * A fresh login screen for each call, with no member signed in.
     */
    static NewLoginActivity login() {
        return Robolectric.buildActivity(NewLoginActivity.class).setup().get();
    }

    /** The marker titles the map of this screen shows, once the branches arrive. */
    static List<String> markers(Activity from) {
        LocalidadesActivity map = next(from, LocalidadesActivity.class);
        // A one-element array lets the async map callback hand the map back out of the lambda.
        GoogleMap[] shown = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> shown[0] = m);
        // Both the map and the branch list arrive asynchronously, so the test waits until at least
        // one marker exists.
        waitFor("markers", () -> shown[0] != null && !shown[0].getMarkers().isEmpty());
        return shown[0].getMarkers().stream().map(MarkerOptions::getTitle).collect(Collectors.toList());
    }

    @Test
    public void mapShowsOneMarkerPerBranchFromLoginAndMenu() {
        NewLoginActivity login = login();
        press(login, "Localidades");
        assertEquals(MARKERS, markers(login));

        MainActivity main = startMain(SOCIO);
        menu(main, "Localidades");
        assertEquals(MARKERS, markers(main));
    }

    @Test
    public void aDeniedLocationIsNotAskedAgainAndAGrantedOneIsShown() {
        NewLoginActivity login = login();
        press(login, "Localidades");
        LocalidadesActivity map = next(login, LocalidadesActivity.class);
        // The activity asks for location on its own, so the test waits for that request before
        // answering it.
        waitFor("the location request", () -> shadowOf(map).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(map).getLastRequestedPermission();
        // Two permissions are requested, so each answer array holds two results in the same order.
        int no = PackageManager.PERMISSION_DENIED, yes = PackageManager.PERMISSION_GRANTED;
        map.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{no, no});
        // After both are denied, the last request must be the very same object, which proves no
        // second request was made.
        assertSame(asked, shadowOf(map).getLastRequestedPermission());

        // The grant is also recorded on the application, so a permission check made by the app
        // agrees with the result passed below.
        shadowOf(map.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Granting only the first of the two permissions is enough for the map to show the
        // device's location.
        map.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{yes, no});
        GoogleMap[] shown = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> shown[0] = m);
        waitFor("the map", () -> shown[0] != null);
        assertTrue(shown[0].isMyLocationEnabled());
    }

    @Test
    public void aFailingContactsServerIsTold() throws Exception {
        NewLoginActivity login = login();
        // The failing server is installed before Contactos is pressed, so the screen's very first
        // request fails.
        answerAll(500, "");
        press(login, "Contactos");
        ContactanosActivity contacts = next(login, ContactanosActivity.class);
        assertEquals(RequestFailure.MESSAGE, dialogMessage());
        // The activity's own progress dialog must be closed once the member is told.
        assertFalse(contacts.progressDialog.isShowing());
    }

    @Test
    public void contactsListBranchesFromLoginAndMenu() {
        NewLoginActivity login = login();
        press(login, "Contactos");
        ListView list = next(login, ContactanosActivity.class).findViewById(R.id.contactActListView);
        waitFor("contacts", () -> list.getAdapter().getCount() > 0);
        // The third branch's row has no city line. rows joins only visible texts, so that line
        // adds no segment instead of an empty one.
        assertEquals(CONTACTS, rows(list));

        MainActivity main = startMain(SOCIO);
        menu(main, "Contactos");
        // The menu's fragment uses a different list id from the activity, yet must show the same
        // rows.
        ListView fragList = waitForScreen(main, ContactanosFragment.class).getView().findViewById(R.id.contactFragListView);
        waitFor("contacts", () -> fragList.getAdapter().getCount() > 0);
        assertEquals(CONTACTS, rows(fragList));
        assertEquals("Contactos", main.tooltitle.getText().toString());
    }

    @Test
    public void aFailingServerIsAskedThreeTimesThenTheMemberIsTold() throws Exception {
        MainActivity main = startMain(SOCIO);
        // Waiting for the accounts first lets their request reach the real backend before the
        // failing server replaces it.
        AccountsTest.accountList(main);
        AtomicInteger requests = answerAll(500, "");
        menu(main, "Contactos");
        waitForScreen(main, ContactanosFragment.class);
        toldOfFailure();
        // Each of the ATTEMPTS sends reached the failing server, which is 3 requests.
        assertEquals(RequestFailure.ATTEMPTS, requests.get());
    }
}
