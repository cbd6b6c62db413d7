/*
 * Checks the map list, map pages, station status, dashboard and external dashboard pages against
 * the stub server. openMapList signs in, records the chosen node in page storage and loads that
 * node's maps. The map tests build on it, because the map page's script URL carries the key kept
 * from the list. The dashboard tests drive the WebView client and the package manager shadow to
 * see which links stay in the app and which start another activity.
 */
package com.talbenia.advantech.webaccessmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Map list and map pages, station status, the dashboard and the external dashboard app.
 */
@RunWith(RobolectricTestRunner.class)
public class MapStationTest extends AppCase {

    /**
     * Signs in, opens the map list, saves the node under selectedNode and requests its maps.
     * app.quiet() runs before callers read app.news().
     */
    private void openMapList(String node) {
        app.signIn();
        app.page("mapList");
        app.waitFor("mapList.html");
        app.call("setLocalStorageMem", "{\"key\":\"selectedNode\",\"value\":\"" + node + "\"}");
        app.call("getMapListByNode", "{\"nodeName\":\"" + node + "\"}");
        app.quiet();
    }

    @Test
    public void mapListShowsNodesBothMapListsAndKeepsTheKey() throws Exception {
        openMapList("Node1");
        List<String> news = app.news();
        // Either order of the two map files is accepted, since the test does not fix which one
        // comes first.
        assertTrue(news.toString(), news.contains("load javascript:insertMapListByNode({\"mapList\":"
                + "[{\"name\":\"Site.json\",\"type\":\"g\"},{\"name\":\"Site.baidu.json\",\"type\":\"b\"}]})")
                || news.contains("load javascript:insertMapListByNode({\"mapList\":"
                + "[{\"name\":\"Site.baidu.json\",\"type\":\"b\"},{\"name\":\"Site.json\",\"type\":\"g\"}]})"));
        // Loading the list left the node's map key in page storage under GoogleMapKey.
        assertEquals("TEST-MAP-KEY-1", app.jsi().getLocalStorageMem().getString("GoogleMapKey"));
        app.call("getNodeList");
        assertEquals("javascript:insertNodeList({\"nodeLists\":[\"Node1\",\"Node2\"]})", app.waitFor("insertNodeList"));
        // Echoes the selectedNode value that openMapList saved with setLocalStorageMem.
        app.call("getSelectedNode");
        assertEquals("javascript:insertSelectedNode({\"nodeName\":\"Node1\"})", app.waitFor("insertSelectedNode"));
    }

    @Test
    public void mapPageGetsTheKeyConfigValuesAndWrites() {
        openMapList("Node1");
        app.page("map");
        // The map HTML is loaded with the stored key placed inside the script URL.
        assertTrue(app.waitFor("file:///android_asset/map.html").contains("api/js?sensor=false&key=TEST-MAP-KEY-1\""));
        app.call("getMapConfig", "{\"nodeName\":\"Node1\",\"mapType\":\"g\",\"mapName\":\"Site.json\"}");
        // The config for one named map of Node1 gives its center, zoom and the tags shown on it.
        assertEquals("javascript:insertMapConfig({\"center\": {\"lat\": 25.03, \"lng\": 121.56}, \"zoom\": 12, \"tags\": [\"TankLevel\", \"PumpOn\"]})",
                app.waitFor("insertMapConfig"));
        app.call("getTagValue", "{\"tags\":[{\"Name\":\"PumpOn\"}]}");
        assertTrue(app.waitFor("insertTagValue").contains("\"Value\":1"));
        // PumpOn reads 1 at first. Writing 0 brings a fresh insertTagValue that carries the new
        // value.
        app.call("setTagValue", "{\"tags\":[{\"Name\":\"PumpOn\",\"Value\":\"0\"}]}");
        assertTrue(app.waitFor("insertTagValue").contains("\"Value\":0"));
    }

    @Test
    public void missingKeyWarns() {
        // Node2's map list leaves no key, so opening the map raises the warning dialog instead.
        openMapList("Node2");
        app.page("map");
        app.waitFor("file:///android_asset/map.html");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("The map key of this node is missing, so the map cannot be shown.", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void chineseUsersGetTheChinaMapAndBaiduMapsTheirPage() {
        app.signIn();
        app.page("config");
        app.waitFor("config.html");
        // After switching to zh_cn, the map opens mapInChina.html instead of map.html, still with
        // Node1's key.
        app.call("setLanguage", "{\"lang\":\"zh_cn\"}");
        app.page("mapList");
        app.waitFor("mapList.html");
        app.call("getMapListByNode", "{\"nodeName\":\"Node1\"}");
        app.quiet();
        app.page("map");
        assertTrue(app.waitFor("file:///android_asset/mapInChina.html").contains("key=TEST-MAP-KEY-1\""));
        // The back press leaves the map before bmapPage is opened.
        app.activity.onBackPressed();
        app.page("bmapPage");
        assertEquals("file:///android_asset/bmapPage.html", app.waitFor("bmapPage.html"));
    }

    @Test
    public void stationStatusShowsAndSetsPortsAndDevices() {
        app.signIn();
        app.page("stationStatus");
        app.waitFor("stationStatus.html");
        app.call("getNodeList");
        app.waitFor("insertNodeList");
        // Filtering on Offline returns only port 2 and its offline device Meter1.
        app.call("getStationStatus", "{\"nodeName\":\"Node1\",\"filters\":{\"state\":\"Offline\"}}");
        assertEquals("javascript:insertStationStatus({\"staComps\":[{\"port\":\"2\",\"state\":\"Offline\",\"devices\":[{\"unit\":\"Meter1\",\"state\":\"Offline\"}]}]})",
                app.waitFor("insertStationStatus"));
        // setComportStatus replies with a refreshed station status in which port 2 is now Online.
        app.call("setComportStatus", "{\"nodeName\":\"Node1\",\"port\":\"2\",\"state\":\"Online\"}");
        assertTrue(app.waitFor("insertStationStatus").contains("{\"port\":\"2\",\"state\":\"Online\""));
        // setDeviceStatus replies the same way, now listing PLC2 as Online.
        app.call("setDeviceStatus", "{\"nodeName\":\"Node1\",\"port\":\"1\",\"unit\":\"PLC2\",\"state\":\"Online\"}");
        assertTrue(app.waitFor("insertStationStatus").contains("{\"unit\":\"PLC2\",\"state\":\"Online\"}"));
    }

    @Test
    public void dashboardKeepsItsOwnLinksAndOpensOthersOutside() {
        app.signIn();
        app.page("dashboard");
        // The dashboard URL carries the project and account. lang=en is appended from the current
        // language.
        String url = "http://" + app.host + "/dashboard?projectName=Plant&username=admin&password=admin123";
        assertEquals(url + "&lang=en", app.waitFor("/dashboard?"));
        WebView webView = app.jsi().getWebview();
        // A link on the server's own host is loaded in the same WebView.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://" + app.host + "/dashboard/alarms");
        assertEquals("http://" + app.host + "/dashboard/alarms", app.waitFor("/dashboard/alarms"));
        // A link to another host instead starts an ACTION_VIEW activity carrying that URL.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org/help");
        Intent outside = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.org/help", outside.getDataString());
    }

    @Test
    public void externalDashboardStartsTheAppOrItsStorePage() throws Exception {
        app.signIn();
        // No dashboard app is installed, so the page opens the store details page for its package
        // and the WebView stays on home.html.
        app.page("wisepaasDashboard");
        app.waitFor("home.html");
        assertEquals("market://details?id=com.advantech.srp.dashboard.android",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // Registers a launcher activity for the dashboard package, so the second attempt starts
        // that component directly.
        ComponentName dashboard = new ComponentName("com.advantech.srp.dashboard.android", "Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.activity.getPackageManager()).addActivityIfNotPresent(dashboard);
        shadowOf(app.activity.getPackageManager()).addIntentFilterForActivity(dashboard, launcher);
        app.page("wisepaasDashboard");
        app.waitFor("home.html");
        assertEquals(dashboard, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
    }
}
