package com.solrolix.pro;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.solrolix.files.SolrolixFilesPlugin;
import com.solrolix.wake.SolrolixWakePlugin;

/** The launcher activity: Capacitor's bridge with the app's two plugins. */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(SolrolixFilesPlugin.class);
        registerPlugin(SolrolixWakePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
