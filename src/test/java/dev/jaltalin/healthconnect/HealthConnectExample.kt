/*
 * The example: makes the calls that JavaScript makes, through the package, and prints their answers.
 * Run it with: mvn -q test -Dtest=HealthConnectExample
 */
package dev.jaltalin.healthconnect

import com.facebook.react.bridge.JavaOnlyArray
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
    val permissions = JavaOnlyArray.of("android.permission.health.READ_STEPS", "android.permission.health.READ_NUTRITION")
    println("requestPermission: " + call({ it.putParcelableArrayListExtra("granted_permissions_string",
      arrayListOf(it.getParcelableArrayListExtra<android.os.Parcelable>("requested_permissions_string")!![0])) }) { module.requestPermission(permissions, it) })
  }
}
