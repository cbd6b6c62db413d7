package com.talbenia.advantech.webaccessmobile;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;

/**
 * Each test gets its own server stand-in and a started MainActivity.
 */
public abstract class AppCase {
    protected AppDriver app;

    @Before
    public void startApp() throws Exception {
        app = new AppDriver();
        app.startServer(dataFile());
        app.startApp(new Intent());
        app.waitFor("login.html");
    }

    /**
     * The stand-in's data file; null for its own.
     */
    protected String dataFile() throws Exception {
        return null;
    }

    @After
    public void stopApp() {
        app.stop();
    }
}
