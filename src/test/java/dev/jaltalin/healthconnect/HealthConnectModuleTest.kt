/*
 * Runs each job of the bridge module through HealthConnectPackage against the in-memory Health Connect.
 */
package dev.jaltalin.healthconnect

import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Parcelable
import androidx.health.connect.client.impl.converters.records.toProto
import androidx.health.connect.client.records.*
import androidx.health.connect.client.records.metadata.Metadata
import com.facebook.react.bridge.*
import java.time.Instant
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import androidx.health.platform.client.exerciseroute.ExerciseRoute as RouteParcel

@RunWith(RobolectricTestRunner::class)
class HealthConnectModuleTest : ReactNativeBridge() {
  private val store = InMemoryHealthConnect().also { module.healthConnectClient = it }
  private val provider = "com.google.android.apps.healthdata"
  private val day = mapOf("startTime" to "2026-01-01T00:00:00Z", "endTime" to "2026-01-02T00:00:00Z")

  private fun meal(time: String, kilocalories: Double) = mapOf("recordType" to "Nutrition", "startTime" to "2026-01-0$time:00:00Z",
    "endTime" to "2026-01-0$time:30:00Z", "energy" to mapOf("value" to kilocalories, "unit" to "kilocalories"),
    "protein" to mapOf("value" to 20.0, "unit" to "grams"))

  private fun insert(vararg records: Any = arrayOf(meal("1T10", 500.0), meal("1T12", 700.0), meal("2T10", 900.0))) =
    call { module.insertRecords(JavaOnlyArray.of(*records), it) } as ReadableArray

  private fun read(range: Any = day) = (call { module.readRecords("Nutrition", JavaOnlyMap.of("timeRangeFilter", range), it) } as ReadableMap).getArray("records")!!

  private fun aggregate(start: (ReadableMap, Promise) -> Unit, slicer: Any? = null, range: Any = day) =
    call { start(JavaOnlyMap.of("recordType", "Nutrition", "timeRangeFilter", range, "timeRangeSlicer", slicer), it) }

  private fun ReadableMap?.kilocalories(key: String) = this!!.getMap(key)?.getDouble("inKilocalories")

  private fun installProvider() = shadowOf(context.packageManager).run {
    installPackage(PackageInfo().apply { packageName = provider; longVersionCode = 68623 })
    val component = ComponentName(provider, "Provider")
    addIntentFilterForService(component.also(::addServiceIfNotPresent), IntentFilter("androidx.health.ACTION_BIND_HEALTH_DATA_SERVICE"))
    addIntentFilterForActivity(component.also(::addActivityIfNotPresent), IntentFilter("androidx.health.ACTION_MANAGE_HEALTH_DATA"))
  }

  @Test
  fun availabilityFollowsTheInstalledProvider() {
    assertEquals(listOf(2, false), listOf(call { module.getSdkStatus(provider, it) }, call { module.initialize("", it) }))
    installProvider()
    assertEquals(listOf(3, true), listOf(call { module.getSdkStatus(provider, it) }, call { module.initialize("", it) }))
  }

  @Test
  fun recordsAreWrittenAndReadBack() {
    val steps = insert(mapOf("recordType" to "Steps", "startTime" to "2026-01-01T09:00:00Z", "endTime" to "2026-01-01T09:30:00Z", "count" to 9.0))
    val ids = insert()
    val meal = read().getMap(1)
    assertEquals(listOf(2, ids.getString(1), 700.0, 20.0, "2026-01-01T12:00:00Z"), listOf(read().size(), meal.getMap("metadata")!!.getString("id"),
      meal.kilocalories("energy"), meal.getMap("protein")!!.getDouble("inGrams"), meal.getString("startTime")))
    assertEquals(9.0, (call { module.readRecord("Steps", steps.getString(0), it) } as ReadableMap).getDouble("count"), 0.0)
  }

  @Test
  fun recordsAreDeletedByIdAndByRange() {
    call { module.deleteRecordsByUuids("Nutrition", JavaOnlyArray.of(insert().getString(0)), JavaOnlyArray(), it) }
    assertEquals(1, read().size())
    call { module.deleteRecordsByTimeRange("Nutrition", JavaOnlyMap.of("startTime", "2026-01-01T11:00:00Z", "endTime", "2026-01-02T11:00:00Z"), it) }
    assertEquals(0, read(mapOf("startTime" to "2026-01-01T00:00:00Z", "endTime" to "2026-01-03T00:00:00Z")).size())
  }

  @Test
  fun changesShowWhatWasInsertedAndDeletedSinceAToken() {
    val token = (call { module.getChanges(JavaOnlyMap.of("recordTypes", listOf("Nutrition")), it) } as ReadableMap).getString("nextChangesToken")
    val id = insert().getString(0)
    call { module.deleteRecordsByUuids("Nutrition", JavaOnlyArray.of(id), JavaOnlyArray(), it) }
    val changes = call { module.getChanges(JavaOnlyMap.of("changesToken", token), it) } as ReadableMap
    assertEquals(listOf(3, id), listOf(changes.getArray("upsertionChanges")!!.size(), changes.getArray("deletionChanges")!!.getMap(0).getString("recordId")))
  }

  @Test
  fun aggregatesTotalTheRangeAndEachSlice() {
    insert()
    val totals = aggregate(module::aggregateRecord) as ReadableMap
    assertEquals(listOf(1200.0, 40.0), listOf(totals.kilocalories("ENERGY_TOTAL"), totals.getMap("PROTEIN_TOTAL")!!.getDouble("inGrams")))
    val range = mapOf("startTime" to "2026-01-01T00:00", "endTime" to "2026-01-03T00:00")
    val days = aggregate(module::aggregateGroupByPeriod, mapOf("period" to "DAYS", "length" to 1.0), range) as ReadableArray
    assertEquals(listOf(1200.0, 900.0), (0..1).map { days.getMap(it).getMap("result").kilocalories("ENERGY_TOTAL") })
    val hours = aggregate(module::aggregateGroupByDuration, mapOf("duration" to "HOURS", "length" to 1.0)) as ReadableArray
    assertEquals(listOf(500.0, null, 700.0), (10..12).map { hours.getMap(it).getMap("result").kilocalories("ENERGY_TOTAL") })
  }

  @Test
  fun permissionsAreRequestedReadAndRevoked() {
    val granted = call({ it.putParcelableArrayListExtra("granted_permissions_string",
      arrayListOf(it.getParcelableArrayListExtra<Parcelable>("requested_permissions_string")!![1])) }) {
      module.requestPermission(JavaOnlyArray.of("android.permission.health.READ_STEPS", "android.permission.health.READ_NUTRITION"), it)
    }
    assertEquals(listOf("android.permission.health.READ_NUTRITION"), (granted as ReadableArray).toArrayList())
    store.grantedPermissions += "android.permission.health.READ_STEPS"
    assertEquals(1, (call { module.getGrantedPermissions(it) } as ReadableArray).size())
    call { module.revokeAllPermissions(it) }
    assertEquals(0, (call { module.getGrantedPermissions(it) } as ReadableArray).size())
  }

  @Test
  fun screensOfHealthConnectAreStarted() {
    installProvider()
    module.openHealthConnectSettings()
    module.openHealthConnectDataManagement(null)
    val started = shadowOf(getApplication()).run { listOf(nextStartedActivity.action, nextStartedActivity.action) }.reversed()
    assertEquals(listOf("androidx.health.ACTION_HEALTH_CONNECT_SETTINGS", "androidx.health.ACTION_MANAGE_HEALTH_DATA"), started)
  }

  @Test
  fun exerciseRouteResolvesItsPoints() {
    val points = listOf(52.0, 52.1).mapIndexed { second, latitude -> ExerciseRoute.Location(Instant.parse("2026-01-01T10:00:0${second}Z"), latitude, 13.0) }
    val session = ExerciseSessionRecord(Instant.parse("2026-01-01T09:00:00Z"), null, Instant.parse("2026-01-01T11:00:00Z"), null,
      Metadata.manualEntry(), ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, exerciseRoute = ExerciseRoute(points))
    val route = RouteParcel(session.toProto().getSubTypeDataListsOrThrow("route"))
    val answer = call({ it.putExtra("android.health.connect.extra.EXERCISE_ROUTE", route) }) { module.requestExerciseRoute("session", it) }
    assertEquals(52.1, (answer as ReadableArray).getMap(1).getDouble("latitude"), 0.0)
    assertThrows(NullPointerException::class.java) { call({ it }) { module.requestExerciseRoute("session", it) } }
  }

  @Test
  fun failingCallsReject() {
    assertThrows(ClassNotFoundException::class.java) { call { module.readRecord("Meal", "id", it) } }
    assertThrows(NoSuchElementException::class.java) { call { module.readRecord("Nutrition", "missing", it) } }
    assertThrows(NullPointerException::class.java) { insert(mapOf("recordType" to "Nutrition")) }
    assertThrows(IllegalArgumentException::class.java) { aggregate(module::aggregateGroupByDuration, mapOf("duration" to "FORTNIGHTS", "length" to 1.0)) }
    assertThrows(NullPointerException::class.java) { call { module.requestPermission(JavaOnlyArray(), it) } }
    module.healthConnectClient = null
    assertThrows(NullPointerException::class.java) { call { module.readRecord("Nutrition", "id", it) } }
  }
}
