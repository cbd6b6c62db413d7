/*
 * Subscribes to a server data stream over a Socket.IO connection on the "/systemData" namespace,
 * which it gets from the Factory. The constructor registers the listeners. systemDataRun stores
 * the subscribe message and sends the token; when the server answers "authenticated", the listener
 * emits that message on the UI thread, so socketMsg must be set before the token goes out.
 * systemDataStop disconnects the socket.
 */
package com.talbenia.advantech.webaccessmobile.background;

import android.app.Activity;
import android.util.Log;

import com.talbenia.advantech.webaccessmobile.tool.Factory;
import com.talbenia.advantech.webaccessmobile.tool.SocketIO;
import com.talbenia.advantech.webaccessmobile.tool.StringProcess;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

public class SystemData {
    private Factory factory = Factory.getInstance();

    Activity controlActivity;

    private SocketIO socketIO;
    private Socket socket ;

    boolean auth ;

    String socketMsg;


    // Socket callbacks post their work to the UI thread
    private Emitter.Listener onAuthenticated= new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Posts to the UI thread, which needs a non-null controlActivity, because the socket
            // library calls listeners on its own thread.
            controlActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("systemData", "  onSystemDataStream  onAuthenticated               " + args[0]);
                    socket.emit("subscribe", socketMsg) ;
                }
            });
        }
    };



    private Emitter.Listener onSystemDataStream= new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            controlActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String receiveText = "" + args[0];
                }
            });
        }
    };


    public  SystemData(Activity activity){
        createObj(activity);
    }

    private  void createObj( Activity activity){
        auth = false;
        controlActivity = activity;
        socketInit();
    }

    private void socketInit(){
        socketIO = factory.createSocketIO("/systemData");
        socket = socketIO.getSocket();
        socket.on("authenticated", onAuthenticated);
        socket.on("stream", onSystemDataStream);
    }

    public void systemDataRun(String msgParam, final String token) {
        try {
            // Built before the authentication emit, so onAuthenticated subscribes with this run's
            // message rather than an earlier one.
            socketMsg = StringProcess.getSystemDataSocketMsg(msgParam);
            socket.on("authenticated", onAuthenticated);
                socket.emit("authentication", token);
        } catch (Exception e) {
            Log.d("debug", "systemDataRun socket emmit on  error");
        }
    }

    public void systemDataStop(){
        socket.disconnect();
    }


}
