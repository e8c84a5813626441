package com.gartevo.ProtegeMobile;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/** The app's launcher: Cordova reads res/xml/config.xml, creates the plugins and loads the launch page. */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
