package com.talbenia.advantech.webaccessmobile;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void mainActivityOpensTheLoginPage() {
        app.startApp(new Intent());
        assertEquals("file:///android_asset/login.html", app.waitFor("login.html"));
    }
}
