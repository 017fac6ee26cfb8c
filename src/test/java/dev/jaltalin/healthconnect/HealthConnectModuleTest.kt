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
  init {
    module.client = InMemoryHealthConnect()
  }

  @Test
  fun availabilityFollowsTheInstalledProvider() {
    val provider = "com.google.android.apps.healthdata"
    val availability = { listOf(call { module.getSdkStatus(provider, it) }, call { module.initialize("", it) }) }
    assertEquals(listOf(2, false), availability())
    shadowOf(context.packageManager).run {
      installPackage(PackageInfo().apply { packageName = provider; longVersionCode = 68623 })
      val service = ComponentName(provider, "Service").also(::addServiceIfNotPresent)
      addIntentFilterForService(service, IntentFilter("androidx.health.ACTION_BIND_HEALTH_DATA_SERVICE"))
    }
    assertEquals(listOf(3, true), availability())
  }

  @Test
  fun recordsAreWrittenAndReadBack() {
    val id = insert().getString(1)
    val records = read()
    assertEquals(listOf(2, id, 700.0, 20.0), listOf(records.size(), records.getMap(1).getMap("metadata")!!.getString("id"),
      records.getMap(1).getMap("energy")!!.getDouble("inKilocalories"), records.getMap(1).getMap("protein")!!.getDouble("inGrams")))
    assertEquals("2026-01-01T12:00:00Z", (call { module.readRecord("Nutrition", id, it) } as ReadableMap).getString("startTime"))
  }

  @Test
  fun recordsAreDeletedByIdAndByRange() {
    call { module.deleteRecordsByUuids("Nutrition", JavaOnlyArray.of(insert().getString(0)), JavaOnlyArray(), it) }
    assertEquals(1, read().size())
    call { module.deleteRecordsByTimeRange("Nutrition", JavaOnlyMap.of("startTime", "2026-01-01T11:00:00Z", "endTime", "2026-01-01T13:00:00Z"), it) }
    assertEquals(0, read().size())
  }

  @Test
  fun changesShowWhatWasInsertedAndDeletedSinceAToken() {
    val token = (call { module.getChanges(JavaOnlyMap.of("recordTypes", listOf("Nutrition")), it) } as ReadableMap).getString("nextChangesToken")
    val id = insert().getString(0)
    call { module.deleteRecordsByUuids("Nutrition", JavaOnlyArray.of(id), JavaOnlyArray(), it) }
    val changes = call { module.getChanges(JavaOnlyMap.of("changesToken", token), it) } as ReadableMap
    val upserted = changes.getArray("upsertionChanges")!!.getMap(0).getMap("record")!!.getMap("metadata")!!.getString("id")
    assertEquals(listOf(id, id), listOf(upserted, changes.getArray("deletionChanges")!!.getMap(0).getString("recordId")))
  }

  @Test
  fun failingCallsReject() {
    assertThrows(ClassNotFoundException::class.java) { call { module.readRecord("Meal", "id", it) } }
    assertThrows(NoSuchElementException::class.java) { call { module.readRecord("Nutrition", "id", it) } }
    assertThrows(NullPointerException::class.java) { call { module.insertRecords(JavaOnlyArray.of(mapOf("recordType" to "Steps")), it) } }
    module.client = null
    assertThrows(NullPointerException::class.java) { call { module.readRecord("Nutrition", "id", it) } }
  }
}
