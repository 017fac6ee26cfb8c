/*
 * Runs each job of the module through HealthConnectPackage against the in-memory Health Connect.
 */
package dev.jaltalin.healthconnect

import android.content.*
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
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import androidx.health.platform.client.exerciseroute.ExerciseRoute as RouteParcel

@RunWith(RobolectricTestRunner::class)
class HealthConnectModuleTest : ReactNativeBridge() {
  private val store = InMemoryHealthConnect().also { module.client = it }
  private val provider = "com.google.android.apps.healthdata"

  private fun installProvider() = shadowOf(context.packageManager).run {
    val component = ComponentName(provider, "Provider")
    installPackage(PackageInfo().apply { packageName = provider; longVersionCode = 68623 })
    addIntentFilterForService(component.also(::addServiceIfNotPresent), IntentFilter("androidx.health.ACTION_BIND_HEALTH_DATA_SERVICE"))
    addIntentFilterForActivity(component.also(::addActivityIfNotPresent), IntentFilter("androidx.health.ACTION_MANAGE_HEALTH_DATA"))
  }

  @Test
  fun availabilityFollowsTheInstalledProvider() {
    val availability = { listOf(call { module.getSdkStatus(provider, it) }, call { module.initialize("", it) }) }
    assertEquals(listOf(2, false), availability())
    installProvider()
    assertEquals(listOf(3, true), availability())
  }

  @Test
  fun recordsAreWrittenAndReadBack() {
    val id = insert().getString(1)
    assertEquals(listOf(2, 700.0), listOf(read().size(), read().getMap(1).getMap("energy")!!.getDouble("inKilocalories")))
    assertEquals(id, (call { module.readRecord("Nutrition", id, it) } as ReadableMap).getMap("metadata")!!.getString("id"))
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
    assertEquals(listOf(4, id), listOf(changes.getArray("upsertionChanges")!!.size(), changes.getArray("deletionChanges")!!.getMap(0).getString("recordId")))
  }

  @Test
  fun permissionsAreRequestedReadAndRevoked() {
    val granted = call({ it.putParcelableArrayListExtra("granted_permissions_string",
      arrayListOf(it.getParcelableArrayListExtra<Parcelable>("requested_permissions_string")!![1])) }) {
      module.requestPermission(JavaOnlyArray.of("android.permission.health.READ_STEPS", "android.permission.health.READ_NUTRITION"), it)
    }
    assertEquals(listOf("android.permission.health.READ_NUTRITION"), (granted as ReadableArray).toArrayList())
    store.grantedPermissions += "android.permission.health.READ_STEPS"
    call { module.revokeAllPermissions(it) }
    assertEquals(0, (call { module.getGrantedPermissions(it) } as ReadableArray).size())
  }

  @Test
  fun screensOfHealthConnectAreStarted() {
    installProvider()
    module.openHealthConnectSettings()
    module.openHealthConnectDataManagement(null)
    val started = shadowOf(RuntimeEnvironment.getApplication()).run { listOf(nextStartedActivity.action, nextStartedActivity.action) }
    assertEquals(listOf("androidx.health.ACTION_MANAGE_HEALTH_DATA", "androidx.health.ACTION_HEALTH_CONNECT_SETTINGS"), started)
  }

  @Test
  fun exerciseRouteResolvesItsPoints() {
    val points = listOf(52.0, 52.1).mapIndexed { second, latitude -> ExerciseRoute.Location(Instant.parse("2026-01-01T10:00:0${second}Z"), latitude, 13.0) }
    val session = ExerciseSessionRecord(Instant.parse("2026-01-01T09:00:00Z"), null, Instant.parse("2026-01-01T11:00:00Z"), null,
      Metadata.manualEntry(), ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, exerciseRoute = ExerciseRoute(points))
    val route = RouteParcel(session.toProto().getSubTypeDataListsOrThrow("route"))
    val answer = call({ it.putExtra("android.health.connect.extra.EXERCISE_ROUTE", route) }) { module.requestExerciseRoute("session", it) }
    assertEquals(52.1, (answer as ReadableArray).getMap(1).getDouble("latitude"), 0.0)
  }
}
