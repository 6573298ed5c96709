package com.talnetra.assistant;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

// 短信插件：MainActivity 注册了它，网页按名字 DshSms 找到它。
@CapacitorPlugin(name = "DshSms")
public class DshSmsPlugin extends Plugin {
}
