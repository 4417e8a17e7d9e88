// Stand-in for the Flutter embedding's FlutterFragmentActivity: no Flutter view. On create it makes a stand-in
// FlutterEngine, attaches this activity to the engine's plugins and calls configureFlutterEngine, as the real
// host does before the first frame; on destroy it detaches and destroys the engine. As in the real host, a
// subclass may hand in the engine (provideFlutterEngine, e.g. one made with shell arguments) and keep it past
// its own end (shouldDestroyEngineWithHost).
package io.flutter.embedding.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragmentActivity extends FragmentActivity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = provideFlutterEngine(this);
        if (flutterEngine == null) {
            flutterEngine = new FlutterEngine(this);
        }
        flutterEngine.getPlugins().attachToActivity(this);
        configureFlutterEngine(flutterEngine);
    }

    public FlutterEngine provideFlutterEngine(Context context) {
        return null;
    }

    public boolean shouldDestroyEngineWithHost() {
        return true;
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (flutterEngine != null) {
            flutterEngine.getPlugins().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (flutterEngine != null) {
            if (shouldDestroyEngineWithHost()) {
                flutterEngine.destroy();
            } else {
                flutterEngine.getPlugins().detachFromActivity();
            }
            flutterEngine = null;
        }
        super.onDestroy();
    }
}
