package com.talbenia.advantech.webaccessmobile.tool;

import android.util.Log;

import com.talbenia.advantech.webaccessmobile.define.Constants;

import java.net.URISyntaxException;

import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * One socket.io namespace of the server at Constants.SERVER_URL, connected on creation. Emits made
 * before the connection is up are sent once it is.
 */
public class SocketIO {
    private static final String TAG = "SocketIO";
    private static final boolean DEBUG = false;

    private Socket socket;

    public SocketIO(String namespace) {
        try {
            IO.Options options = new IO.Options();
            options.forceNew = true;
            socket = IO.socket(Constants.SERVER_URL + namespace, options);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(Constants.SERVER_URL + namespace, e);
        }
        socket.connect();
        if (DEBUG) Log.d(TAG, "connect " + Constants.SERVER_URL + namespace);
    }

    public Socket getSocket() {
        return socket;
    }

    public void disconnect() {
        socket.disconnect();
    }
}
