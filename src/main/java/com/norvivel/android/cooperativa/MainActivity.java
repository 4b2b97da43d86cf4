/*
 * Hosts the signed-in screens in one container, swapping fragments into mainFrameLayout as the
 * user moves between accounts, cards, loans, transfers, merchant payments and the other sections
 * picked from a popup menu. Each navigation method builds a fragment, puts the strings its caller
 * passes into an arguments Bundle, and commits a replace transaction. List and form screens get a
 * back stack entry. The loan, card and transfer confirmations, and the lists reached from them,
 * get none and record noBackStackDepth instead. onBackPressed checks which kept fragment instance
 * is visible to choose between popping and reopening the merchants list. A five-minute
 * java.util.Timer, restarted on user input and lifecycle changes, sends the user to the login
 * screen when it fires.
 */
package com.norvivel.android.cooperativa;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norvivel.android.cooperativa.Fragments.CertificadosFragment;
import com.norvivel.android.cooperativa.Fragments.ComercioFragment;
import com.norvivel.android.cooperativa.Fragments.ComercioHistoricoFragment;
import com.norvivel.android.cooperativa.Fragments.ContactanosFragment;
import com.norvivel.android.cooperativa.Fragments.CuentasFragment;
import com.norvivel.android.cooperativa.Fragments.FinalNewTransPosFragment;
import com.norvivel.android.cooperativa.Fragments.FinalPagoTarjetaFragment;
import com.norvivel.android.cooperativa.Fragments.FinalizarPagoPrestamoFragment;
import com.norvivel.android.cooperativa.Fragments.FinalizarPagosPayFragment;
import com.norvivel.android.cooperativa.Fragments.FinalizarTransferenciaCuentasFragment;
import com.norvivel.android.cooperativa.Fragments.HistorialFragment;
import com.norvivel.android.cooperativa.Fragments.InfoTarjetaFragment;
import com.norvivel.android.cooperativa.Fragments.NewConsultaFijosFragment;
import com.norvivel.android.cooperativa.Fragments.NewConsultaInactFragment;
import com.norvivel.android.cooperativa.Fragments.NewConsultaVariableFragment;
import com.norvivel.android.cooperativa.Fragments.NuevaTransPosFragment;
import com.norvivel.android.cooperativa.Fragments.PagarPrestamoFragment;
import com.norvivel.android.cooperativa.Fragments.PagosPayFragment;
import com.norvivel.android.cooperativa.Fragments.PrestamoHistorialFragment;
import com.norvivel.android.cooperativa.Fragments.PrestamosFragment;
import com.norvivel.android.cooperativa.Fragments.SuspensionPagoIndividualFragment;
import com.norvivel.android.cooperativa.Fragments.SuspensionPagoRangoFragment;
import com.norvivel.android.cooperativa.Fragments.TarjetasAtmFragment;
import com.norvivel.android.cooperativa.Fragments.TarjetasDeCreditoFragment;
import com.norvivel.android.cooperativa.Fragments.TransferenciaCuentasFragment;
import com.norvivel.android.cooperativa.Fragments.TransferenciaPostdatadaFragment;
import com.norvivel.android.cooperativa.Fragments.TransferenciasFragment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {

    /**
     * Looked up in onCreate from R.id.toolTitle, so it is null before that.
     */
    public TextView tooltitle;
    /**
     * Holds the transaction last begun by a navigation method. Every method overwrites it and
     * commits at once, so between calls it never holds an open transaction.
     */
    public FragmentTransaction fragmentTransaction;
    /**
     * These kept instances exist so onBackPressed can call isVisible() on them. onCreate creates
     * every one, so that check never meets null. The methods that show one of these screens store
     * the new instance here first, so the check refers to the fragment actually on screen.
     */
    HistorialFragment historialFragment;
    InfoTarjetaFragment infoTarjetaFragment;
    ComercioHistoricoFragment comercioHistoricoFragment;
    NewConsultaVariableFragment newConsultaVariableFragment;
    NewConsultaInactFragment newConsultaInactFragment;
    NewConsultaFijosFragment newConsultaFijosFragment;
    PagosPayFragment pagosPayFragment;
    PrestamoHistorialFragment prestamoHistorialFragment;
    PagarPrestamoFragment pagarPrestamoFragment;
    TransferenciaCuentasFragment transferenciaCuentasFragment;
    TransferenciaPostdatadaFragment transferenciaPostdatadaFragment;
    NuevaTransPosFragment nuevaTransPosFragment;
    ImageButton popup;
    FrameLayout layout;
    /**
     * Same object as this, kept so the anonymous listeners in onCreate can reach the activity's
     * resources and use it as the popup's context.
     */
    MainActivity mainActivity;

    /**
     * Inactivity limit in milliseconds: 300000 ms is 300 s, which is five minutes.
     */
    int timeout = 300000;
    /**
     * Back stack depth when a screen was last shown without a back stack entry (a confirmation, or
     * the list it leads to). Popping an entry from below it would lay that entry's old screen over
     * it, so onBackPressed pops only entries added after it.
     */
    int noBackStackDepth;
    /**
     * Null once the session is over (timeout, salir or onDestroy). resetTimer and the lifecycle
     * hooks test it, so a finished session is never scheduled again.
     */
    Timer timer;
    public static String numSocio;
    /**
     * The pending task. A TimerTask can be scheduled only once and a cancelled Timer accepts no
     * more tasks, which is why resetTimer builds both anew.
     */
    LogoutTimer logoutTimer;

    /**
     * Returns the static value read in onCreate. prestamoListPagarPressed passes it to the loan
     * payment screen.
     */
    public String getNumsocio() {
        return numSocio;
    }

    // Restarts the inactivity countdown that signs the user out
    public void resetTimer() {
        // Does nothing while timer is null, so no countdown starts after sign-out or destroy.
        // Otherwise the old countdown is dropped and a full new one begins. For example, a touch
        // at minute 4 moves sign-out from minute 5 to minute 9.
        if (timer != null)
        {
            timer.cancel();
            timer = new Timer();
            logoutTimer = new LogoutTimer();
            timer.schedule(logoutTimer, timeout);
            Log.d("reset", "RESET");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Restarting here makes the five minutes count from when the screen left the foreground,
        // not from the last touch.
        if (timer != null)
        {
            resetTimer();
            Log.d("pause", "PAUSE");
        }
    }

    @Override
    protected void onStop(){
        // Restarts again once the screen is fully hidden, so the countdown runs from the later of
        // pause and stop.
        super.onStop();
        if (timer != null)
        {
            resetTimer();
        }
    }

    @Override
    protected void onResume() {
        // Returning gives a full new timeout. If the countdown already fired while away, timer is
        // null and this activity was finished, so nothing is scheduled.
        super.onResume();
        if (timer != null)
        {
            resetTimer();
            Log.d("OnResume", "NOT NULL");
        }
        Log.d("OnResume", "In ON RESUME");
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A destroyed screen (e.g. recreated on rotation) must not sign out later on its old
        // countdown; a recreated one starts its own in onCreate.
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onUserInteraction() {
        // The framework calls this for every touch, key or trackball event on this activity before
        // dispatching it, so any input here restarts the countdown.
        resetTimer();
        super.onUserInteraction();
    }

    // Sends the user back to the login screen once the inactivity timeout expires
    private class LogoutTimer extends TimerTask {

        @Override
        public void run() {
            // Clearing the field first keeps later onPause, onStop or onResume calls on this
            // finishing activity from starting a new countdown.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            Intent intent = new Intent(MainActivity.this, NewLoginActivity.class);
            // The "signedOut" extra marks this exit as the timeout. salir opens the same screen
            // without it.
            intent.putExtra("signedOut", "yes");
            startActivity(intent);
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No saved fragments are restored: they would attach before tooltitle exists and under the
        // new first screen, so a recreated screen (e.g. on rotation) starts again at the accounts.
        super.onCreate(null);
        // Only after setContentView can the views below be found. tooltitle and layout are read by
        // later code, and layout's foreground must exist before the popup uses it.
        setContentView(R.layout.activity_main);

        tooltitle = (TextView) findViewById(R.id.toolTitle);
        layout = (FrameLayout)findViewById(R.id.mainMenu);
        Drawable foreground = layout.getForeground();
        // The container's foreground is the dim overlay shown while the popup menu is open. Alpha
        // 0 hides it at start.
        foreground.setAlpha(0);

        // The launching intent must carry extras, or getExtras() returns null and this line
        // throws. A missing "numSocio" key yields null, which is logged as "null" and stored
        // as-is.
        String socio = getIntent().getExtras().getString("numSocio");
        Log.d("SOCIO", String.valueOf(socio));
        numSocio = getIntent().getExtras().getString("numSocio");

        FragmentManager fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        // Uses add, not replace, and no back stack entry. On this first screen the stack is empty
        // and noBackStackDepth is 0, so Back finds nothing to pop and the activity stays open.
        fragmentTransaction.add(R.id.mainFrameLayout, new CuentasFragment());
        fragmentTransaction.commit();

        // Created before any Back press can arrive. A fragment that was never added reports
        // isVisible() false, so these only match once a navigation method shows them.
        historialFragment = new HistorialFragment();
        infoTarjetaFragment = new InfoTarjetaFragment();
        comercioHistoricoFragment = new ComercioHistoricoFragment();
        newConsultaVariableFragment = new NewConsultaVariableFragment();
        newConsultaFijosFragment = new NewConsultaFijosFragment();
        newConsultaInactFragment = new NewConsultaInactFragment();
        pagosPayFragment = new PagosPayFragment();
        prestamoHistorialFragment = new PrestamoHistorialFragment();
        pagarPrestamoFragment = new PagarPrestamoFragment();
        transferenciaCuentasFragment = new TransferenciaCuentasFragment();
        transferenciaPostdatadaFragment = new TransferenciaPostdatadaFragment();
        nuevaTransPosFragment = new NuevaTransPosFragment();

        mainActivity = this;
        // Starts the first countdown. From here until sign-out or destroy, timer is non-null,
        // which is what lets resetTimer and the lifecycle hooks restart it.
        timer = new Timer();
        logoutTimer = new LogoutTimer();
        timer.schedule(logoutTimer, timeout);


        popup = (ImageButton) findViewById(R.id.popup);
        popup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Drawable foreground = layout.getForeground();
                // Alpha 180 of 255 dims the content under the open menu. onDismiss sets it back to
                // 0.
                foreground.setAlpha(180);
                // Window.setStatusBarColor exists only from API 21 (LOLLIPOP), hence the version
                // check here and in onDismiss.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    Window window = getWindow();
                    window.setStatusBarColor(mainActivity.getResources().getColor(R.color.dimYellow));
                }
                // Anchored to the menu button, so the menu opens next to it.
                PopupMenu popupMenu = new PopupMenu(mainActivity, popup);
                popupMenu.getMenuInflater().inflate(R.menu.pop_menu, popupMenu.getMenu());

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Items are matched by their displayed title, so a title changed in
                        // R.menu.pop_menu, for example by translation, no longer matches and that
                        // item does nothing. The titles are distinct, so at most one branch runs.
                        if (Objects.equals(item.getTitle(), "Tarjetas Crédito")){
                            getTarjetas();
                        }
                        if (Objects.equals(item.getTitle(), "Tarjetas ATM")){
                            getTarjetasATM();
                        }
                        if (Objects.equals(item.getTitle(), "Préstamos")){
                            getPrestamos();
                        }
                        if (Objects.equals(item.getTitle(), "Cuentas")){
                            getCuentas();
                        }
                        if (Objects.equals(item.getTitle(), "Localidades")){
                            getLocalidad();
                        }
                        if (Objects.equals(item.getTitle(), "Contactos")){
                            getContactanos();
                        }
                        if (Objects.equals(item.getTitle(), "Comercios")){
                            getComercios();
                        }
                        if (Objects.equals(item.getTitle(), "Transferencias")){
                            getTransferencias();
                        }
                        if (Objects.equals(item.getTitle(), "Certificados")){
                            getCertificados();
                        }
                        // Ends the session at once. The other items only change the screen.
                        if (Objects.equals(item.getTitle(), "Salir")){
                            salir();
                        }
                        if (Objects.equals(item.getTitle(), "Suspensión de Pagos")){
                            getSuspensionPagos();
                        }
                        // Returns true for every click, so the click counts as handled even when
                        // no title matched.
                        return true;
                    }
                });
                // Must run before show() to take effect on the menu being displayed.
                setForceShowIcon(popupMenu);
                popupMenu.show();
                // Runs whenever the menu closes, whether an item was picked or the user touched
                // outside. It undoes the dimming and the status bar colour set above.
                popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu menu) {
                        Drawable foreground = layout.getForeground();
                        foreground.setAlpha(0);

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            Window window = getWindow();
                            window.setStatusBarColor(mainActivity.getResources().getColor(R.color.colorPrimaryDark));
                        }
                    }
                });
            }
        });


    }

    public void getSuspensionPagos() {
        // Shared pattern of the list and form screens: replace whatever fills mainFrameLayout, tag
        // it, and add a back stack entry so a pop brings the previous screen back. For example,
        // accounts → suspension leaves one entry, and Back returns to accounts.
        FragmentManager fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.mainFrameLayout, new SuspensionPagoIndividualFragment(), "SUSPENSIONPAGOS");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void getTarjetasATM() {
        FragmentManager fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.mainFrameLayout, new TarjetasAtmFragment(), "TARJETASATM");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void salir() {
        // Each popBackStack call only queues a pop, so the count stays the same while the loop
        // runs. The loop queues one pop per entry; with 3 entries it queues 3 pops.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            for (int i = 0; i < getFragmentManager().getBackStackEntryCount(); ++i) {
                getFragmentManager().popBackStack();
            }
        }
        // Cancelling before leaving keeps the countdown from firing later and opening the login
        // screen a second time.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Unlike the timeout path, no "signedOut" extra is sent.
        startActivity(new Intent(MainActivity.this, NewLoginActivity.class));
        finish();
    }

    public void getCertificados() {
        FragmentManager fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.mainFrameLayout, new CertificadosFragment(), "Certificados");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void getTransferencias() {
        FragmentManager fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.mainFrameLayout, new TransferenciasFragment(), "TRANSFERENCIAS");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void getTransferenciasFromFinal() {
        // Same list as getTransferencias but with no back stack entry. The depth recorded below
        // keeps onBackPressed's last branch from popping entries from beneath this screen.
        FragmentManager fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.mainFrameLayout, new TransferenciasFragment(), "TRANSFERENCIAS");
        fragmentTransaction.commit();
        // commit() only schedules the transaction, but it adds no entry, so the count read here is
        // the depth this screen sits at either way.
        noBackStackDepth = fragmentManager.getBackStackEntryCount();
    }

    public void getComercios() {
        FragmentManager fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.mainFrameLayout, new ComercioFragment(), "COMERCIOS");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void getComerciosFromConsulta() {
        // Shows the merchants list with no back stack entry and records the depth, the same way
        // getTransferenciasFromFinal does.
        FragmentManager fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.mainFrameLayout, new ComercioFragment(), "COMERCIOS");
        fragmentTransaction.commit();
        noBackStackDepth = fragmentManager.getBackStackEntryCount();
    }

    public void getContactanos() {
        FragmentManager fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.mainFrameLayout, new ContactanosFragment(), "CONTACTANOS");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void getLocalidad() {
        // Opens a separate activity and leaves this one's fragment stack untouched. Input there
        // does not reach this activity's onUserInteraction, so the countdown started by
        // onPause/onStop keeps running meanwhile.
        Intent intent = new Intent(MainActivity.this, LocalidadesActivity.class);
        startActivity(intent);
    }

    public void getCuentas() {
        // Puts a new accounts screen on top with its own entry, so Back returns to the screen it
        // was opened from.
        CuentasFragment cuentasFragment = new CuentasFragment();
        FragmentManager fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.mainFrameLayout, cuentasFragment, "CUENTAS");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void getHistorial(String acctNum, String nombreCuenta, String balance) {
        // Stored in the field before it is shown, so onBackPressed's first check finds it. The
        // three strings reach the fragment under the keys used below.
        historialFragment = new HistorialFragment();
        Bundle bundle = new Bundle();
        bundle.putString("acctNum", acctNum);
        bundle.putString("nombreCuenta", nombreCuenta);
        bundle.putString("balance", balance);
        historialFragment.setArguments(bundle);

        FragmentManager fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.mainFrameLayout, historialFragment, "HISTORIAL");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void getTarjetas() {
        FragmentManager fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.mainFrameLayout, new TarjetasDeCreditoFragment(), "TARJETAS");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * No back stack entry: used after a payment so Back never returns to the payment screens.
     */
    public void getTarjetasFromPay() {
        // Card list shown after a payment. The recorded depth below is what onBackPressed's last
        // branch compares against.
        FragmentManager fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.mainFrameLayout, new TarjetasDeCreditoFragment(), "TARJETAS");
        fragmentTransaction.commit();
        noBackStackDepth = fragmentManager.getBackStackEntryCount();
    }

    public void getPrestamosFromPay() {
        // Loan list shown after a loan payment, with no back stack entry, recording the depth as
        // getTarjetasFromPay does.
        FragmentManager fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.mainFrameLayout, new PrestamosFragment(), "PRESTAMOS");
        fragmentTransaction.commit();
        noBackStackDepth = fragmentManager.getBackStackEntryCount();
    }

    public void getPrestamos() {
        FragmentManager fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.mainFrameLayout, new PrestamosFragment(), "PRESTAMOS");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void prestamoListPagarPressed(String acctNum, String iid, String anum) {

        // The fragment gets the member number from getNumsocio() under "socio", plus iid under
        // "IID" and anum under "anum".
        pagarPrestamoFragment = new PagarPrestamoFragment();
        Bundle bundle = new Bundle();
        bundle.putString("socio", getNumsocio());
        bundle.putString("IID", iid);
        bundle.putString("anum", anum);
        pagarPrestamoFragment.setArguments(bundle);

        FragmentManager fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.mainFrameLayout, pagarPrestamoFragment, "PAGARPRESTAMO");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

    }

    public void prestamoListHistorialPressed(String anum){

        // Only anum is passed. The new instance is stored so onBackPressed can see it and pop one
        // entry.
        prestamoHistorialFragment = new PrestamoHistorialFragment();
        Bundle bundle = new Bundle();
        bundle.putString("anum", anum);
        prestamoHistorialFragment.setArguments(bundle);

        FragmentManager fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.mainFrameLayout, prestamoHistorialFragment, "PAGARPRESTAMO");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();


    }

    public void getInfoTarjeta(String anum, String iid) {
        // Stored before showing so the isVisible() check in onBackPressed refers to this instance.
        infoTarjetaFragment = new InfoTarjetaFragment();
        Bundle bundle = new Bundle();
        bundle.putString("anum", anum);
        bundle.putString("iid", iid);
        infoTarjetaFragment.setArguments(bundle);

        FragmentManager fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.mainFrameLayout, infoTarjetaFragment, "INFOTARJETA");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }


    // Uses reflection on the menu's internal popup helper so item icons are shown
    public static void setForceShowIcon(PopupMenu popupMenu) {
        // Walks PopupMenu's declared fields for one named "mPopup", then calls a public
        // setForceShowIcon(boolean) on the object stored there. Catching Throwable means any
        // failure, such as no such field, no such method, or a null value, just leaves the menu
        // without icons instead of crashing.
        try {
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields){
                if ("mPopup".equals(field.getName())){
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    // Looks the class up by the helper's runtime class name, giving the class
                    // whose public methods are searched next.
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    // Stops at the first matching field, since the icons are already on.
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces without addToBackStack, so Back from the confirmation never goes back into the
     * payment form.
     */
    public void FinalizarPagoDePrestamo(String crc, String anum, String fechaModulo, String acctNum, String totalPay, String acctName) {

        // The six strings reach the confirmation under the keys given below.
        FinalizarPagoPrestamoFragment finalizarPagoPrestamoFragment = new FinalizarPagoPrestamoFragment();
        Bundle bundle = new Bundle();

        bundle.putString("anum", anum);
        bundle.putString("fechaModulo", fechaModulo);
        bundle.putString("acctNum", acctNum);
        bundle.putString("totalPay", totalPay);
        bundle.putString("crc", crc);
        bundle.putString("acctName", acctName);

        finalizarPagoPrestamoFragment.setArguments(bundle);

        FragmentManager fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.mainFrameLayout, finalizarPagoPrestamoFragment, "FINALIZARPAGARPRESTAMO");
        fragmentTransaction.commit();
        // Example: accounts → loans → pay form leaves 2 entries. The confirmation replaces the
        // form without adding one, so 2 is stored here. Back then finds no kept fragment visible,
        // and 2 > 2 fails in the last branch, so the confirmation stays.
        noBackStackDepth = fragmentManager.getBackStackEntryCount();

    }

    public void PagarTarjeta(String anum, String acctnum, String total) {
        // Card payment confirmation, shown like FinalizarPagoDePrestamo with no back stack entry,
        // and recording the depth.
        FinalPagoTarjetaFragment finalPagoTarjetaFragment = new FinalPagoTarjetaFragment();
        Bundle bundle = new Bundle();
        bundle.putString("anum", anum);
        bundle.putString("acctnum", acctnum);
        bundle.putString("total", total);
        finalPagoTarjetaFragment.setArguments(bundle);

        FragmentManager fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.mainFrameLayout, finalPagoTarjetaFragment, "FINALPAGOTARJETA");
        fragmentTransaction.commit();
        noBackStackDepth = fragmentManager.getBackStackEntryCount();

    }

    public void getTransfereciaDeCuentas() {
        // Stored in the field so onBackPressed's transfer check sees it and pops back to the
        // transfer list.
        transferenciaCuentasFragment = new TransferenciaCuentasFragment();
        FragmentManager fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.mainFrameLayout, transferenciaCuentasFragment, "TRANSFERENCIACUENTAS");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void FinalizarTransfereciaCuenta(String origen, String destino, String cantidad, String fecha) {

        // Account transfer confirmation with no back stack entry. The four strings are passed
        // under their parameter names.
        FinalizarTransferenciaCuentasFragment finalizarTransferenciaCuentasFragment = new FinalizarTransferenciaCuentasFragment();
        Bundle bundle = new Bundle();
        bundle.putString("origen", origen);
        bundle.putString("destino", destino);
        bundle.putString("cantidad", cantidad);
        bundle.putString("fecha", fecha);
        finalizarTransferenciaCuentasFragment.setArguments(bundle);

        FragmentManager fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.mainFrameLayout, finalizarTransferenciaCuentasFragment, "FINALIZARTRANFERENCIACUENTA");
        fragmentTransaction.commit();
        noBackStackDepth = fragmentManager.getBackStackEntryCount();
    }

    public void getTransfereciaPosdata() {
        // Stored in the field so onBackPressed treats this as a transfer screen and pops one
        // entry.
        transferenciaPostdatadaFragment = new TransferenciaPostdatadaFragment();
        FragmentManager fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.mainFrameLayout, transferenciaPostdatadaFragment, "TRANSFERENCIAPOSDATA");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void getNewTransPos() {
        // Stored in the field so onBackPressed's transfer check covers this form as well.
        nuevaTransPosFragment = new NuevaTransPosFragment();
        FragmentManager fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.mainFrameLayout, nuevaTransPosFragment, "TRANSFERENCIAPOSDATA");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void FinalizarTransferenciaPos(String origen, String destino, String cantidad, String desde, String hasta, String frec, String oriDESC, String destDESC) {

        // Confirmation for the form shown by getNewTransPos. The eight strings, including the
        // oriDESC and destDESC texts, go in under their parameter names, and no back stack entry
        // is added.
        FinalNewTransPosFragment finalNewTransPosFragment = new FinalNewTransPosFragment();
        Bundle bundle = new Bundle();
        bundle.putString("origen", origen);
        bundle.putString("destino", destino);
        bundle.putString("cantidad", cantidad);
        bundle.putString("desde", desde);
        bundle.putString("hasta", hasta);
        bundle.putString("frec", frec);
        bundle.putString("oriDESC", oriDESC);
        bundle.putString("destDESC", destDESC);
        finalNewTransPosFragment.setArguments(bundle);

        FragmentManager fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.mainFrameLayout, finalNewTransPosFragment, "FINALNEWTRANSPROS");
        fragmentTransaction.commit();
        noBackStackDepth = fragmentManager.getBackStackEntryCount();
    }

    public void getComercioHistorico() {
        // Stored in the field so Back from this screen pops one entry through onBackPressed's
        // third check.
        comercioHistoricoFragment = new ComercioHistoricoFragment();
        FragmentManager fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.mainFrameLayout, comercioHistoricoFragment, "PAGOSVARIABLES");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void getPagosPay(String comercio, String cuenta, String nombreFactura, String cantidad, String payproc, String payseq) {
        // The six strings are bundled under their parameter names. payproc and payseq are handed
        // on later, when this screen calls finalizarPagosPay.
        Bundle bundle = new Bundle();
        bundle.putString("comercio", comercio);
        bundle.putString("cuenta", cuenta);
        bundle.putString("nombreFactura", nombreFactura);
        bundle.putString("cantidad", cantidad);
        bundle.putString("payproc", payproc);
        bundle.putString("payseq", payseq);

        // Stored before showing so onBackPressed's pagosPayFragment check refers to this instance.
        pagosPayFragment = new PagosPayFragment();
        pagosPayFragment.setArguments(bundle);

        FragmentManager fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.mainFrameLayout, pagosPayFragment, "PAGOSPAYFRAGMENT");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void finalizarPagosPay(String acctNum, String amount, String fecha, String payname, String payee, String payproc, String payseq){

        FinalizarPagosPayFragment finalizarPagosPayFragment = new FinalizarPagosPayFragment();
        Bundle bundle = new Bundle();

        bundle.putString("acctNum", acctNum);
        bundle.putString("amount", amount);
        bundle.putString("fecha", fecha);
        bundle.putString("payname", payname);
        bundle.putString("payee", payee);
        // A payproc of "2" is passed on as "3", and any other value is passed unchanged; for
        // example "2" becomes "3" and "1" stays "1". payproc must be non-null, since equals is
        // called on it.
        bundle.putString("payproc", (payproc.equals("2") ? "3" : payproc));
        bundle.putString("payseq", payseq);
        finalizarPagosPayFragment.setArguments(bundle);
        FragmentManager fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.mainFrameLayout, finalizarPagosPayFragment, "PAGOSVARIABLES");
        // This confirmation gets a back stack entry and leaves noBackStackDepth alone. No kept
        // field matches it, so Back pops it through the last branch of onBackPressed.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

    }

    public void getNewConsulta(){
        // Same fragment type as getFijos, but tagged "COMERCIOCONSULTA". Both store into
        // newConsultaFijosFragment, so Back from either reopens the merchants list.
        newConsultaFijosFragment = new NewConsultaFijosFragment();
        FragmentManager fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.mainFrameLayout, newConsultaFijosFragment, "COMERCIOCONSULTA");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void getVar() {
        // No tag. Back from this screen does not pop but calls getComercios.
        newConsultaVariableFragment = new NewConsultaVariableFragment();
        FragmentManager fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.mainFrameLayout, newConsultaVariableFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void getInact() {
        // No tag. As with getVar, Back from here reopens the merchants list.
        newConsultaInactFragment = new NewConsultaInactFragment();
        FragmentManager fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.mainFrameLayout, newConsultaInactFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void getFijos() {
        newConsultaFijosFragment = new NewConsultaFijosFragment();
        FragmentManager fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.mainFrameLayout, newConsultaFijosFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void getRango() {
        // No kept field matches this screen, so Back from it reaches the last branch of
        // onBackPressed and pops one entry.
        FragmentManager fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.mainFrameLayout, new SuspensionPagoRangoFragment());
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {

        // Only the screen now shown passes its isVisible() check, so at most one branch runs.
        if(historialFragment.isVisible()){
            // Each pop here restores the screen beneath, such as the accounts list under an
            // account history.
            getFragmentManager().popBackStack();
        }
        else if(infoTarjetaFragment.isVisible()){
            getFragmentManager().popBackStack();
        }
        else if (comercioHistoricoFragment.isVisible()){
            getFragmentManager().popBackStack();
        }
        else if (newConsultaInactFragment.isVisible() || newConsultaFijosFragment.isVisible() || newConsultaVariableFragment.isVisible()){
            // These three query screens do not pop: Back opens the merchants list as a new screen
            // with its own back stack entry, so each such Back makes the stack one entry deeper.
            getComercios();
        }
        else if (pagosPayFragment.isVisible()){
            getFragmentManager().popBackStack();
        }
        else if (prestamoHistorialFragment.isVisible()){
            getFragmentManager().popBackStack();
        }
        else if (pagarPrestamoFragment.isVisible()){
            getFragmentManager().popBackStack();
        }
        else if (transferenciaCuentasFragment.isVisible() || transferenciaPostdatadaFragment.isVisible() || nuevaTransPosFragment.isVisible()){
            // The three transfer forms pop back to the screen that opened them.
            getFragmentManager().popBackStack();
        }
        // Any other screen (Comercios, Tarjetas, Certificados, ...) pops one entry too.
        else if (getFragmentManager().getBackStackEntryCount() > noBackStackDepth) {
            // No branch calls super.onBackPressed, so Back never closes the activity. When nothing
            // matches and the count is not above noBackStackDepth, for example 0 entries on the
            // first accounts screen, the press is ignored. Leaving goes only through "Salir" or
            // the timeout.
            getFragmentManager().popBackStack();
        }
    }
}
