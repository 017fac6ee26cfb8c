/*
 * Runs each job of the module through HealthConnectPackage against the in-memory Health Connect.
 */
package dev.jaltalin.healthconnect

import android.content.*
import android.content.pm.PackageInfo
import com.facebook.react.bridge.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HealthConnectModuleTest : ReactNativeBridge() {
  @Test
  fun availabilityFollowsTheInstalledProvider() {
    val provider = "com.google.android.apps.healthdata"
    val availability = { listOf(call { module.getSdkStatus(provider, it) }, call { module.initialize("", it) }) }
    assertEquals(listOf(2, false), availability())
    shadowOf(context.packageManager).run {
      installPackage(PackageInfo().apply { packageName = provider; longVersionCode = 68623 })
      addIntentFilterForService(ComponentName(provider, "Service").also(::addServiceIfNotPresent), IntentFilter("androidx.health.ACTION_BIND_HEALTH_DATA_SERVICE"))
    }
    assertEquals(listOf(3, true), availability())
  }

  @Test
  fun recordsAreWrittenReadDeletedAndTheirChangesListed() {
    module.client = InMemoryHealthConnect()
    val token = (call { module.getChanges(JavaOnlyMap.of("recordTypes", listOf("Nutrition")), it) } as ReadableMap).getString("nextChangesToken")
    val id = insert().getString(1)
    assertEquals(listOf(2, 700.0), listOf(read().size(), read().getMap(1).getMap("energy")!!.getDouble("inKilocalories")))
    assertEquals(20.0, (call { module.readRecord("Nutrition", id, it) } as ReadableMap).getMap("protein")!!.getDouble("inGrams"), 0.0)
    call { module.deleteRecordsByUuids("Nutrition", JavaOnlyArray.of(id), JavaOnlyArray(), it) }
    assertThrows(NoSuchElementException::class.java) { call { module.readRecord("Nutrition", id, it) } }
    call { module.deleteRecordsByTimeRange("Nutrition", JavaOnlyMap.of("startTime", "2026-01-01T09:00:00Z", "endTime", "2026-01-01T11:00:00Z"), it) }
    assertEquals(0, read().size())
    val changes = call { module.getChanges(JavaOnlyMap.of("changesToken", token), it) } as ReadableMap
    assertEquals(listOf(2, id), listOf(changes.getArray("upsertionChanges")!!.size(), changes.getArray("deletionChanges")!!.getMap(0).getString("recordId")))
  }
}
