package com.talnetra.assistant;

import android.os.Bundle;

import androidx.core.view.WindowCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which creates the bridge that loads
        // them.
        registerPlugin(com.talnetra.assistant.DshHttpStreamPlugin.class);
        registerPlugin(com.talnetra.assistant.DshUpdaterPlugin.class);
        registerPlugin(com.talnetra.assistant.DshTtsPlugin.class);
        registerPlugin(com.talnetra.assistant.DshSmsPlugin.class);
        super.onCreate(savedInstanceState);
        // 让内容延伸到状态栏/导航栏下面（沉浸式）
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    }
}
