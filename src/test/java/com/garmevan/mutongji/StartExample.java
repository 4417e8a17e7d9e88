package com.garmevan.mutongji;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * The start (README): does the host's part. Android starts MyApplication, then MainActivity (with the Flutter
 * stand-in) gets an intent made from -Dstart.extras="key=value;key=value" (recognizedTexts takes a
 * comma-separated list); it prints what native code sent to Dart.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        for (String pair : System.getProperty("start.extras", "").split(";")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String key = pair.substring(0, eq);
            String value = pair.substring(eq + 1);
            if (key.equals("recognizedTexts")) {
                intent.putStringArrayListExtra(key, new ArrayList<>(Arrays.asList(value.split(","))));
            } else {
                intent.putExtra(key, value);
            }
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("intent extras: " + intent.getExtras());
        for (DartExecutor.Invocation call : activity.getFlutterEngine().getDartExecutor().getInvocations()) {
            System.out.println("native -> Dart: " + call);
        }
    }
}
