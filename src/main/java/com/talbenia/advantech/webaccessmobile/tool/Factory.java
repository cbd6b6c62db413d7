/*
 * Hands out page controllers, the main web view fragment, data-model objects, connection and
 * helper objects, DialogMessage and language objects from one shared instance. Callers get that
 * instance through getInstance and then call a create method; every method except
 * createServiceHelper calls a constructor and passes its arguments on in the order received. The
 * class keeps no state besides the instance, so its methods can be called in any order.
 */
package com.talbenia.advantech.webaccessmobile.tool;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.webkit.WebView;
import android.widget.ScrollView;

import com.talbenia.advantech.webaccessmobile.background.SystemData;
import com.talbenia.advantech.webaccessmobile.controller.ActionLogController;
import com.talbenia.advantech.webaccessmobile.controller.AlarmLogController;
import com.talbenia.advantech.webaccessmobile.controller.AlarmSummaryLogController;
import com.talbenia.advantech.webaccessmobile.controller.CommunicationStatusController;
import com.talbenia.advantech.webaccessmobile.controller.ConfigController;
import com.talbenia.advantech.webaccessmobile.controller.DashboardViewController;
import com.talbenia.advantech.webaccessmobile.controller.DataLogController;
import com.talbenia.advantech.webaccessmobile.controller.DataLogListController;
import com.talbenia.advantech.webaccessmobile.controller.HistoryTrendController;
import com.talbenia.advantech.webaccessmobile.controller.HomeController;
import com.talbenia.advantech.webaccessmobile.controller.LoginController;
import com.talbenia.advantech.webaccessmobile.controller.MapController;
import com.talbenia.advantech.webaccessmobile.controller.MapListController;
import com.talbenia.advantech.webaccessmobile.controller.NodeStatusController;
import com.talbenia.advantech.webaccessmobile.controller.RealtimeTrendController;
import com.talbenia.advantech.webaccessmobile.controller.StationStatusController;
import com.talbenia.advantech.webaccessmobile.controller.TagsInfoGroupController;
import com.talbenia.advantech.webaccessmobile.controller.TagsInfoListController;
import com.talbenia.advantech.webaccessmobile.controller.TagsInfoValueController;
import com.talbenia.advantech.webaccessmobile.controller.TrendController;
import com.talbenia.advantech.webaccessmobile.controller.TrendListController;
import com.talbenia.advantech.webaccessmobile.fragment.MainWebViewFragment;
import com.talbenia.advantech.webaccessmobile.language.en;
import com.talbenia.advantech.webaccessmobile.language.fr;
import com.talbenia.advantech.webaccessmobile.language.ja;
import com.talbenia.advantech.webaccessmobile.language.ko;
import com.talbenia.advantech.webaccessmobile.language.langController;
import com.talbenia.advantech.webaccessmobile.language.zh_cn;
import com.talbenia.advantech.webaccessmobile.language.zh_tw;
import com.talbenia.advantech.webaccessmobile.role.Project;
import com.talbenia.advantech.webaccessmobile.role.Server;
import com.talbenia.advantech.webaccessmobile.role.SystemInfo;
import com.talbenia.advantech.webaccessmobile.role.User;
import com.talbenia.advantech.webaccessmobile.service.ServiceHelper;

public class Factory {

    /**
     * Created eagerly when the class is initialized; the JVM runs class initialization once, so
     * every caller of getInstance receives this same object without locking.
     */
    private static final Factory instance = new Factory();

    public static Factory getInstance() {
        return instance;
    }

    /**
     * Private so that no second Factory can be made; getInstance is the only way to reach one.
     */
    private Factory() {}

    /**
     * Each controller method below takes the same seven arguments in the same order (Activity,
     * WebView, JavaScriptInterface, page name, Project, User, Server) and hands them unchanged to
     * that controller's constructor. Each call builds a new controller; none is cached here.
     */
    public LoginController createLoginController(Activity a, WebView w, JavaScriptInterface j, String pageName, Project p, User u, Server se) {
        return new LoginController(a, w, j, pageName, p, u, se);
    }

    public HomeController createHomeController(Activity a, WebView w, JavaScriptInterface j, String pageName, Project p, User u, Server se) {
        return new HomeController(a, w, j, pageName, p, u, se);
    }

    public ConfigController createConfigController(Activity a, WebView w, JavaScriptInterface j, String pageName, Project p, User u, Server se) {
        return new ConfigController(a, w, j, pageName, p, u, se);
    }

    public ActionLogController createActionLogController(Activity a, WebView w, JavaScriptInterface j, String pageName, Project p, User u, Server se) {
        return new ActionLogController(a, w, j, pageName, p, u, se);
    }

    public AlarmLogController createAlarmLogController(Activity a, WebView w, JavaScriptInterface j, String pageName, Project p, User u, Server se) {
        return new AlarmLogController(a, w, j, pageName, p, u, se);
    }

    public AlarmSummaryLogController createAlarmSummaryLogController(Activity a, WebView w, JavaScriptInterface j, String pageName, Project p, User u, Server se) {
        return new AlarmSummaryLogController(a, w, j, pageName, p, u, se);
    }

    public TagsInfoGroupController createTagsInfoGroupController(Activity a, WebView w, JavaScriptInterface j, String pageName, Project p, User u, Server se) {
        return new TagsInfoGroupController(a, w, j, pageName, p, u, se);
    }

    public TagsInfoListController createTagsInfoListController(Activity a, WebView w, JavaScriptInterface j, String pageName, Project p, User u, Server se) {
        return new TagsInfoListController(a, w, j, pageName, p, u, se);
    }

    public TagsInfoValueController createTagsInfoValueController(Activity a, WebView w, JavaScriptInterface j, String pageName, Project p, User u, Server se) {
        return new TagsInfoValueController(a, w, j, pageName, p, u, se);
    }

    public DashboardViewController createDashboardViewController(Activity a, WebView w, JavaScriptInterface j, String pageName, Project p, User u, Server se) {
        return new DashboardViewController(a, w, j, pageName, p, u, se);
    }

    public CommunicationStatusController createCommunicationStatusController(Activity a, WebView w, JavaScriptInterface j, String pageName, Project p, User u, Server se) {
        return new CommunicationStatusController(a, w, j, pageName, p, u, se);
    }

    public HistoryTrendController createHistoryTrendController(Activity a, WebView w, JavaScriptInterface j, String pageName, Project p, User u, Server se) {
        return new HistoryTrendController(a, w, j, pageName, p, u, se);
    }

    public RealtimeTrendController createRealtimeTrendController(Activity a, WebView w, JavaScriptInterface j, String pageName, Project p, User u, Server se) {
        return new RealtimeTrendController(a, w, j, pageName, p, u, se);
    }

    public TrendController createTrendController(Activity a, WebView w, JavaScriptInterface j, String pageName, Project p, User u, Server se) {
        return new TrendController(a, w, j, pageName, p, u, se);
    }

    public TrendListController createTrendListController(Activity a, WebView w, JavaScriptInterface j, String pageName, Project p, User u, Server se) {
        return new TrendListController(a, w, j, pageName, p, u, se);
    }

    public NodeStatusController createNodeStatusController(Activity a, WebView w, JavaScriptInterface j, String pageName, Project p, User u, Server se) {
        return new NodeStatusController(a, w, j, pageName, p, u, se);
    }

    public MapListController createMapListController(Activity a, WebView w, JavaScriptInterface j, String pageName, Project p, User u, Server se) {
        return new MapListController(a, w, j, pageName, p, u, se);
    }

    public MapController createMapController(Activity a, WebView w, JavaScriptInterface j, String pageName, Project p, User u, Server se) {
        return new MapController(a, w, j, pageName, p, u, se);
    }

    public DataLogListController createDataLogListController(Activity a, WebView w, JavaScriptInterface j, String pageName, Project p, User u, Server se) {
        return new DataLogListController(a, w, j, pageName, p, u, se);
    }

    public DataLogController createDataLogController(Activity a, WebView w, JavaScriptInterface j, String pageName, Project p, User u, Server se) {
        return new DataLogController(a, w, j, pageName, p, u, se);
    }

    public StationStatusController createStationStatusController(Activity a, WebView w, JavaScriptInterface j, String pageName, Project p, User u, Server se) {
        return new StationStatusController(a, w, j, pageName, p, u, se);
    }

    /**
     * Uses the fragment's no-argument constructor, the form Android needs in order to re-create
     * fragments.
     */
    public MainWebViewFragment createMainWebViewFragment() {
        return new MainWebViewFragment();
    }

    // ======================== //
    // Data Model
    // ======================== //
    public User createUser() {
        return new User();
    }

    /**
     * All five parameters are Strings, so the compiler cannot catch arguments passed in the wrong
     * order; they must follow username, password, projectName, serverToken, ip.
     */
    public User createUser(String username, String password, String projectName, String serverToken, String ip) {
        return new User(username, password, projectName, serverToken, ip);
    }

    public Server createServer() {
        return new Server();
    }

    /**
     * The overload is picked by argument count: two arguments reach Server(ip,
     * firebaseTokenEnable), three also pass the UUID.
     */
    public Server createServer(String ip, boolean firebaseTokenEnable) {
        return new Server(ip, firebaseTokenEnable);
    }

    public Server createServer(String ip, boolean firebaseTokenEnable, String UUID) {
        return new Server(ip, firebaseTokenEnable, UUID);
    }

    public Project createProject() {
        return new Project();
    }

    /**
     * ip comes before projectName; both are Strings, so swapping them still compiles.
     */
    public Project createProject(String ip, String projectName) {
        return new Project(ip, projectName);
    }

    public SystemInfo createSystemInfo() {
        return new SystemInfo();
    }

    public SystemInfo createSystemInfo(String firebaseToken) {
        return new SystemInfo(firebaseToken);
    }

    /**
     * The overloads differ only in whether an int id comes before the token; without an id,
     * SystemInfo(firebaseToken) is used.
     */
    public SystemInfo createSystemInfo(int id, String firebaseToken) {
        return new SystemInfo(id, firebaseToken);
    }

    /**
     * The given Context goes straight to the DBConnection constructor.
     */
    public DBConnection createDBConnection(Context c) {
        return new DBConnection(c);
    }

    /**
     * Builds the JavaScriptInterface type that every controller method above takes as its third
     * argument, from one Activity, WebView, Model and ScrollView.
     */
    public JavaScriptInterface createJavaScriptInterface(Activity a, WebView w, Model m, ScrollView s) {
        return new JavaScriptInterface(a, w, m, s);
    }

    /**
     * Java picks the most specific overload by the argument's declared type at compile time: an
     * Activity binds here, an Application to the next method, any other Context to
     * createModel(Context), and no argument to createModel(), which is the form the DialogMessage
     * constructor uses.
     */
    public Model createModel(Activity a) {
        return new Model(a);
    }

    public Model createModel(Application a) {
        return new Model(a);
    }

    public Model createModel(Context c) {
        return new Model(c);
    }

    public Model createModel() {
        return new Model();
    }

    /**
     * Unlike the other methods it calls no constructor; it delegates to
     * ServiceHelper.createInstance with the given Context.
     */
    public ServiceHelper createServiceHelper(Context c) {
        return ServiceHelper.createInstance(c);
    }

    /**
     * namespace is passed unchanged to the SocketIO constructor.
     */
    public SocketIO createSocketIO(String namespace) {
        return new SocketIO(namespace);
    }

    /**
     * Two forms: this one without a token, the next passing serverToken to the HttpClient
     * constructor.
     */
    public HttpClient createHttpClient() {
        return new HttpClient();
    }

    public HttpClient createHttpClient(String serverToken) {
        return new HttpClient(serverToken);
    }

    /**
     * SystemData is built from an Activity, not from a general Context.
     */
    public SystemData createSystemData(Activity a) {
        return new SystemData(a);
    }

    /**
     * DialogMessage's constructor is package-private, so code outside the tool package creates one
     * only through this method. Each call makes a new object, but the dialog, message lists and
     * index it works on are static and shared with every earlier one.
     */
    public DialogMessage createDialogMessage(Context c, String webAccessLanguage) {
        return new DialogMessage(c, webAccessLanguage);
    }

    // ======================== //
    // Language
    // ======================== //
    public langController createLangController() {
        // The language methods below each build a new object of the class named by their return
        // type; for example, createFr returns a new fr. Nothing is cached, so two calls give two
        // separate objects.
        return new langController();
    }

    public en createEn() {
        return new en();
    }

    public fr createFr() {
        return new fr();
    }

    public ja createJa() {
        return new ja();
    }

    public ko createKo() {
        return new ko();
    }

    public zh_cn createZh_cn() {
        return new zh_cn();
    }

    public zh_tw createZh_tw() {
        return new zh_tw();
    }
}
