/*
 * Drives the tag and trend pages of a signed-in app through its JavaScript bridge, using the app
 * driver inherited from AppCase. Each test signs in, opens a page, and waits for its HTML before
 * calling bridge methods with JSON arguments. It then compares the javascript: URL that the app
 * loads back into the WebView. Tag values come from a socket stream that the value page opens and
 * that leaving the page closes. The expected names, counts and settings are the fixed data the
 * driver's server answers with.
 */
package com.talbenia.advantech.webaccessmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talbenia.advantech.webaccessmobile.tool.SocketIO;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Tag groups, tag list, tag value, trend list and trend pages.
 */
@RunWith(RobolectricTestRunner.class)
public class TagTrendTest extends AppCase {

    @Test
    public void tagGroupLeadsToThePagedTagList() {
        app.signIn();
        app.page("tagsInfoGroup");
        app.waitFor("tagsInfoGroup.html");
        // The filter is stored in page memory before moving to tagsInfoList, and
        // getLocalStorageMemAll then shows it survived the navigation.
        app.call("setLocalStorageMem", "{\"key\":\"tagsFilter\",\"value\":\"e\"}");
        app.page("tagsInfoList");
        app.waitFor("tagsInfoList.html");
        app.call("getLocalStorageMemAll");
        assertEquals("javascript:insertLocalStorageMemAll({\"tagsFilter\":\"e\"})", app.waitFor("insertLocalStorageMemAll"));
        // With filter "e", start "1" and count "2", the answer lists two tags while totalCount
        // reports all four matches. The total counts the filtered set, not the page.
        app.call("getTagsListByPage", "{\"start\":\"1\",\"count\":\"2\",\"filters\":\"e\"}");
        assertEquals("javascript:insertTagsList({\"tagsList\":[{\"Name\":\"FlowRate\",\"Description\":\"Flow rate\"},"
                + "{\"Name\":\"Temperature\",\"Description\":\"Yard temperature\"}],\"totalCount\":\"4\"})", app.waitFor("insertTagsList"));
    }

    @Test
    public void tagValueStreamsWritesAndAcknowledges() {
        app.signIn();
        app.page("tagsInfoValue");
        app.waitFor("tagsInfoValue.html");
        app.call("getTagValue", "{\"tags\":[{\"Name\":\"TankLevel\"}]}");
        assertEquals("javascript:insertTagValue({\"tagInfos\":[{\"Name\":\"TankLevel\",\"Value\":8.5,\"Alarm\":1,\"Acked\":false}]})",
                app.waitFor("insertTagValue"));

        app.call("setTagValue", "{\"tags\":[{\"Name\":\"TankLevel\",\"Value\":\"2.5\"}]}");
        // The written "2.5" string comes back as the number 2.5 in the next streamed value.
        assertTrue(app.waitFor("insertTagValue").contains("\"Value\":2.5"));
        // a write the server refuses changes nothing
        app.call("setTagValue", "{\"tags\":[{\"Name\":\"TankLevel\",\"Value\":\"9\"},{\"Name\":\"NoSuchTag\",\"Value\":\"1\"}]}");
        // No further insertTagValue load arrives, so TankLevel keeps 2.5 even though the refused
        // batch also asked for 9.
        app.assertNoLoad("insertTagValue");

        // the answer and the stream's news come in either order
        app.call("alarmAck", "{\"tagsList\":[\"TankLevel\"]}");
        // This waits until loads stop, so news() holds both the ack answer and the streamed update
        // whichever came first.
        app.quiet();
        List<String> news = app.news();
        assertTrue(news.toString(), news.contains("load javascript:alarmAckStatus({\"status\":\"true\"})") && news.stream().anyMatch(
                load -> load.contains("insertTagValue") && load.contains("\"Value\":2.5") && load.contains("\"Acked\":true")));

        // The controller and its SocketIO are reached by the field names "controller" and
        // "socketIO", so renaming either field breaks this test.
        SocketIO socketIO = ReflectionHelpers.getField(ReflectionHelpers.getField(app.jsi(), "controller"), "socketIO");
        app.activity.onBackPressed();
        app.waitFor("tagsInfoList.html");
        // Going back to the tag list must disconnect the stream's socket. until polls because the
        // disconnect may not happen at once.
        assertTrue(AppDriver.until(() -> !socketIO.getSocket().connected()));
    }

    @Test
    public void trendListShowsGroupsOfANode() {
        app.signIn();
        app.page("trendList");
        app.waitFor("trendList.html");
        app.call("getNodeList");
        app.waitFor("insertNodeList");
        app.call("getRTrendGroupId", "{\"nodeName\":\"Node1\"}");
        assertEquals("javascript:insertRTrendId({\"trendList\":[{\"id\":\"1\",\"name\":\"Tank\"},{\"id\":\"2\",\"name\":\"Pump\"}]})",
                app.waitFor("insertRTrendId"));
        app.call("getRTrendGroupId", "{\"nodeName\":\"NoSuchNode\"}");
        // An unknown node yields an empty trendList rather than an error or no answer.
        assertEquals("javascript:insertRTrendId({\"trendList\":[]})", app.waitFor("insertRTrendId"));
        app.call("getTrendSetting");
        assertEquals("javascript:insertTrendSetting({\"trendGroupId\":\"true\"})", app.waitFor("insertTrendSetting"));
    }

    @Test
    public void trendShowsConfigTagDataAndRealTimeValues() {
        app.signIn();
        app.page("trend");
        app.waitFor("trend.html");
        // The config for group 2 (Interval 2, Records 30, tag PumpOn) is what getRealTimeTagValues
        // is given below. That call echoes Interval and Records back as strings next to each tag's
        // value, alarm and ack state.
        app.call("getRTrendConfig", "{\"nodeName\":\"Node1\",\"trendGroupId\":\"2\"}");
        assertEquals("javascript:insertRTrendConfig({\"trendConfig\":{\"id\":\"2\",\"name\":\"Pump\",\"Interval\":2,\"Records\":30,\"Tags\":[\"PumpOn\"]}})",
                app.waitFor("insertRTrendConfig"));
        app.call("getTagsData", "{\"tags\":[{\"Name\":\"PumpOn\"}]}");
        assertEquals("javascript:insertTagsData({\"tagsData\":[{\"Name\":\"PumpOn\",\"Description\":\"Pump running\",\"Unit\":\"\",\"Min\":0,\"Max\":1,\"Value\":1}]})",
                app.waitFor("insertTagsData"));
        app.call("getRealTimeTagValues", "{\"Interval\":\"2\",\"Records\":\"30\",\"Tags\":[{\"Name\":\"PumpOn\"}]}");
        assertEquals("javascript:insertRealTimeTagValues({\"Interval\":\"2\",\"Records\":\"30\",\"Tags\":[{\"Name\":\"PumpOn\",\"Value\":1,\"Alarm\":0,\"Acked\":true}]})",
                app.waitFor("insertRealTimeTagValues"));
    }
}
