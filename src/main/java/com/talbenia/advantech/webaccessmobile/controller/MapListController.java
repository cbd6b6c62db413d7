/*
 * Drives the map list page. executeCtrl, on the UI thread, creates an HTTP client and an empty
 * list, then loads mapList.html with the JavaScript interface exposed. When the page asks for a
 * node's maps, one request fetches the Google Maps key and two fetch the "g" and "b" map lists;
 * each list reply appends its maps to the shared tmpMapList and pushes the whole list so far to
 * the page, so the page is updated once per reply. The key is kept in the interface's local
 * storage memory, where MapController reads it.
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
import com.talbenia.advantech.webaccessmobile.tool.StringProcess;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapListController extends Controller
{
    private final String TAG = "MapListController";
    private static final boolean DEBUG = false;
    private HttpClient httpClient;
    /**
     * Holds the maps gathered for the current node from both list replies; it is replaced by a new
     * array on each node request.
     */
    private JSONArray tmpMapList;
    boolean auth;

    public MapListController(Activity activity, WebView mainWebView, JavaScriptInterface controlJavaScriptInterface, String pageName, Project controlProject, User controlUser, Server controlServer)
    {
        super(activity, mainWebView, controlJavaScriptInterface, pageName, controlProject, controlUser, controlServer);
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
        auth = false;
        httpClient = factory.createHttpClient(controlUser.getServerToken());
        tmpMapList = new JSONArray();
    }

    private void updateWebView()
    {
        mainWebView.getSettings().setJavaScriptEnabled(true);
        mainWebView.getSettings().setDomStorageEnabled(true);
        mainWebView.loadUrl("file:///android_asset/mapList.html");
        mainWebView.addJavascriptInterface(controlJavaScriptInterface, "appJsInterface");
    }

    @Override
    public void executeCmd(String type, Object[] jsonCmdArray)
    {
        switch (type){
            case "getNodeList":
                httpClient.getNodeList(controlProject.getProjectName(), this);
                break;
            case "getMapListByNode":
                // Requires at least one element, the node name.
                if(jsonCmdArray.length > 0) {
                    tmpMapList = null;
                    tmpMapList = new JSONArray();
                    String nodeName = (String) jsonCmdArray[0];
                    // The three requests are started back to back; this code does not fix the
                    // order in which their replies arrive.
                    httpClient.getGoogleMapKey(controlProject.getProjectName(), nodeName, this);
                    httpClient.getMapListByNode(controlProject.getProjectName(), nodeName, "g", this);
                    httpClient.getMapListByNode(controlProject.getProjectName(), nodeName, "b", this);
                }
                break;
            case "getSelectedNode":
                try
                {

                    // A missing "selectedNode" entry throws, is logged, and no node is pushed to
                    // the page.
                    String lastSelectedNode = controlJavaScriptInterface.getLocalStorageMem().getString("selectedNode");
                    getSelectedNode(lastSelectedNode);
                }
                catch (JSONException e)
                {
                    Log.e("selectedNode", e.getLocalizedMessage());
                }
                break;
            case "getLanguage":
                insertLanguage();
                break;
            default:
                break;
        }

    }

    public void getSelectedNode(final String nodeName) {


        controlActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // quote wraps the name in double quotes and escapes it, so abc becomes "abc" and
                // a"b becomes "a\"b", making it a valid string element for the page call.
                String selectedNode = JSONObject.quote(nodeName);
                String selectedNodeStr = StringProcess.getJavascriptFunctionStringBy1WayStringArrayString(selectedNode, "nodeName", "insertSelectedNode");
                mainWebView.loadUrl(selectedNodeStr);
            }
        });
    }

    @Override
    public void getNodeListResponse(String receiveMessage){
        if(controlModel.getHttpResult(receiveMessage))
        {
            controlActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    JSONObject httpJson = controlModel.getJsonObject(receiveMessage);
                    String insertNodeList = StringProcess.getJavascriptFunctionStringBy1WayStringArrayString(controlModel.getJSONPropertyString("nodeLists", httpJson), "nodeLists", "insertNodeList");
                    mainWebView.loadUrl(insertNodeList);
                }
            });
        }
    }

    public void getGoogleMapKeyResponse(String receiveMessage) {
        // Any non-empty "error" property clears the stored key to "", which makes MapController
        // show its missing-key warning.
        String errorMsg = controlModel.getJSONPropertyString("error", receiveMessage);
        if (!errorMsg.equals(""))
        {
            controlJavaScriptInterface.setLocalStorageMem("GoogleMapKey", "");
        }
        else
        {
            // Otherwise the whole reply, with every double quote removed, is the key: a reply of
            // "k1" in quotes is stored as k1.
            String googleMapKey = receiveMessage.replace("\"","");
            controlJavaScriptInterface.setLocalStorageMem("GoogleMapKey", googleMapKey);
        }
    }

    public void getMapListResponse(String receiveMessage)
    {
        if(controlModel.getHttpResult(receiveMessage))
        {
            controlActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        JSONObject httpJson = controlModel.getJsonObject(receiveMessage);
                        JSONArray mapList_array = httpJson.getJSONArray("mapList");
                        for(int i = 0; i < mapList_array.length(); i++) {
                            JSONObject each = new JSONObject();
                            String mapName = mapList_array.getString(i);
                            each.put("name", mapName);
                            // The type comes from the name, not from which request returned it:
                            // "plant.baidu" gets "b", "plant" gets "g".
                            if(mapName.contains(".baidu"))
                                each.put("type", "b");
                            else
                                each.put("type", "g");
                            tmpMapList.put(each);
                        }

                        // Replaces the reply's own list with the accumulated array, so after the
                        // second reply the page gets both lists together.
                        httpJson.put("mapList", tmpMapList);
                        String insertMapListByNode = StringProcess.getJavascriptFunctionStringBy1WayStringArrayString(controlModel.getJSONPropertyString("mapList", httpJson), "mapList", "insertMapListByNode");
                        // loadUrl runs the built script that hands the list to the page's
                        // insertMapListByNode.
                        mainWebView.loadUrl(insertMapListByNode);
                    }
                    catch (JSONException e)
                    {
                        Log.e("Json error", "getMapListResponse: " + e.getLocalizedMessage());
                    }
                }
            });
        }
    }
}
