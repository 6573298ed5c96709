/*
 * Host activity that registers four plugin classes and then draws content edge to edge.
 */
package com.talnetra.assistant;

import android.os.Bundle;

import androidx.core.view.WindowCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, where the Capacitor bridge is built.
        registerPlugin(DshHttpStreamPlugin.class);
        registerPlugin(DshUpdaterPlugin.class);
        registerPlugin(DshTtsPlugin.class);
        registerPlugin(DshSmsPlugin.class);
        super.onCreate(savedInstanceState);
        // 让内容延伸到状态栏/导航栏下面（沉浸式）
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    }
}
