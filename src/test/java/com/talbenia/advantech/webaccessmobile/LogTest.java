/*
 * Drives the signed-in app through its log and node pages and checks the JavaScript each page gets
 * back. Each test signs in, opens a page with app.page and waits for its HTML. It then calls a
 * bridge method with a JSON argument and compares the javascript:insert... text that app.waitFor
 * returns. The last two tests read the bridge's private controller by reflection. One spoils the
 * user's token and shows that no data comes through; the other shows that the page socket closes
 * when the user moves on.
 */
package com.talbenia.advantech.webaccessmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talbenia.advantech.webaccessmobile.tool.SocketIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Action log (and the pages that share its page), alarm log, alarm summary, node status.
 */
@RunWith(RobolectricTestRunner.class)
public class LogTest extends AppCase {

    @Test
    public void actionLogPagesShowNodesAndEntriesOfANode() {
        app.signIn();
        // All four page names load actionLog.html, so every pass expects the same HTML and the
        // same two nodes.
        for (String page : new String[] {"actionLog", "communicationStatus", "historyTrend", "realtimeTrend"}) {
            app.page(page);
            app.waitFor("actionLog.html");
            app.call("getNodeList");
            assertEquals("javascript:insertNodeList({\"nodeLists\":[\"Node1\",\"Node2\"]})", app.waitFor("insertNodeList"));
            // The request asks for up to 5 Node1 entries from position 1. The total must be 2,
            // with the sign-in entry present and the Set PumpOn entry absent, so only the named
            // node's entries come back.
            app.call("getActionLogAndCount", "{\"start\":\"1\",\"count\":\"5\",\"nodeName\":\"Node1\"}");
            String log = app.waitFor("insertActionLog");
            // The page name leads the failure message, showing which of the four passes broke.
            assertTrue(page + " " + log, log.startsWith("javascript:insertActionLog({\"totalCount\":2,") && log.contains("Signed in")
                    && !log.contains("Set PumpOn"));
        }
    }

    @Test
    public void alarmLogPages() {
        app.signIn();
        app.page("alarmLog");
        app.waitFor("alarmLog.html");
        app.call("getNodeList");
        app.waitFor("insertNodeList");
        // An empty nodeName covers every node. With count 1 the total still reports all 4 alarms,
        // while the list holds only the single Node2 row.
        app.call("getAlarmLogAndCount", "{\"start\":\"0\",\"count\":\"1\",\"nodeName\":\"\"}");
        assertEquals("javascript:insertAlarmLog({\"totalCount\":4,\"alarmLogs\":[{\"Time\":\"2026-12-01 09:30:00\",\"NodeName\":\"Node2\","
                + "\"TagName\":\"Temperature\",\"Message\":\"Yard temperature high\"}]})", app.waitFor("insertAlarmLog"));
    }

    @Test
    public void alarmSummaryPagesBadgeAndAcknowledgements() {
        app.signIn();
        app.page("alarmSummary");
        app.waitFor("alarmSummary.html");
        // Only unacknowledged alarms, oldest first, one per page. Two match, the page carries the
        // TankLevel alarm, and no Temperature alarm appears at all.
        app.call("getAlarmSummaryByPage", "{\"start\":\"0\",\"count\":\"1\",\"filters\":{\"Acked\":\"false\"},\"sort\":{\"field\":\"Time\",\"order\":\"asc\"}}");
        String summary = app.waitFor("insertAlarmSummary");
        assertTrue(summary, summary.contains("\"totalCount\":2") && summary.contains("\"TagName\":\"TankLevel\"") && !summary.contains("Temperature"));
        // Fetching the summary also stores the unacknowledged count in the numberalarm preference,
        // which the home badge reads.
        assertEquals(2, MyWebAccess.prefs.getInt("numberalarm", 0));

        // nothing chosen: no request
        app.call("alarmAck", "{\"tagsList\":[]}");
        // Proves the empty tag list produced no alarmAckStatus callback.
        app.assertNoLoad("alarmAckStatus");

        // Acknowledging TankLevel drops the unacknowledged total from 2 to 1.
        app.call("alarmAck", "{\"tagsList\":[\"TankLevel\"]}");
        assertEquals("javascript:alarmAckStatus({\"status\":\"true\"})", app.waitFor("alarmAckStatus"));
        // Sort given as an empty string instead of an object is accepted.
        app.call("getAlarmSummaryByPage", "{\"start\":\"0\",\"count\":\"10\",\"filters\":{\"Acked\":\"false\"},\"sort\":\"\"}");
        summary = app.waitFor("insertAlarmSummary");
        assertTrue(summary, summary.contains("\"totalCount\":1") && !summary.contains("TankLevel"));

        // Acknowledging everything leaves a total of 0 unacknowledged alarms.
        app.call("alarmAckAll");
        assertEquals("javascript:alarmAckAllStatus({\"status\":\"true\"})", app.waitFor("alarmAckAllStatus"));
        app.call("getAlarmSummaryByPage", "{\"start\":\"0\",\"count\":\"10\",\"filters\":{\"Acked\":\"false\"},\"sort\":\"\"}");
        assertTrue(app.waitFor("insertAlarmSummary").contains("\"totalCount\":0"));
    }

    @Test
    public void nodeStatus() {
        app.signIn();
        app.page("nodeStatus");
        app.waitFor("nodeStatus.html");
        // Each node comes back with its own online state and an alarm count of 1.
        app.call("getNodeStatus");
        assertEquals("javascript:insertNodeStatus({\"nodeStatus\":[{\"nodeName\":\"Node1\",\"status\":\"Online\",\"alarmCount\":1},"
                + "{\"nodeName\":\"Node2\",\"status\":\"Offline\",\"alarmCount\":1}]})", app.waitFor("insertNodeStatus"));
    }

    @Test
    public void aBadTokenGetsNoDataAndSocketRequestsGiveUp() {
        app.signIn();
        // Sets attribute 3 of the bridge's controlUser to "bad". The node list call then brings no
        // insertNodeList, so the requests now carry a token the server refuses.
        ReflectionHelpers.<com.talbenia.advantech.webaccessmobile.role.User>getField(app.jsi(), "controlUser").setAttribute(3, "bad");
        app.page("alarmLog");
        app.waitFor("alarmLog.html");
        app.call("getNodeList");
        app.assertNoLoad("insertNodeList");

        // each page's socket request waits for the refused authentication, then returns
        String log = "{\"start\":\"1\",\"count\":\"5\",\"nodeName\":\"Node1\"}";
        String tags = "{\"tags\":[{\"Name\":\"TankLevel\"}]}";
        // Each row holds a page, the bridge method it calls, and that method's argument.
        // getNodeStatus takes none, so its argument is null.
        String[][] requests = {{"actionLog", "getActionLogAndCount", log}, {"communicationStatus", "getActionLogAndCount", log},
            {"historyTrend", "getActionLogAndCount", log}, {"realtimeTrend", "getActionLogAndCount", log},
            {"alarmLog", "getAlarmLogAndCount", log}, {"nodeStatus", "getNodeStatus", null},
            {"alarmSummary", "getAlarmSummaryByPage", "{\"start\":\"0\",\"count\":\"1\",\"filters\":{},\"sort\":\"\"}"},
            {"tagsInfoValue", "getTagValue", tags}, {"map", "getTagValue", tags},
            {"trend", "getRealTimeTagValues", "{\"Interval\":\"2\",\"Records\":\"30\",\"Tags\":[{\"Name\":\"PumpOn\"}]}"},
            {"dataLog", "getDataLog", "{\"Tags\":[{\"Name\":\"TankLevel\"}]}"}};
        for (String[] request : requests) {
            app.page(request[0]);
            app.call(request[1], request[2]);
            Object controller = ReflectionHelpers.getField(app.jsi(), "controller");
            // Right after each call the controller's auth flag is false. No javascript:insert load
            // appears for any of the eleven pages.
            assertFalse(request[0], ReflectionHelpers.<Boolean>getField(controller, "auth"));
            app.assertNoLoad("javascript:insert");
        }
    }

    @Test
    public void leavingAPageDisconnectsItsSocket() {
        app.signIn();
        app.page("nodeStatus");
        app.waitFor("nodeStatus.html");
        app.call("getNodeStatus");
        app.waitFor("insertNodeStatus");
        // The page's SocketIO wrapper is reached through two private fields: the bridge's
        // controller, then its socketIO.
        SocketIO socketIO = ReflectionHelpers.getField(ReflectionHelpers.getField(app.jsi(), "controller"), "socketIO");
        // Connecting and disconnecting are asynchronous socket events, so both checks go through
        // AppDriver.until instead of a single read.
        assertTrue(AppDriver.until(() -> socketIO.getSocket().connected()));
        // Going home must disconnect the same socket object captured above.
        app.page("homePage");
        app.waitFor("home.html");
        assertTrue(AppDriver.until(() -> !socketIO.getSocket().connected()));
    }
}
