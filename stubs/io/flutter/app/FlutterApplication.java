// Stand-in for the Flutter embedding's FlutterApplication: a plain Application here.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
