/*
 * Turns the controls on this screen into short comma-separated text commands, each ending in a
 * newline and sent through BluetoothService, and turns JSON replies into updates of the controls
 * and the temperature and humidity readout. The two color pickers and their power toggles send RGB
 * commands, and the four switch toggles send switch commands. onStart reads the preferences and
 * then either asks for Bluetooth to be enabled or creates the service. The connection itself is
 * made from the result of DeviceListActivity. mHandler tracks the connection state and requests
 * the board's state on connect, and a save-state command is sent before pausing, destroying or
 * disconnecting.
 */
package com.dordemex;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Each outgoing command starts with one of these codes as its first comma-separated field,
     * followed by that action's arguments.
     */
    private static final String ACTION_RGB = "1";
    private static final String ACTION_SW_CHANGE = "2";
    private static final String ACTION_PROGRAMER_BLUETOOTH = "3";
    private static final String ACTION_SET_STATUS = "4";
    private static final String ACTION_GET_STATUS = "5";

    /**
     * Refreshed from preferences in every onStart. CATHODE_COMMON decides whether color channels
     * go out and come back as they are or inverted as 255 minus the value.
     */
    private Boolean FAHRENHEIT = false;
    private Boolean CATHODE_COMMON = false;
    private Boolean MENSAJE_INICIAL = true;

    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;


    private ColorPicker picker1, picker2;
    private StatusUtil statusUtil;
    private Menu miMenu;
    private StringBuffer mOutStringBuffer;

    ToggleButton powerRGB1, powerRGB2;
    ToggleButton sw1, sw2, sw3, sw4;
    Dialog error_conected;

    private String mConnectedDeviceName = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothService mBluetoothService = null;
    /**
     * When true, mHandler drops incoming reads.
     */
    private boolean paused = false;
    /**
     * Set and cleared by mHandler on STATE_CONNECTED and STATE_NONE; it decides whether a
     * save-state command is sent on pause, destroy and the disconnect menu.
     */
    private boolean connected = false;

    private static final boolean D = false;
    private static final String TAG = "MainBluetooth";

    // Message types sent from the BluetoothService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    // Key names received from the BluetoothService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        picker1 = findViewById(R.id.picker1);
        SVBar svBar1 = findViewById(R.id.svbar1);
        picker1.addSVBar(svBar1);
        // Any picker movement switches its power toggle on so the toggle matches what is being
        // sent. Each color change sends its own command for port 1.
        picker1.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
            public void onColorChanged(int color) {
                powerRGB1.setChecked(true);
                enviarColor(ACTION_RGB,1,color);
            }
        });

        picker2 = findViewById(R.id.picker2);
        SVBar svBar2 = findViewById(R.id.svbar2);
        picker2.addSVBar(svBar2);
        picker2.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
            public void onColorChanged(int color) {
                powerRGB2.setChecked(true);
                enviarColor(ACTION_RGB,2,color);
            }
        });

        powerRGB1 = findViewById(R.id.powerRGB1);
        // Turning the toggle on resends the picker's current color. Turning it off sends color 0,
        // which enviarColor writes as 0,0,0, or as 255,255,255 when CATHODE_COMMON is false.
        powerRGB1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(powerRGB1.isChecked())
                    enviarColor(ACTION_RGB,1,picker1.getColor());
                else
                    enviarColor(ACTION_RGB,1,0);
            }
        });

        powerRGB2 = findViewById(R.id.powerRGB2);
        powerRGB2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(powerRGB2.isChecked())
                    enviarColor(ACTION_RGB,2,picker2.getColor());
                else
                    enviarColor(ACTION_RGB,2,0);
            }
        });
        
        sw1 = findViewById(R.id.sw1);
        // A checked switch sends status 0 and an unchecked one sends 1, with zero-based indices
        // (sw1 is 0). setStatus uses the same mapping when the board reports back.
        sw1.setOnClickListener (new View.OnClickListener(){
            public void onClick(View v) {
                if(sw1.isChecked())
                    changeSW(0,0);
                else
                    changeSW(0,1);
            }
        });

        sw2 = findViewById(R.id.sw2);
        sw2.setOnClickListener (new View.OnClickListener(){
            public void onClick(View v) {
                if(sw2.isChecked())
                    changeSW(1,0);
                else
                    changeSW(1,1);
            }
        });

        sw3 = findViewById(R.id.sw3);
        sw3.setOnClickListener (new View.OnClickListener(){
            public void onClick(View v) {
                if(sw3.isChecked())
                    changeSW(2,0);
                else
                    changeSW(2,1);
            }
        });

        sw4 = findViewById(R.id.sw4);
        sw4.setOnClickListener (new View.OnClickListener(){
            public void onClick(View v) {
                if(sw4.isChecked())
                    changeSW(3,0);
                else
                    changeSW(3,1);
            }
        });

        // Verifica el soporte bluetooth
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // finish() does not return from onCreate, so the setup below still runs.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.no_disponible, Toast.LENGTH_LONG).show();
            finish();
        }



        // Starts with zero readings, so the first setDataSensorInterface call in onStart shows the
        // placeholder text.
        statusUtil = new StatusUtil();

    }

    @Override
    public void onStart(){
        super.onStart();

        // Lee las preferencias
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Read again on every start, so changes made in SettingsActivity take effect on return.
        this.FAHRENHEIT = pref.getBoolean("tipGrade",false);
        this.CATHODE_COMMON = pref.getBoolean("tipoLed",false);
        this.MENSAJE_INICIAL = pref.getBoolean("msgInfo",true);

        // The dialog's accept button stores msgInfo as false, so the dialog stops appearing once
        // it has been accepted.
        if(this.MENSAJE_INICIAL){ //primer uso de la app muestro un dialogo con instrucciones
            Dialog msgInfo = dialogMsgInfo();
            msgInfo.show();
        }
        // Redraws the readout with the last known values, so a changed temperature unit shows at
        // once.
        setDataSensorInterface();


        // Si, el bluetooth no está activado solicita que lo active
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);

        // De lo contrario lanza la configuracion
        } else {
            // The service is created only once; later starts keep the existing one and its
            // connection.
            if (mBluetoothService == null) setupService();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The connect case takes the address from DeviceListActivity and hands the device to the
        // service, and the outcome arrives later in mHandler as a state change. If the user
        // refuses to enable Bluetooth, the activity closes.
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                if (resultCode == Activity.RESULT_OK) {
                    String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                    // mBluetoothService must already exist here. It is created in onStart when
                    // Bluetooth is on, or after a successful enable request.
                    mBluetoothService.connect(device);
                }
                break;
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    setupService();
                } else {
                    finish();
                }
        }

    }

    private void setupService(){
        //Inicializa el servicio bluetooth
        mBluetoothService = new BluetoothService(mHandler);
        mOutStringBuffer = new StringBuffer("");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so statusIconBluetooth can tint the overflow icon later.
        miMenu=menu;
        getMenuInflater().inflate(R.menu.main, menu);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case R.id.action_configuracion:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.action_salir:
                finish();
                break;
            case R.id.menu_bluetooth:
                Intent serverIntent = new Intent(this, DeviceListActivity.class);
                startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
                break;
            case R.id.menu_desconectar:
                // The connection is stopped only if the save-state command was written.
                // sendMessage returns false when not connected, so nothing is stopped in that
                // case.
                if(connected)
                    if(saveStatus()) disconnectDevices();
                break;
            case R.id.menu_info:
                startActivity(new Intent(this, Info.class));
                break;
            case R.id.menu_programar:
                Dialog pin = dialogoPin();
                pin.show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tints the overflow icon green when connected and white otherwise. mutate() keeps the tint
     * off other users of the same drawable. If the menu is not created yet, or the lookup fails,
     * the catch shows a toast instead.
     */
    private void statusIconBluetooth(Boolean conectado){
        try{
            Drawable b = miMenu.findItem(R.id.menu_overflow).getIcon();
            b.mutate();
            if(conectado)
                b.setColorFilter(Color.parseColor("#9bdf43"), PorterDuff.Mode.SRC_ATOP);
            else
                b.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        }catch (Exception e){
            if(conectado)
                Toast.makeText(getApplicationContext(),"Conected", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(getApplicationContext(),"Disconected", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true whenever the service is connected, even for an empty message, which writes
     * nothing. When not connected it returns false and shows the error dialog only if none is
     * showing, so fast picker moves do not stack dialogs.
     */
    private Boolean sendMessage(String message) {
        Boolean resp = false;
        // Verifica si bluetooth esta conectado
        if (mBluetoothService.getState() != BluetoothService.STATE_CONNECTED) {
            if(error_conected == null){
                error_conected = dialogMsgError();
                error_conected.show();
            }else if(!error_conected.isShowing()){
                error_conected = dialogMsgError();
                error_conected.show();
            }

        }else{
            // Check that there's actually something to send
            if (message.length() > 0) {
                // Get the message bytes and tell the BluetoothService to write
                byte[] send = (message+'\n').getBytes();
                mBluetoothService.write(send);
                // se limpia el buffer
                mOutStringBuffer.setLength(0);
            }
            resp = true;
        }
        return resp;
    }

    /**
     * Example: color 0xFF3366 on port 1 gives r=255, g=51, b=102. With CATHODE_COMMON true this
     * sends "1,1,255,51,102"; otherwise it sends the inverted "1,1,0,204,153".
     */
    private Boolean enviarColor(String action, int puerto, int color){
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        String RGB;
        //1,puerto,r,g,b
        if(this.CATHODE_COMMON)
            RGB = action +","+puerto+","+r+","+g+","+b;
            else
            RGB = action +","+puerto+","+(255-r)+","+(255-g)+","+(255-b);

        return sendMessage(RGB);
    }

    /**
     * Example: unchecking sw3 sends "2,2,1".
     */
    private Boolean changeSW(int sw, int status){
        //2,0,1 -sw,status
        String mensaje = ACTION_SW_CHANGE+","+sw+","+status;
        return sendMessage(mensaje);
    }

    /**
     * The result tells the disconnect menu whether it may stop the connection.
     */
    private Boolean saveStatus(){
        //4 -> action save_estado;
        return sendMessage(ACTION_SET_STATUS);
    }

    /**
     * Sent on each switch to STATE_CONNECTED, so the controls can be synced from the reply that
     * setStatus parses.
     */
    private void getStatusArduino(){
        //5 -> action Get estado;
        sendMessage(ACTION_GET_STATUS);
    }


    /**
     * Each read must hold one complete JSON object. A malformed or partial message throws
     * JSONException, which is swallowed, so the update is dropped. A missing "type" gives optInt 0
     * and nothing changes. Colors are inverted back unless CATHODE_COMMON is true, mirroring
     * enviarColor.
     */
    private void setStatus(String msg){
        // type 1: {"type":1,"rgb1":[0,0,0],"rgb2":[0,0,0],"sw":[0,0,0,1]}
        // type 2: {"type":2,"datos":[29,36]}
        try{
            JSONObject jsonObj = new JSONObject(msg);
            int accion = jsonObj.optInt("type");

            if(accion==1){
                JSONArray rgb1 = jsonObj.getJSONArray("rgb1");
                JSONArray rgb2 = jsonObj.getJSONArray("rgb2");
                if(this.CATHODE_COMMON){
                    picker1.setColor(Color.rgb(rgb1.getInt(0),rgb1.getInt(1),rgb1.getInt(2)));
                    picker2.setColor(Color.rgb(rgb2.getInt(0),rgb2.getInt(1),rgb2.getInt(2)));
                }else{
                    picker1.setColor(Color.rgb(255-rgb1.getInt(0),255-rgb1.getInt(1),255-rgb1.getInt(2)));
                    picker2.setColor(Color.rgb(255-rgb2.getInt(0),255-rgb2.getInt(1),255-rgb2.getInt(2)));
                }

                JSONArray sw = jsonObj.getJSONArray("sw");
                // A reported 0 shows the switch as checked, matching the on-click mapping where
                // checked sends 0.
                if(sw.getInt(0) == 0) sw1.setChecked(true); else  sw1.setChecked(false);
                if(sw.getInt(1) == 0) sw2.setChecked(true); else  sw2.setChecked(false);
                if(sw.getInt(2) == 0) sw3.setChecked(true); else  sw3.setChecked(false);
                if(sw.getInt(3) == 0) sw4.setChecked(true); else  sw4.setChecked(false);
            }

            if(accion==2){
                JSONArray sensor = jsonObj.getJSONArray("datos");
                // Values are read as ints and stored as floats, then the readout is redrawn in the
                // current unit.
                statusUtil.setTemperatura(sensor.getInt(0));
                statusUtil.setHumedad(sensor.getInt(1));
                setDataSensorInterface();
            }


        }catch (JSONException e){
        }

    }

    /**
     * Chooses Fahrenheit or Celsius text from the preference flag and writes both values into
     * their TextViews.
     */
    private void setDataSensorInterface(){
        String humedad = statusUtil.getStringHumedad();
        String temperatura;
        if(this.FAHRENHEIT)
            temperatura = statusUtil.getStringGradosFahrenheit();
        else
            temperatura = statusUtil.getStringGradosCelsius();

        TextView t = findViewById(R.id.temperatura);
        t.setText(temperatura);
        TextView h = findViewById(R.id.humedad);
        h.setText(humedad);
    }


    /**
     * Created on the main thread, so its messages and the UI updates they trigger run there. Only
     * the connected and none states are acted on; other states and MESSAGE_TOAST are ignored.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    switch (msg.arg1) {
                        case BluetoothService.STATE_CONNECTED:
                            statusIconBluetooth(true);
                            connected = true;
                            getStatusArduino();
                            break;
                        case BluetoothService.STATE_NONE:
                            statusIconBluetooth(false);
                            connected = false;
                            break;
                    }
                    break;
                case MESSAGE_WRITE:
                    break;
                case MESSAGE_READ:
                    if(paused) return;
                    byte[] readBuf = (byte[]) msg.obj;
                    // arg1 holds the number of bytes read, and only that many are decoded because
                    // the buffer may be longer.
                    String readMessage = new String(readBuf, 0, msg.arg1);
                    setStatus(readMessage);
                    break;
                case MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    break;
            }
        }
    };


    private void disconnectDevices(){
        if(mBluetoothService != null) mBluetoothService.stop();
    }


    @Override
    public synchronized void onResume() {
        super.onResume();
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        // Runs on every pause while connected, so the board is told to save its state whenever the
        // screen leaves the foreground.
        if(connected)
            saveStatus();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The save command is sent before the service is stopped, so it is written while the
        // connection is still open.
        if(connected)
            saveStatus();

        if(mBluetoothService != null) mBluetoothService.stop();

    }


    private void showMessage(int descripcion) {
        Toast.makeText(this, descripcion, Toast.LENGTH_SHORT).show();
    }

    /**
     * Accepting sends "3," followed by the typed PIN; for example, 1234 gives "3,1234" and an
     * empty field gives "3,". It then disconnects whether or not the send succeeded. Cancel does
     * nothing.
     */
    private Dialog dialogoPin(){
        LayoutInflater inflador = getLayoutInflater();
        final View vista = inflador.inflate(R.layout.pin, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.titulo_pin);
        builder.setView(vista);
        final EditText textPin = vista.findViewById(R.id.pin);
        builder.setPositiveButton(R.string.pin_aceptar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String accion = ACTION_PROGRAMER_BLUETOOTH+","+textPin.getText().toString();
                sendMessage(accion);
                disconnectDevices();
            }
        });
        builder.setNegativeButton(R.string.pin_cancelar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        return  builder.create();

    }

    /**
     * Builds the first-run instructions dialog from a custom layout. Its accept button commits
     * msgInfo=false synchronously before dismissing.
     */
    private Dialog dialogMsgInfo(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflador = getLayoutInflater();
        View vista = inflador.inflate(R.layout.msginfo, null);
        builder.setView(vista);
        final Dialog dialogo = builder.create();
        Button ok = vista.findViewById(R.id.msgInfoAccept);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("msgInfo", false);
                editor.commit();
                dialogo.dismiss();
            }
        });
        return  dialogo;
    }

    /**
     * Builds the not-connected error dialog; its only button dismisses it. sendMessage keeps the
     * instance to avoid showing duplicates.
     */
    private Dialog dialogMsgError(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflador = getLayoutInflater();
        View vista = inflador.inflate(R.layout.msgerror, null);
        builder.setView(vista);
        final Dialog dialogo = builder.create();
        Button ok = vista.findViewById(R.id.msgErrorAccept);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogo.dismiss();
            }
        });
        return  dialogo;
    }

}
