// Stand-in for Flutter's FlutterActivityLaunchConfigs (Flutter's Android embedding is not served by
// our registries): only the background modes.
package io.flutter.embedding.android;

public class FlutterActivityLaunchConfigs {
    public enum BackgroundMode {
        opaque,
        transparent
    }
}
