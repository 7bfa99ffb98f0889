// Stand-in for Flutter's BinaryMessenger (Flutter's Android embedding is not served by our
// registries): method calls travel as objects, with no codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void send(String channel, MethodCall call, MethodChannel.Result result);

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);
}
