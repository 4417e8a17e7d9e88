// Stand-in for the Flutter embedding's DartExecutor (no Dart VM runs here). It is the engine's messenger and
// lets a run or a test play the Dart side:
//  - every call native code makes to Dart is recorded (getInvocations) and answered by the DartHandler,
//    if one is set, on the main looper as the real engine replies (no handler: notImplemented);
//  - callNative delivers a call from "Dart" to the handler a plugin registered and returns its Reply.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DartExecutor implements BinaryMessenger {
    /** One call native code made to Dart. */
    public static final class Invocation {
        public final String channel;
        public final String method;
        public final Object arguments;

        Invocation(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }

        @Override
        public String toString() {
            return channel + " -> " + method + "(" + arguments + ")";
        }
    }

    /** The Dart side's answer to a native call: the value passed to the caller's success. */
    public interface DartHandler {
        Object onCall(String channel, String method, Object arguments);
    }

    /** What a native handler answered to a call delivered by callNative. */
    public static final class Reply implements MethodChannel.Result {
        public volatile boolean done;
        public volatile Object value;
        public volatile String errorCode;
        public volatile String errorMessage;
        public volatile boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            errorMessage = message;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }

        @Override
        public String toString() {
            if (!done) return "(no reply yet)";
            if (notImplemented) return "notImplemented";
            return errorCode != null ? "error " + errorCode + ": " + errorMessage : "success " + value;
        }
    }

    private final List<Invocation> invocations = new CopyOnWriteArrayList<>();
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private volatile DartHandler dartHandler;
    private volatile boolean executing = true;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public boolean isExecutingDart() {
        return executing;
    }

    /** Called when the engine is destroyed. */
    public void stop() {
        executing = false;
        handlers.clear();
    }

    @Override
    public void invokeDart(String channel, String method, Object arguments, MethodChannel.Result callback) {
        invocations.add(new Invocation(channel, method, arguments));
        if (callback == null) {
            return;
        }
        DartHandler handler = dartHandler;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (handler == null) {
                callback.notImplemented();
            } else {
                callback.success(handler.onCall(channel, method, arguments));
            }
        });
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    public List<Invocation> getInvocations() {
        return new ArrayList<>(invocations);
    }

    public void setDartHandler(DartHandler handler) {
        dartHandler = handler;
    }

    /** Dart calls {@code method} on {@code channel}; the reply may come later (on another thread or the main looper). */
    public Reply callNative(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }
}
