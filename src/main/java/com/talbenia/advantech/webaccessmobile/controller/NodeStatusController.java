/*
 * Shows node status for the project. executeCtrl, on the UI thread, resets auth, opens a socket on
 * "/nodeStatus" and authenticates it with the user's token, creates an HTTP client, and loads
 * nodeStatus.html. When the page sends "getNodeStatus", nodeStatusSocketRun waits for
 * authentication, shows the loading view and subscribes; every later "stream" event hides the
 * loading view and passes its payload to the page function insertNodeStatus. releaseResource
 * disconnects the socket.
 */
package com.talbenia.advantech.webaccessmobile.controller;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import com.talbenia.advantech.webaccessmobile.role.Project;
import com.talbenia.advantech.webaccessmobile.role.Server;
import com.talbenia.advantech.webaccessmobile.role.User;
import com.talbenia.advantech.webaccessmobile.tool.HttpClient;
import com.talbenia.advantech.webaccessmobile.tool.JavaScriptInterface;
import com.talbenia.advantech.webaccessmobile.tool.SocketIO;
import com.talbenia.advantech.webaccessmobile.tool.StringProcess;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

public class NodeStatusController extends Controller
{
    private final static String TAG = "NodeStatusController";
    /**
     * Only used in saveControllerInfo, where its token is copied to the user.
     */
    private HttpClient httpClient;
    private SocketIO socketIO;
    private Socket socket;
    String socketMsg;

    public NodeStatusController(Activity activity, WebView mainWebView, JavaScriptInterface controlJavaScriptInterface, String pageName, Project controlProject, User controlUser, Server controlServer)
    {
        super(activity, mainWebView, controlJavaScriptInterface, pageName, controlProject, controlUser, controlServer);
    }


    @Override
    public void releaseResource()
    {
        // Requires createObj to have run, since socketIO is only assigned there.
        socketIO.disconnect();
    }

    @Override
    public void executeCtrl(){
        controlActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                createObj();
                updateWebView();
            }
        });
    }

    public void createObj()
    {
        // Reset before the new socket is made, so only this socket's "authenticated" event can
        // open the subscription gate.
        auth = false;
        socketInit();
        httpClient = factory.createHttpClient(controlUser.getServerToken());
    }

    @Override
    public void executeCmd(String type, Object[] jsonCmdArray)
    {
        Log.d(TAG,"GET_NODE_PAGE_COMMAND");
        switch (type){

            case "getNodeStatus":
                Log.d(TAG,"GET_ACTION    executeCmd");
                nodeStatusSocketRun();
                break;
            case "getLanguage":
                insertLanguage();
                break;
            default:
                break;
        }
    }

    private void updateWebView() {
        mainWebView.getSettings().setJavaScriptEnabled(true);
        mainWebView.getSettings().setDomStorageEnabled(true);
        mainWebView.loadUrl("file:///android_asset/nodeStatus.html");
        mainWebView.addJavascriptInterface(controlJavaScriptInterface, "appJsInterface");
    }

    private void socketInit() {
        socketIO = factory.createSocketIO("/nodeStatus");
        socket = socketIO.getSocket();
        // Listeners go on before the authentication emit so an early reply is not missed.
        socket.on("authenticated", onAuthenticated);
        socket.on("stream", onNodeStatusStream);
        socket.emit("authentication", controlUser.getServerToken());
    }

    private Emitter.Listener onAuthenticated = new Emitter.Listener()
    {
        @Override
        public void call(Object... args)
        {
            auth = true;
        }
    };


    private Emitter.Listener onNodeStatusStream = new Emitter.Listener()
    {
        @Override
        public void call(final Object... args)
        {
            // Called directly on the thread that fires the event, before the UI post, unlike the
            // page update below.
            controlModel.stopLoadingView();
            controlActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The payload's string form is passed whole to insertNodeStatus; a null
                    // payload becomes "null".
                    String tmpArg = args[0] + "";
                    String nodeStatus = StringProcess.getJavascriptFunctionString(tmpArg, "insertNodeStatus");
                    mainWebView.loadUrl(nodeStatus);
                }
            });
        }
    };

    private void nodeStatusSocketRun()
    {
        try
        {
            waitForSocketAuth();
            // If authentication has not arrived when waitForSocketAuth returns, nothing is sent
            // and the page stays without data.
            if (auth)
            {
                controlModel.showLoadingView();

                socketMsg = StringProcess.getNodeStatusSocketMsg(controlProject.getProjectName());
                socket.emit("subscribe", socketMsg);
            }
        }
        catch (Exception e)
        {
            Log.d(TAG, "socket emmit on  error");
        }
    }

    @Override
    public void saveControllerInfo()
    {
        try
        {
            // Copies the client's token into user attribute 3 and saves the user; failures are
            // only logged.
            controlUser.setAttribute(3, httpClient.getServerToken());
            controlModel.updateUserDB(controlUser);
        }
        catch (Exception err)
        {
            Log.e(TAG, err.getLocalizedMessage());
        }
    }
}
