// Stand-in for the Flutter embedding (not served by any registry; the Flutter UI is not in this repo).
// The real messenger moves encoded bytes between the platform and Dart; this one carries method calls
// as plain objects. See DartExecutor for the Dart side that a run or a test plays.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Native code calls a method on the Dart side of {@code channel}; {@code callback} may be null. */
    void invokeDart(String channel, String method, Object arguments, MethodChannel.Result callback);

    /** A plugin registers (or, with null, removes) the handler that answers Dart's calls on {@code channel}. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);
}
