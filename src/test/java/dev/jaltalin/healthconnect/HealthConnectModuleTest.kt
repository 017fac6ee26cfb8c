/*
 * Runs each job of the bridge module through HealthConnectPackage against the in-memory Health Connect.
 */
package dev.jaltalin.healthconnect

import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Parcelable
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.impl.converters.records.toProto
import androidx.health.connect.client.records.*
import androidx.health.connect.client.records.metadata.Metadata
import com.facebook.react.bridge.*
import java.time.Instant
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import androidx.health.platform.client.exerciseroute.ExerciseRoute as RouteParcel

@RunWith(RobolectricTestRunner::class)
class HealthConnectModuleTest {
  private val bridge = ReactNativeBridge()
  private val module = bridge.module
  private val store = InMemoryHealthConnect().also { module.healthConnectClient = it }
  private val provider = "com.google.android.apps.healthdata"
  private val firstDay = mapOf("startTime" to "2026-01-01T00:00:00Z", "endTime" to "2026-01-02T00:00:00Z")

  @After
  fun close() = bridge.close()

  private fun insert() = bridge.call { module.insertRecords(JavaOnlyArray.of(meal("1T10", 500.0), meal("1T12", 700.0), meal("2T10", 900.0)), it) } as ReadableArray

  private fun meal(hour: String, kilocalories: Double) = mapOf("recordType" to "Nutrition", "startTime" to "2026-01-0$hour:00:00Z",
    "endTime" to "2026-01-0$hour:30:00Z", "energy" to mapOf("value" to kilocalories, "unit" to "kilocalories"),
    "protein" to mapOf("value" to 20.0, "unit" to "grams"))

  private fun read(range: Any) = (bridge.call { module.readRecords("Nutrition", JavaOnlyMap.of("timeRangeFilter", range), it) } as ReadableMap).getArray("records")!!

  private fun aggregate(start: (ReadableMap, Promise) -> Unit, slicer: Any?, range: Any = firstDay) =
    bridge.call { start(JavaOnlyMap.of("recordType", "Nutrition", "timeRangeFilter", range, "timeRangeSlicer", slicer), it) }

  private fun ReadableMap?.kilocalories(metric: String) = this!!.getMap(metric)?.getDouble("inKilocalories")

  @Test
  fun availabilityFollowsTheInstalledProvider() {
    module.healthConnectClient = null
    assertEquals(2, bridge.call { module.getSdkStatus(provider, it) })
    assertEquals(false, bridge.call { module.initialize("", it) })
    installProvider()
    assertEquals(3, bridge.call { module.getSdkStatus(provider, it) })
    assertEquals(true, bridge.call { module.initialize("", it) })
  }

  private fun installProvider() {
    val packageManager = shadowOf(bridge.context.packageManager)
    packageManager.installPackage(PackageInfo().apply {
      packageName = provider
      longVersionCode = HealthConnectClient.DEFAULT_PROVIDER_MIN_VERSION_CODE.toLong()
    })
    val service = ComponentName(provider, "Service")
    packageManager.addServiceIfNotPresent(service)
    packageManager.addIntentFilterForService(service, IntentFilter("androidx.health.ACTION_BIND_HEALTH_DATA_SERVICE"))
    packageManager.addActivityIfNotPresent(service)
    packageManager.addIntentFilterForActivity(service, IntentFilter("androidx.health.ACTION_MANAGE_HEALTH_DATA"))
  }

  @Test
  fun recordsAreWrittenAndReadBack() {
    val steps = mapOf("recordType" to "Steps", "startTime" to "2026-01-01T09:00:00Z", "endTime" to "2026-01-01T09:30:00Z", "count" to 900.0)
    val stepsId = (bridge.call { module.insertRecords(JavaOnlyArray.of(steps), it) } as ReadableArray).getString(0)
    val ids = insert()
    val records = read(firstDay)
    assertEquals(2, records.size())
    assertEquals(ids.getString(1), records.getMap(1).getMap("metadata")!!.getString("id"))
    assertEquals(700.0, records.getMap(1).kilocalories("energy"))
    assertEquals(20.0, records.getMap(1).getMap("protein")!!.getDouble("inGrams"), 0.0)
    assertEquals("2026-01-01T12:00:00Z", records.getMap(1).getString("startTime"))
    assertEquals(900.0, (bridge.call { module.readRecord("Steps", stepsId, it) } as ReadableMap).getDouble("count"), 0.0)
  }

  @Test
  fun recordsAreDeletedByIdAndByRange() {
    val ids = insert()
    bridge.call { module.deleteRecordsByUuids("Nutrition", JavaOnlyArray.of(ids.getString(0)), JavaOnlyArray(), it) }
    assertEquals(1, read(firstDay).size())
    bridge.call { module.deleteRecordsByTimeRange("Nutrition", JavaOnlyMap.of("startTime", "2026-01-01T11:00:00Z", "endTime", "2026-01-02T11:00:00Z"), it) }
    assertEquals(0, read(mapOf("startTime" to "2026-01-01T00:00:00Z", "endTime" to "2026-01-03T00:00:00Z")).size())
  }

  @Test
  fun changesShowWhatWasInsertedAndDeletedSinceAToken() {
    val first = bridge.call { module.getChanges(JavaOnlyMap.of("recordTypes", listOf("Nutrition")), it) } as ReadableMap
    val id = insert().getString(0)
    bridge.call { module.deleteRecordsByUuids("Nutrition", JavaOnlyArray.of(id), JavaOnlyArray(), it) }
    val changes = bridge.call { module.getChanges(JavaOnlyMap.of("changesToken", first.getString("nextChangesToken")), it) } as ReadableMap
    assertEquals(3, changes.getArray("upsertionChanges")!!.size())
    assertEquals(id, changes.getArray("deletionChanges")!!.getString(0))
  }

  @Test
  fun aggregateTotalsTheRecordsInRange() {
    insert()
    val totals = aggregate(module::aggregateRecord, null) as ReadableMap
    assertEquals(1200.0, totals.kilocalories("ENERGY_TOTAL"))
    assertEquals(40.0, totals.getMap("PROTEIN_TOTAL")!!.getDouble("inGrams"), 0.0)
  }

  @Test
  fun aggregateByPeriodPutsEachDayInItsSlice() {
    insert()
    val range = mapOf("startTime" to "2026-01-01T00:00", "endTime" to "2026-01-03T00:00")
    val days = aggregate(module::aggregateGroupByPeriod, mapOf("period" to "DAYS", "length" to 1.0), range) as ReadableArray
    assertEquals(listOf(1200.0, 900.0), (0..1).map { days.getMap(it).getMap("result").kilocalories("ENERGY_TOTAL") })
  }

  @Test
  fun aggregateByDurationPutsEachHourInItsSlice() {
    insert()
    val hours = aggregate(module::aggregateGroupByDuration, mapOf("duration" to "HOURS", "length" to 1.0)) as ReadableArray
    assertEquals(listOf(500.0, null, 700.0), (10..12).map { hours.getMap(it).getMap("result").kilocalories("ENERGY_TOTAL") })
  }

  @Test
  fun permissionRequestResolvesWhatWasGranted() {
    val permissions = JavaOnlyArray.of("android.permission.health.READ_STEPS", "android.permission.health.READ_NUTRITION")
    val granted = bridge.callScreen({ module.requestPermission(permissions, it) }) {
      val requested = it.getParcelableArrayListExtra<Parcelable>("requested_permissions_string")!!
      it.putParcelableArrayListExtra("granted_permissions_string", arrayListOf(requested[1]))
    } as ReadableArray
    assertEquals(listOf("android.permission.health.READ_NUTRITION"), granted.toArrayList())
    store.grantedPermissions += "android.permission.health.READ_STEPS"
    assertEquals(1, (bridge.call { module.getGrantedPermissions(it) } as ReadableArray).size())
    bridge.call { module.revokeAllPermissions(it) }
    assertEquals(0, (bridge.call { module.getGrantedPermissions(it) } as ReadableArray).size())
  }

  @Test
  fun screensStartHealthConnect() {
    val application = shadowOf(RuntimeEnvironment.getApplication())
    module.openHealthConnectSettings()
    assertEquals(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS, application.nextStartedActivity.action)
    installProvider()
    module.openHealthConnectDataManagement(null)
    assertEquals("androidx.health.ACTION_MANAGE_HEALTH_DATA", application.nextStartedActivity.action)
  }

  @Test
  fun exerciseRouteResolvesItsPoints() {
    val points = listOf(52.0, 52.1).mapIndexed { second, latitude -> ExerciseRoute.Location(Instant.parse("2026-01-01T10:00:0${second}Z"), latitude, 13.0) }
    val session = ExerciseSessionRecord(Instant.parse("2026-01-01T09:00:00Z"), null, Instant.parse("2026-01-01T11:00:00Z"), null,
      Metadata.manualEntry(), ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, exerciseRoute = ExerciseRoute(points))
    val route = RouteParcel(session.toProto().getSubTypeDataListsOrThrow("route"))
    val answer = bridge.callScreen({ module.requestExerciseRoute("session", it) }) { it.putExtra("android.health.connect.extra.EXERCISE_ROUTE", route) }
    assertEquals(52.1, (answer as ReadableArray).getMap(1).getDouble("latitude"), 0.0)
    assertThrows(NullPointerException::class.java) { bridge.callScreen({ module.requestExerciseRoute("session", it) }) { it } }
  }

  @Test
  fun failingCallsReject() {
    assertThrows(ClassNotFoundException::class.java) { bridge.call { module.readRecord("Meal", "id", it) } }
    assertThrows(NoSuchElementException::class.java) { bridge.call { module.readRecord("Nutrition", "missing", it) } }
    assertThrows(NullPointerException::class.java) { bridge.call { module.insertRecords(JavaOnlyArray.of(mapOf("recordType" to "Nutrition")), it) } }
    assertThrows(IllegalArgumentException::class.java) { aggregate(module::aggregateGroupByDuration, mapOf("duration" to "FORTNIGHTS", "length" to 1.0)) }
    assertThrows(NullPointerException::class.java) { bridge.call { module.requestPermission(JavaOnlyArray(), it) } }
    module.healthConnectClient = null
    assertThrows(NullPointerException::class.java) { bridge.call { module.readRecord("Nutrition", "id", it) } }
  }
}
