/*
 * Robolectric tests that drive MainActivity through its menus, views and dialogs and check the
 * bytes it writes to the shadow Bluetooth socket. iniciar builds the activity with the adapter
 * enabled. conectar takes the socket the shadow hands to any device, answers the device-list
 * request with PLACA and waits for the first message. enviado reads what the app wrote, placaDice
 * feeds board JSON back, and esperar polls while the connection thread works. ShadowDialog counts
 * every dialog shown during a test, so those counts include the startup info dialog.
 */
package com.dordemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Address of the board: elegirPlaca returns it as the chosen device, and elegirPlacaDeLaLista
     * bonds it as the second device.
     */
    static final String PLACA = "00:11:22:33:44:55";
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * Board side of the link, set by placa(); enviado and placaDice go through it, so placa() must
     * run before the app connects.
     */
    BluetoothSocket socket;

    MainActivity iniciar() {
        // Enabled adapter; bluetoothAlIniciar leaves it as it is and expects an enable request
        // instead.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** El socket que la sombra da a cualquier dispositivo: la placa al otro lado. */
    BluetoothSocket placa() throws Exception {
        return socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PLACA).createRfcommSocketToServiceRecord(null);
    }

    void elegirPlaca() {
        // The bluetooth menu item starts the device list for a result; receiveResult answers it
        // directly, as if the user had chosen PLACA.
        shadowOf(activity).clickMenuItem(R.id.menu_bluetooth);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, PLACA));
    }

    void conectar() throws Exception {
        placa();
        elegirPlaca();
        // Expected first message once the link opens. Reading it also drains the sink, so later
        // enviado calls see only newer bytes.
        assertEquals("5\n", enviado());
        // Once connected, the overflow icon tint must turn this color; desconectar, programarPin
        // and conexionRechazada expect white instead.
        assertEquals(filtro("#9bdf43"), icono());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void esperar(BooleanSupplier hecho) throws InterruptedException {
        // At most 300 rounds of 10 ms, about 3 s. On timeout it returns quietly and leaves the
        // failure to the caller's next assertion.
        for (int i = 0; i < 300 && !hecho.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Each round drains the main looper, so messages posted from the connection thread get
            // handled.
            idle();
        }
    }

    /** Lo que la app ha enviado a la placa desde la ultima lectura. */
    String enviado() throws Exception {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // Bytes are written from another thread, so it waits for the first ones and then reads
        // everything available at that moment.
        esperar(() -> disponible(sink) > 0);
        byte[] b = new byte[disponible(sink)];
        sink.read(b);
        return new String(b);
    }

    static int disponible(InputStream in) {
        try {
            // Errors count as empty because the BooleanSupplier in esperar cannot throw a checked
            // exception.
            return in.available();
        } catch (Exception e) {
            return 0;
        }
    }

    void placaDice(String json) throws Exception {
        // Bytes written here reach the app's input stream as if the board had sent them.
        shadowOf(socket).getInputStreamFeeder().write(json.getBytes());
    }

    ColorFilter icono() {
        // Color filter of the overflow item's icon, which these tests use as the connection
        // indicator.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_overflow).getIcon().getColorFilter();
    }

    static PorterDuffColorFilter filtro(String color) {
        // Same color and mode as the icon tint, so assertEquals can compare it with the icon's
        // filter.
        return new PorterDuffColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);
    }

    /** Pulsar un interruptor sin conexion muestra el dialogo de error. */
    void errorAlEnviar() {
        activity.findViewById(R.id.sw1).performClick();
        Dialog error = ShadowDialog.getLatestDialog();
        // Clicking sw1 without a connection must show the error dialog, which is recognized by its
        // msgErrorAccept view.
        assertTrue(error.isShowing());
        assertTrue(error.findViewById(R.id.msgErrorAccept) != null);
    }

    String texto(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void arranque() {
        iniciar();
        // Placeholders shown before any sensor message arrives.
        assertEquals("--.-- ºC", texto(R.id.temperatura));
        assertEquals("--.-- %", texto(R.id.humedad));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // Accepting the startup info dialog must store msgInfo as false.
        info.findViewById(R.id.msgInfoAccept).performClick();
        assertFalse(info.isShowing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("msgInfo", true));
        iniciar();
        // Still one dialog, the first one: with msgInfo false, a second start shows none.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void enviarSinConexionMuestraUnSoloError() {
        iniciar();
        errorAlEnviar();
        // A second click without a connection; the total of 2 is the info dialog plus a single
        // error dialog.
        activity.findViewById(R.id.sw2).performClick();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void salir() {
        iniciar();
        shadowOf(activity).clickMenuItem(R.id.action_salir);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothAlIniciar() {
        // Without Bluetooth support, create must finish the activity and show the no_disponible
        // toast. Support is restored for the rest of the test.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity sinAdaptador = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(sinAdaptador.isFinishing());
        assertEquals(sinAdaptador.getString(R.string.no_disponible), ShadowToast.getTextOfLatestToast());
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);

        // A fresh activity for each answer, and each must ask to enable Bluetooth. Only the last
        // one, answered OK, is checked for staying open.
        for (int respuesta : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent pedir = shadowOf(activity).getNextStartedActivity();
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, pedir.getAction());
            shadowOf(activity).receiveResult(pedir, respuesta, null);
        }
        assertFalse(activity.isFinishing());
        // con el servicio creado, enviar sin conexion muestra el error
        errorAlEnviar();
    }

    @Test
    public void colores() throws Exception {
        iniciar();
        conectar();
        ((ColorPicker) activity.findViewById(R.id.picker1)).setColor(Color.rgb(200, 10, 0));
        // Channels are sent as 255 minus their value, so 200,10,0 becomes 55,245,255. endsWith
        // allows earlier messages in the same read.
        assertTrue(enviado().endsWith("1,1,55,245,255\n"));
        activity.findViewById(R.id.powerRGB1).performClick();
        // Power off sends 255,255,255, which under the same inversion is black; a second click
        // restores the previous color.
        assertEquals("1,1,255,255,255\n", enviado());
        activity.findViewById(R.id.powerRGB1).performClick();
        assertEquals("1,1,55,245,255\n", enviado());
        ((ColorPicker) activity.findViewById(R.id.picker2)).setColor(Color.rgb(0, 0, 255));
        // Blue 0,0,255 inverts to 255,255,0 on channel 2.
        assertTrue(enviado().endsWith("1,2,255,255,0\n"));
        activity.findViewById(R.id.powerRGB2).performClick();
        assertEquals("1,2,255,255,255\n", enviado());
    }

    @Test
    public void interruptores() throws Exception {
        iniciar();
        conectar();
        // sw1 is clicked twice. The second field is the switch index 0 to 3, and the repeat click
        // on sw1 turns the last field from 0 to 1.
        for (int id : new int[] {R.id.sw1, R.id.sw2, R.id.sw3, R.id.sw4, R.id.sw1}) {
            activity.findViewById(id).performClick();
        }
        assertEquals("2,0,0\n2,1,0\n2,2,0\n2,3,0\n2,0,1\n", enviado());
    }

    @Test
    public void sincronizaConLaPlaca() throws Exception {
        iniciar();
        conectar();
        // Board state, type 1, arrives inverted as well: rgb1 0,255,255 sets picker1 to red, rgb2
        // 255,0,255 sets picker2 to green, and sw 0,1,1,0 leaves sw1 and sw4 checked.
        placaDice("{\"type\":1,\"rgb1\":[0,255,255],\"rgb2\":[255,0,255],\"sw\":[0,1,1,0]}");
        ColorPicker picker2 = activity.findViewById(R.id.picker2);
        // Waits until the message has been applied on the main thread before checking.
        esperar(() -> picker2.getColor() == Color.GREEN);
        assertEquals(Color.RED, ((ColorPicker) activity.findViewById(R.id.picker1)).getColor());
        assertEquals(Color.GREEN, picker2.getColor());
        boolean[] encendidos = {true, false, false, true};
        int[] ids = {R.id.sw1, R.id.sw2, R.id.sw3, R.id.sw4};
        for (int i = 0; i < 4; i++) {
            assertEquals(encendidos[i], ((ToggleButton) activity.findViewById(ids[i])).isChecked());
        }
        // Sensor message, type 2: datos holds temperature and humidity, each shown with one
        // decimal.
        placaDice("{\"type\":2,\"datos\":[29,36]}");
        esperar(() -> texto(R.id.humedad).startsWith("36"));
        assertEquals("29.0 ºC", texto(R.id.temperatura));
        assertEquals("36.0 %", texto(R.id.humedad));
    }

    @Test
    public void desconectar() throws Exception {
        iniciar();
        conectar();
        // Pausing must send "4\n"; after resume, the disconnect menu sends it again.
        controller.pause();
        assertEquals("4\n", enviado());
        controller.resume();
        shadowOf(activity).clickMenuItem(R.id.menu_desconectar);
        assertEquals("4\n", enviado());
        // Lets the state change posted by stop() reach the activity before the icon is checked.
        idle();
        assertEquals(filtro("#ffffff"), icono());
    }

    @Test
    public void programarPin() throws Exception {
        iniciar();
        conectar();
        shadowOf(activity).clickMenuItem(R.id.menu_programar);
        AlertDialog pin = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) pin.findViewById(R.id.pin)).setText("1234");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The PIN is sent as "3,<pin>", after which the link is expected to drop and the icon to
        // turn white.
        assertEquals("3,1234\n", enviado());
        idle();
        assertEquals(filtro("#ffffff"), icono());
    }

    @Test
    public void conexionRechazada() throws Exception {
        iniciar();
        // The socket is closed before the app uses it, so the connect fails; the icon must stay
        // white and sending must still report the error.
        placa().close(); // la placa rechaza la conexion
        elegirPlaca();
        esperar(() -> filtro("#ffffff").equals(icono()));
        assertEquals(filtro("#ffffff"), icono());
        errorAlEnviar();
    }

    @Test
    public void elegirPlacaDeLaLista() throws Exception {
        BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice otra = adaptador.getRemoteDevice("66:77:88:99:AA:BB");
        // LinkedHashSet fixes the order, so PLACA is row 1 of the list.
        shadowOf(adaptador).setBondedDevices(new LinkedHashSet<>(Arrays.asList(otra, adaptador.getRemoteDevice(PLACA))));
        placa();
        iniciar();
        shadowOf(activity).clickMenuItem(R.id.menu_bluetooth);
        Intent pedir = shadowOf(activity).getNextStartedActivity();
        DeviceListActivity lista = Robolectric.buildActivity(DeviceListActivity.class, pedir).setup().get();
        assertEquals(2, lista.getListAdapter().getCount());
        // Tapping row 1 must finish the list with PLACA as its result, and feeding that back to
        // MainActivity must open the link.
        lista.getListView().performItemClick(null, 1, 1);
        assertTrue(lista.isFinishing());
        Intent elegida = shadowOf(lista).getResultIntent();
        assertEquals(PLACA, elegida.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
        shadowOf(activity).receiveResult(pedir, shadowOf(lista).getResultCode(), elegida);
        assertEquals("5\n", enviado());
    }

    @Test
    public void configuracion() throws Exception {
        iniciar();
        shadowOf(activity).clickMenuItem(R.id.action_configuracion);
        // MainActivity is paused and stopped while the settings are open, then restarted so that
        // the changed preferences apply.
        controller.pause().stop();
        Intent abrir = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), abrir.getComponent().getClassName());
        ActivityController<SettingsActivity> ajustes = Robolectric.buildActivity(SettingsActivity.class, abrir).setup();
        ((CheckBoxPreference) ajustes.get().findPreference("tipGrade")).setChecked(true);
        ((CheckBoxPreference) ajustes.get().findPreference("tipoLed")).setChecked(true);
        ((CheckBoxPreference) ajustes.get().findPreference("msgInfo")).setChecked(false);
        ajustes.pause().stop().destroy();
        controller.restart().resume();
        conectar();
        placaDice("{\"type\":2,\"datos\":[29,36]}");
        // With tipGrade on, the temperature is shown in Fahrenheit: 29 × 9/5 + 32 = 84.2.
        esperar(() -> texto(R.id.temperatura).startsWith("84"));
        assertEquals("84.2 ºF", texto(R.id.temperatura));
        ((ColorPicker) activity.findViewById(R.id.picker1)).setColor(Color.rgb(200, 10, 0));
        // With tipoLed on, the color is sent as is, without inversion.
        assertTrue(enviado().endsWith("1,1,200,10,0\n"));
        iniciar();
        // With msgInfo off, a new start adds no dialog; the single dialog counted comes from the
        // first start.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void informacion() {
        iniciar();
        shadowOf(activity).clickMenuItem(R.id.menu_info);
        Intent abrir = shadowOf(activity).getNextStartedActivity();
        Info info = Robolectric.buildActivity(Info.class, abrir).setup().get();
        TextView texto = info.findViewById(R.id.info_texto);
        // The info text must match the info_texto string and be visible.
        assertEquals(info.getString(R.string.info_texto), texto.getText().toString());
        assertTrue(texto.isShown());
        ((ViewGroup) texto.getParent()).getChildAt(1).performClick();
        // Clicking the text's sibling at index 1 must close the screen, as volver does.
        assertTrue(info.isFinishing());
    }
}
