/*
 * Runs each job of the module against the in-memory Health Connect; ReactNativeBridge plays React Native's part.
 */
package dev.jaltalin.healthconnect

import android.app.Activity.RESULT_OK
import android.content.*
import android.content.pm.PackageInfo
import android.os.*
import androidx.activity.ComponentActivity
import com.facebook.react.bridge.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.mockito.Mockito.*
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

/**
 * Wires the module as React Native would, but with the in-memory client in place of the device
 * service and a started ComponentActivity as the current activity.
 */
open class ReactNativeBridge {
  val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
  val module = HealthConnectPackage().createNativeModules(context)[0] as HealthConnectModule
  val store = InMemoryHealthConnect().also { module.client = it }
  /**
   * onHostResume makes this the current activity, which requestPermission needs for its result
   * registry.
   */
  private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get().also(context::onHostResume)
  /**
   * A one-hour window, spread into record and filter maps as startTime and endTime entries.
   */
  val times = arrayOf("startTime" to "2026-01-01T10:00:00Z", "endTime" to "2026-01-01T11:00:00Z")

  /** What the call resolves or rejects with; a screen it starts gets the answer. */
  fun call(answer: (Intent) -> Intent = { it }, start: (Promise) -> Unit): Any? = mockStatic(Arguments::class.java, CALLS_REAL_METHODS).use {
    // The real createMap and createArray build natively backed collections that need React
    // Native's native libraries; here they return Java-only ones, while fromBundle and fromList
    // still run for real.
    it.`when`<Any>(Arguments::createMap).thenAnswer { JavaOnlyMap() }
    it.`when`<Any>(Arguments::createArray).thenAnswer { JavaOnlyArray() }
    var result: Any? = null
    // The rejection's throwable becomes the result, so tests can assert on the exception type.
    start(object : PromiseImpl(null, null) {
      override fun resolve(value: Any?) { result = value }
      override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) { result = throwable }
    })
    // settle launches on the main dispatcher, so the looper must run before the promise settles.
    shadowOf(Looper.getMainLooper()).idle()
    // A screen launched for a result, as by requestPermission, is answered with RESULT_OK and
    // answer's intent, and the looper runs again so the resumed coroutine resolves.
    shadowOf(activity).run { nextStartedActivityForResult?.intent?.let { receiveResult(it, RESULT_OK, answer(it)) } }
    shadowOf(Looper.getMainLooper()).idle()
    result
  }

  /**
   * A 700-kilocalorie meal and a 9-step record over the window, with numbers as Doubles the way
   * JavaScript sends them.
   */
  fun insert() = call { module.insertRecords(JavaOnlyArray.of(mapOf("recordType" to "Nutrition", *times, "energy" to mapOf("value" to 700.0,
    "unit" to "kilocalories")), mapOf("recordType" to "Steps", *times, "count" to 9.0)), it) } as ReadableArray

  fun readMeals() = (call { module.readRecords("Nutrition", JavaOnlyMap.of("timeRangeFilter", mapOf(*times)), it) } as ReadableMap).getArray("records")!!
}

@RunWith(RobolectricTestRunner::class)
class HealthConnectExample : ReactNativeBridge() {
  @Test
  fun run() = println("${insert()}\n${readMeals()}")
}

@RunWith(RobolectricTestRunner::class)
class HealthConnectModuleTest : ReactNativeBridge() {
  @Test
  fun availabilityFollowsTheInstalledProvider() {
    val provider = "com.google.android.apps.healthdata"
    val availability = { listOf(call { module.getSdkStatus(provider, it) }, call { module.initialize("", it) }) }
    // Without the provider package the status is 2 and initialize resolves false.
    assertEquals(listOf(2, false), availability())
    shadowOf(context.packageManager).run {
      // Installing the provider and a service that answers the bind action makes the status 3 and
      // lets initialize succeed.
      installPackage(PackageInfo().apply { packageName = provider; longVersionCode = 68623 })
      val service = ComponentName(provider, "Service").also(::addServiceIfNotPresent)
      addIntentFilterForService(service, IntentFilter("androidx.health.ACTION_BIND_HEALTH_DATA_SERVICE"))
    }
    assertEquals(listOf(3, true), availability())
  }

  @Test
  fun recordsAreWrittenReadDeletedAndTheirChangesListed() {
    // Taken before inserting, so the later call sees every write and delete.
    val token = (call { module.getChanges(JavaOnlyMap.of("recordTypes", listOf("Nutrition", "Steps")), it) } as ReadableMap).getString("nextChangesToken")
    val (meal, steps) = insert().toArrayList()
    assertEquals(700.0, readMeals().getMap(0).getMap("energy")!!.getDouble("inKilocalories"), 0.0)
    assertEquals(9.0, (call { module.readRecord("Steps", "$steps", it) } as ReadableMap).getDouble("count"), 0.0)
    call { module.deleteRecordsByUuids("Steps", JavaOnlyArray.of(steps), JavaOnlyArray(), it) }
    // The window's start is inclusive, so the meal that starts then is deleted.
    call { module.deleteRecordsByTimeRange("Nutrition", JavaOnlyMap.of("startTime", times[0].second, "endTime", times[1].second), it) }
    val changes = call { module.getChanges(JavaOnlyMap.of("changesToken", token), it) } as ReadableMap
    // Both inserts count as upsertions; deletions come in delete order, steps before meal.
    assertEquals("2 [{recordId=$steps}, {recordId=$meal}]", "${changes.getArray("upsertionChanges")!!.size()} ${changes.getArray("deletionChanges")}")
    assertTrue(call { module.readRecord("Meal", "$meal", it) } is ClassNotFoundException)
  }

  @Test
  fun screensOfHealthConnectAreStarted() {
    module.openHealthConnectSettings()
    module.openHealthConnectDataManagement(null)
    shadowOf(RuntimeEnvironment.getApplication()).run {
      // Both calls start activities with no promise; here each carries the settings action.
      assertEquals(List(2) { "androidx.health.ACTION_HEALTH_CONNECT_SETTINGS" }, List(2) { nextStartedActivity.action })
    }
  }

  @Test
  fun permissionsAreRequestedReadAndRevoked() {
    val read = "android.permission.health.READ_"
    val granted = call({
      // Granting the requested list minus its first entry leaves only NUTRITION.
      it.putExtra("granted_permissions_string", it.getParcelableArrayListExtra<Parcelable>("requested_permissions_string")!!.apply { removeAt(0) })
    }) { module.requestPermission(JavaOnlyArray.of(read + "STEPS", read + "NUTRITION"), it) }
    assertEquals("[${read}NUTRITION]", "$granted")
    store.grantedPermissions += read
    assertEquals("[$read]", "${call { module.getGrantedPermissions(it) }}")
    call { module.revokeAllPermissions(it) }
    assertTrue(store.grantedPermissions.isEmpty())
  }
}
