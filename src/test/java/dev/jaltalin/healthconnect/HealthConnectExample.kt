/*
 * The example: makes JavaScript's calls through the package and prints their answers.
 * Run it with: mvn -q test -Dtest=HealthConnectExample
 */
package dev.jaltalin.healthconnect

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HealthConnectExample : ReactNativeBridge() {
  @Test
  fun run() {
    println("getSdkStatus: " + call { module.getSdkStatus("com.google.android.apps.healthdata", it) })
    println("initialize: " + call { module.initialize("", it) })
    module.client = InMemoryHealthConnect()
    println("insertRecords: " + insert())
    println("readRecords: " + read())
  }
}
