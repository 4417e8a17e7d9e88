// Stand-in for the Flutter embedding's FlutterEngine: no Dart VM; it holds the stand-in DartExecutor
// (the messenger that plays the Dart side), the plugins added to it, and the shell arguments it was made with.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PluginRegistry plugins;
    private final List<String> shellArgs;

    public FlutterEngine(Context context) {
        this(context, null);
    }

    public FlutterEngine(Context context, String[] dartVmArgs) {
        plugins = new PluginRegistry(context.getApplicationContext(), dartExecutor);
        shellArgs = dartVmArgs == null ? Collections.emptyList() : Arrays.asList(dartVmArgs);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public List<String> getShellArgs() {
        return shellArgs;
    }

    public void destroy() {
        plugins.removeAll();
        dartExecutor.stop();
    }
}
