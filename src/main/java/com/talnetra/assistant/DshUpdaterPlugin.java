package com.talnetra.assistant;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

// 更新插件：MainActivity 注册了它，网页按名字 DshUpdater 找到它。
@CapacitorPlugin(name = "DshUpdater")
public class DshUpdaterPlugin extends Plugin {
}
