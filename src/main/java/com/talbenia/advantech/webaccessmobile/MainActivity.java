/*
 * Main screen of the app. On creation it sets up crash reporting and a crash handler that writes
 * to a file, starts Baidu push, builds the model and the main WebView fragment through the
 * Factory, and shows that fragment. On Android 6 and later it first opens the overlay-permission
 * settings screen when drawing over other apps is not allowed; returning from that screen starts a
 * request for the location, storage and phone-state permissions. Back presses go to the page's
 * JavaScript interface, and destruction closes the model's database.
 */
package com.talbenia.advantech.webaccessmobile;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.baidu.android.pushservice.PushManager;
import com.crashlytics.android.Crashlytics;
import com.talbenia.advantech.webaccessmobile.Log.CustomExceptionHandler;
import com.talbenia.advantech.webaccessmobile.fragment.MainWebViewFragment;
import com.talbenia.advantech.webaccessmobile.tool.Factory;
import com.talbenia.advantech.webaccessmobile.tool.JavaScriptInterface;
import com.talbenia.advantech.webaccessmobile.tool.Model;

import io.fabric.sdk.android.Fabric;

public class MainActivity extends AppCompatActivity {

    private Factory factory = Factory.getInstance();

	private MainWebViewFragment mainWebViewFragment;
	private Model controlModel;

    private final static boolean DEBUG = false; //Log.d allowed?
    private final static String TAG = "MainActivity";

    /**
     * Differs from request code 0, which the overlay settings screen uses, so the two results can
     * be told apart.
     */
    private static int PERMISSION_REQUEST_CODE = 1;
    private String[] requiredPermissions = {
        android.Manifest.permission.ACCESS_COARSE_LOCATION,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
        android.Manifest.permission.READ_PHONE_STATE
    };

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Crashlytics starts before the custom handler is built, so that handler passes crashes on
        // to whatever default handler exists at this point.
        Fabric.with(this,new Crashlytics());
        // a recreated activity keeps the handler it installed before, so a crash is logged once
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
            CustomExceptionHandler exceptionHandler =new CustomExceptionHandler(Environment.getExternalStorageDirectory().getPath());
            Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
        }
        PushManager.startWork(getApplicationContext(),
                0,
                "YOUR_BAIDU_PUSH_API_KEY");
		// createObj must run first: the intent check and setMainFragment both use controlModel,
		// and setMainFragment also needs the fragment created there.
		createObj();
		// A launch whose "action" extra is "alarmSummary" sets the model's alarm-summary
		// notification state before the fragment is shown.
		if ("alarmSummary".equals(getIntent().getStringExtra("action")))
			controlModel.setNotifyAlarmSummary();
		setMainFragment();
		setContentView(R.layout.activity_main);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                // The result comes back to onActivityResult with request code 0.
                startActivityForResult(intent, 0);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // controlModel is assigned during onCreate's createObj step.
        controlModel.closeDB();
    }

    @Override
    public void onBackPressed() {

        // super is not called, so back handling is left entirely to the JavaScript interface; when
        // none exists, the press is ignored.
        JavaScriptInterface jsInterface = mainWebViewFragment.getJSInterface();
        if(jsInterface != null)
            jsInterface.backPress();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 0) {
            // Both outcomes continue, so the runtime permission request follows whether or not the
            // user allowed overlays.
            if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {
                requestAlertWindowPermission();
            }
        }
    }

    private void requestAlertWindowPermission(){

        // Despite its name, this method asks for the runtime permissions in requiredPermissions,
        // and only when at least one of them is missing.
        if(!hasAllPermissions(requiredPermissions)){
            requestPermissions(requiredPermissions);
        }
    }

    private boolean checkPermission(String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        return ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }


    private void requestPermissions(String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, PERMISSION_REQUEST_CODE);
        } else {
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
        }
    }



    /**
     * Stops at the first missing permission; an empty array counts as all granted.
     */
    private boolean hasAllPermissions(String[] permissions) {
        for (String perm : permissions) {
            if(!checkPermission(perm)){
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if(requestCode == PERMISSION_REQUEST_CODE){
            // Each denied entry shows its own toast, so two denials show it twice; each granted
            // entry passes the result on to the superclass.
            for (int grantResult:grantResults) {
                if(grantResult != PackageManager.PERMISSION_GRANTED){
                    Toast.makeText(this, R.string.request_permission, Toast.LENGTH_SHORT).show();
                }else{
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }

        }
    }

    private void createObj(){
		controlModel = factory.createModel(this);
		mainWebViewFragment = factory.createMainWebViewFragment();

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		controlModel.setLoadingViewSize(150,150);
	}


	private void setMainFragment(){
			controlModel.changeFragment(getFragmentManager() , R.id.content_main,mainWebViewFragment);
	}

}
