// Stand-in for Flutter's DartExecutor (Flutter's Android embedding is not served by our
// registries). There is no Dart VM: the "Dart side" is a MethodCallHandler that a test or the
// example sets with setDartSide. Calls that native code makes on a channel reach it once the entry
// point runs (none set: notImplemented); sendToNative plays a call that the Dart side makes, and
// hands it to the handler that native code registered on that channel, with its reply.
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private static MethodChannel.MethodCallHandler dartSide;
    private final Map<String, MethodChannel.MethodCallHandler> nativeHandlers = new HashMap<>();
    private boolean executingDart;

    public static void setDartSide(MethodChannel.MethodCallHandler handler) {
        dartSide = handler;
    }

    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
        executingDart = true;
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            nativeHandlers.remove(channel);
        } else {
            nativeHandlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = executingDart ? dartSide : null;
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    public void sendToNative(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = nativeHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    // The Dart program's entry point; the default is its main().
    public static class DartEntrypoint {
        public static DartEntrypoint createDefault() {
            return new DartEntrypoint();
        }
    }
}
