// Stand-in for Flutter's Dart executor, which no registry serves: no Dart runs, it only owns the
// messenger that whoever plays Dart (the start, the tests) talks through.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
