// Stand-in for Flutter's FlutterEngine (Flutter's Android embedding is not served by our
// registries): no Dart VM; it keeps the VM arguments it was given and owns one DartExecutor.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final String[] dartVmArgs;
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context, String[] dartVmArgs) {
        this.dartVmArgs = dartVmArgs == null ? new String[0] : dartVmArgs.clone();
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public String[] getDartVmArgs() {
        return dartVmArgs.clone();
    }
}
