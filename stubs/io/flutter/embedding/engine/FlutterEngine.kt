// Stand-in for Flutter's engine, which no registry serves: it holds only the Dart executor whose
// messenger carries method channel calls.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine(val context: Context) {
    val dartExecutor = DartExecutor()
}
