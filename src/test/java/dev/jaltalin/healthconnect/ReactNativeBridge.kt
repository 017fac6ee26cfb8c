/*
 * Does React Native's part for the tests and the example: a context on Robolectric's application,
 * the module as HealthConnectPackage makes it, JavaOnly maps in place of the native ones, promises
 * settled by idling the main looper, and answers to the screens the module starts.
 */
package dev.jaltalin.healthconnect

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import com.facebook.react.bridge.*
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class ReactNativeBridge : AutoCloseable {
  val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
  val module = HealthConnectPackage().createNativeModules(context).single() as HealthConnectModule
  private val arguments = Mockito.mockStatic(Arguments::class.java, Mockito.CALLS_REAL_METHODS)

  init {
    arguments.`when`<Any> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() }
    arguments.`when`<Any> { Arguments.createArray() }.thenAnswer { JavaOnlyArray() }
  }

  fun call(start: (Promise) -> Unit) = SettledPromise().also(start).value()

  /** Starts a call on a screen of the current activity, and answers the screen's request. */
  fun callScreen(start: (Promise) -> Unit, answer: (Intent) -> Intent): Any? {
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    context.onHostResume(activity)
    val promise = SettledPromise().also(start)
    shadowOf(Looper.getMainLooper()).idle()
    val request = shadowOf(activity).nextStartedActivityForResult.intent
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer(request))
    return promise.value()
  }

  override fun close() = arguments.close()
}

class SettledPromise : PromiseImpl(null, null) {
  private var result: Result<Any?>? = null

  override fun resolve(value: Any?) {
    result = Result.success(value)
  }

  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
    result = Result.failure(throwable!!)
  }

  fun value(): Any? {
    shadowOf(Looper.getMainLooper()).idle()
    return result!!.getOrThrow()
  }
}
