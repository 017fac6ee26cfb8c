/*
 * Does React Native's part for the tests and the example: the module from HealthConnectPackage,
 * JavaOnly maps for the native ones, and calls settled on Robolectric's main looper.
 * The example prints what a few calls answer: mvn -q test -Dtest=HealthConnectExample
 */
package dev.jaltalin.healthconnect

import android.os.Looper.getMainLooper
import com.facebook.react.bridge.*
import org.junit.*
import org.junit.runner.RunWith
import org.mockito.Mockito.*
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf

open class ReactNativeBridge {
  val context = ReactApplicationContext(getApplication())
  val module = HealthConnectPackage().createNativeModules(context)[0] as HealthConnectModule
  private val arguments = mockStatic(Arguments::class.java, CALLS_REAL_METHODS).apply {
    `when`<Any>(Arguments::createMap).thenAnswer { JavaOnlyMap() }
    `when`<Any>(Arguments::createArray).thenAnswer { JavaOnlyArray() }
  }

  @After
  fun close() = arguments.close()

  fun call(start: (Promise) -> Unit): Any? {
    var result: Result<Any?>? = null
    start(object : PromiseImpl(null, null) {
      override fun resolve(value: Any?) { result = Result.success(value) }
      override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) { result = Result.failure(throwable!!) }
    })
    shadowOf(getMainLooper()).idle()
    return result!!.getOrThrow()
  }

  /** Meals at 10:00 and 12:00 and a Steps record: their ids. */
  fun insert() = call { module.insertRecords(JavaOnlyArray.of(meal("10", 500.0), meal("12", 700.0),
    mapOf("recordType" to "Steps", "startTime" to "2026-01-01T09:00:00Z", "endTime" to "2026-01-01T09:30:00Z", "count" to 9.0)), it) } as ReadableArray

  private fun meal(hour: String, kilocalories: Double) = mapOf("recordType" to "Nutrition", "startTime" to "2026-01-01T$hour:00:00Z",
    "endTime" to "2026-01-01T$hour:30:00Z", "energy" to mapOf("value" to kilocalories, "unit" to "kilocalories"), "protein" to mapOf("value" to 20.0, "unit" to "grams"))

  /** The meals of the day. */
  fun read() = (call { module.readRecords("Nutrition", JavaOnlyMap.of("timeRangeFilter",
    mapOf("startTime" to "2026-01-01T00:00:00Z", "endTime" to "2026-01-02T00:00:00Z")), it) } as ReadableMap).getArray("records")!!
}

@RunWith(RobolectricTestRunner::class)
class HealthConnectExample : ReactNativeBridge() {
  @Test
  fun run() {
    println("getSdkStatus: " + call { module.getSdkStatus("com.google.android.apps.healthdata", it) })
    module.client = InMemoryHealthConnect()
    println("insertRecords: " + insert())
    println("readRecords: " + read())
  }
}
