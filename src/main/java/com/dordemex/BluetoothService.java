package com.dordemex;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Enlace serie (RFCOMM, perfil SPP) con la placa. Cada cambio de estado y cada lectura se
 * envian al Handler de MainActivity.
 */
public class BluetoothService {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Estados de la conexion
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private final Handler mHandler;
    private int mState = STATE_NONE;
    private Enlace mEnlace;

    public BluetoothService(Handler handler) {
        mHandler = handler;
    }

    public synchronized int getState() {
        return mState;
    }

    private synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(MainActivity.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    /** Conecta con el dispositivo en otro hilo, cerrando antes el enlace anterior. */
    public synchronized void connect(BluetoothDevice device) {
        if (mEnlace != null) mEnlace.cerrar();
        mEnlace = new Enlace(device);
        mEnlace.start();
        setState(STATE_CONNECTING);
    }

    public void write(byte[] out) {
        Enlace enlace;
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            enlace = mEnlace;
        }
        try {
            enlace.mOut.write(out);
            mHandler.obtainMessage(MainActivity.MESSAGE_WRITE, -1, -1, out).sendToTarget();
        } catch (IOException e) {
            // el hilo de lectura detecta la perdida del enlace
        }
    }

    public synchronized void stop() {
        if (mEnlace != null) mEnlace.cerrar();
        mEnlace = null;
        setState(STATE_NONE);
    }

    /** Envia al Handler un mensaje cuyo dato es un texto bajo la clave dada. */
    private void enviarTexto(int what, String clave, String texto) {
        Message msg = mHandler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(clave, texto);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /** Conecta el socket y despues lee de el hasta que se cierra. */
    private class Enlace extends Thread {
        private final BluetoothDevice mDevice;
        private volatile BluetoothSocket mSocket;
        private OutputStream mOut;

        Enlace(BluetoothDevice device) {
            mDevice = device;
        }

        public void run() {
            InputStream in;
            try {
                mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                mSocket.connect();
                in = mSocket.getInputStream();
                mOut = mSocket.getOutputStream();
            } catch (IOException e) {
                fallo("No se pudo conectar con el dispositivo");
                return;
            }
            synchronized (BluetoothService.this) {
                if (mEnlace != this) {
                    cerrar();
                    return;
                }
                setState(STATE_CONNECTED);
            }
            enviarTexto(MainActivity.MESSAGE_DEVICE_NAME, MainActivity.DEVICE_NAME, mDevice.getName());
            try {
                while (true) {
                    // un buffer nuevo en cada lectura: el Handler lo lee despues
                    byte[] buffer = new byte[1024];
                    int bytes = in.read(buffer);
                    if (bytes < 0) break;
                    mHandler.obtainMessage(MainActivity.MESSAGE_READ, bytes, -1, buffer).sendToTarget();
                }
            } catch (IOException e) {
                // enlace perdido o cerrado
            }
            fallo("Se perdió la conexión con el dispositivo");
        }

        /** Avisa del fallo salvo si stop() o connect() ya cerraron este enlace. */
        private void fallo(String texto) {
            synchronized (BluetoothService.this) {
                if (mEnlace != this) return;
                mEnlace = null;
                cerrar();
                enviarTexto(MainActivity.MESSAGE_TOAST, MainActivity.TOAST, texto);
                setState(STATE_NONE);
            }
        }

        void cerrar() {
            try {
                if (mSocket != null) mSocket.close();
            } catch (IOException e) {
                // ya cerrado
            }
        }
    }
}
