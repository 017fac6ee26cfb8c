/*
 * The example: makes each call that JavaScript makes, through the package, and prints its answer.
 * Run it with: mvn -q test -Dtest=HealthConnectExample
 */
package dev.jaltalin.healthconnect

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HealthConnectExample {
  @Test
  fun run() = ReactNativeBridge().use { bridge ->
    val module = bridge.module
    println("getSdkStatus: " + bridge.call { module.getSdkStatus("com.google.android.apps.healthdata", it) })
    println("initialize: " + bridge.call { module.initialize("", it) })
  }
}
