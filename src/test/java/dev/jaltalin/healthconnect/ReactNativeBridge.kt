/*
 * Does React Native's part for the tests and the example: the module from HealthConnectPackage on
 * Robolectric's application, JavaOnly maps for the native ones, and calls settled on the main looper.
 */
package dev.jaltalin.healthconnect

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Looper.getMainLooper
import androidx.activity.ComponentActivity
import com.facebook.react.bridge.*
import org.junit.After
import org.mockito.Mockito.*
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf

open class ReactNativeBridge {
  val context = ReactApplicationContext(getApplication())
  val module = HealthConnectPackage().createNativeModules(context)[0] as HealthConnectModule
  private val arguments = mockStatic(Arguments::class.java, CALLS_REAL_METHODS)

  init {
    arguments.`when`<Any>(Arguments::createMap).thenAnswer { JavaOnlyMap() }
    arguments.`when`<Any>(Arguments::createArray).thenAnswer { JavaOnlyArray() }
  }

  @After
  fun close() = arguments.close()

  /** Makes a call and settles it; with an answer, the call runs in an activity whose screen gets that answer. */
  fun call(answer: ((Intent) -> Intent)? = null, start: (Promise) -> Unit): Any? {
    val activity = answer?.let { buildActivity(ComponentActivity::class.java).setup().get().also(context::onHostResume) }
    var result: Result<Any?>? = null
    start(object : PromiseImpl(null, null) {
      override fun resolve(value: Any?) {
        result = Result.success(value)
      }

      override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
        result = Result.failure(throwable!!)
      }
    })
    shadowOf(getMainLooper()).idle()
    activity?.let { shadowOf(it).run { nextStartedActivityForResult.intent.let { request -> receiveResult(request, RESULT_OK, answer(request)) } } }
    shadowOf(getMainLooper()).idle()
    return result!!.getOrThrow()
  }
}
