/*
 * The bridge module: answers the calls of NativeHealthConnectSpec with the Health Connect client.
 */
package dev.jaltalin.healthconnect

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.core.os.bundleOf
import androidx.health.connect.client.*
import androidx.health.connect.client.changes.UpsertionChange
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.*
import androidx.health.connect.client.time.TimeRangeFilter.Companion.between
import com.facebook.react.bridge.*
import java.time.Instant
import kotlin.coroutines.*
import kotlin.reflect.*
import kotlin.reflect.full.*
import kotlinx.coroutines.*

class HealthConnectModule(private val context: ReactApplicationContext) : NativeHealthConnectSpec(context) {
  // Null until initialize succeeds (the tests assign it directly); each method that dereferences
  // it with !! throws NullPointerException before then, and settle turns that into a rejection.
  var client: HealthConnectClient? = null

  private fun settle(promise: Promise, block: suspend () -> Any?) {
    MainScope().launch {
      runCatching { block() }.onFailure(promise::reject).onSuccess {
        promise.resolve(if (it is Bundle) Arguments.fromBundle(it) else if (it is List<*>) Arguments.fromList(it) else it.takeIf { it != Unit })
      }
    }
  }

  override fun getSdkStatus(providerPackageName: String, promise: Promise) =
    settle(promise) { HealthConnectClient.getSdkStatus(context, providerPackageName) }

  // The inner runCatching turns a failing getOrCreate into false rather than a rejection and
  // leaves client unchanged; success stores the client and resolves true.
  override fun initialize(sdkVersion: String, promise: Promise) =
    settle(promise) { runCatching { client = HealthConnectClient.getOrCreate(context) }.isSuccess }

  override fun getFeatureStatus(feature: Double, promise: Promise) = settle(promise) { client!!.features.getFeatureStatus(feature.toInt()) }

  // Suspends until the activity result callback resumes it with the granted set, which becomes a
  // List so settle sends an array; a missing or non-ComponentActivity current activity throws and
  // rejects.
  override fun requestPermission(permissions: ReadableArray, promise: Promise) = settle(promise) {
    suspendCoroutine {
      (currentActivity as ComponentActivity).activityResultRegistry.register(NAME, PermissionController.createRequestPermissionResultContract(), it::resume)
        .launch(permissions.toArrayList().toSet() as Set<String>)
    }.toList()
  }

  override fun getGrantedPermissions(promise: Promise) = settle(promise) { client!!.permissionController.getGrantedPermissions().toList() }

  override fun revokeAllPermissions(promise: Promise) = settle(promise) { client!!.permissionController.revokeAllPermissions() }

  // Each array element arrives as a Map, and the promise resolves with the ids of the new records.
  override fun insertRecords(records: ReadableArray, promise: Promise) =
    settle(promise) { client!!.insertRecords(records.toArrayList().map { toRecord(it as Map<*, *>) }).recordIdsList }

  override fun readRecords(type: String, options: ReadableMap, promise: Promise) = settle(promise) {
    val option = options.toHashMap()
    // ascendingOrder is true unless it is explicitly false, so an absent key sorts ascending;
    // pageSize defaults to 1000. The response becomes a map of its public properties, such as
    // records.
    toValue(client!!.readRecords(ReadRecordsRequest(recordClass(type), timeRange(option["timeRangeFilter"]), ascendingOrder = option["ascendingOrder"] != false,
      pageSize = (option["pageSize"] as Double? ?: 1000.0).toInt(), pageToken = option["pageToken"] as String?)))
  }

  override fun readRecord(type: String, uuid: String, promise: Promise) = settle(promise) { toValue(client!!.readRecord(recordClass(type), uuid).record) }

  override fun aggregateRecord(options: ReadableMap, promise: Promise) = settle(promise) { TODO() }

  override fun aggregateGroupByPeriod(options: ReadableMap, promise: Promise) = settle(promise) { TODO() }

  override fun aggregateGroupByDuration(options: ReadableMap, promise: Promise) = settle(promise) { TODO() }

  override fun deleteRecordsByUuids(type: String, ids: ReadableArray, clientRecordIds: ReadableArray, promise: Promise) =
    settle(promise) { client!!.deleteRecords(recordClass(type), ids.toArrayList().map { it as String }, clientRecordIds.toArrayList().map { it as String }) }

  override fun deleteRecordsByTimeRange(type: String, timeRange: ReadableMap, promise: Promise) =
    settle(promise) { client!!.deleteRecords(recordClass(type), timeRange(timeRange.toHashMap())) }

  // Without changesToken, a fresh token for recordTypes is fetched and read at once, so the result
  // holds only changes made after it, and its nextChangesToken serves later calls; recordTypes
  // must then be present or the cast throws.
  override fun getChanges(options: ReadableMap, promise: Promise) = settle(promise) {
    val option = options.toHashMap()
    val response = client!!.getChanges(option["changesToken"] as String?
      ?: client!!.getChangesToken(ChangesTokenRequest((option["recordTypes"] as List<*>).map { recordClass(it as String) }.toSet())))
    // Every change that is not an upsertion is filed under deletions.
    val (upsertions, deletions) = response.changes.partition { it is UpsertionChange }
    bundleOf("upsertionChanges" to toValue(upsertions), "deletionChanges" to toValue(deletions), "nextChangesToken" to response.nextChangesToken,
      "changesTokenExpired" to response.changesTokenExpired, "hasMore" to response.hasMore)
  }

  override fun openHealthConnectSettings() = start(Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS))

  override fun openHealthConnectDataManagement(providerPackageName: String?) =
    start(HealthConnectClient.getHealthConnectManageDataIntent(context, providerPackageName ?: "com.google.android.apps.healthdata"))

  override fun requestExerciseRoute(sessionUUID: String, promise: Promise) = settle(promise) { TODO() }

  // The module's context is not an activity, and Android requires FLAG_ACTIVITY_NEW_TASK to start
  // an activity from such a context.
  private fun start(intent: Intent) = context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

  // Maps a short type name to its record class, so "Steps" gives StepsRecord; an unknown name such
  // as "Meal" throws ClassNotFoundException.
  private fun recordClass(type: String) = Class.forName("androidx.health.connect.client.records.${type}Record").kotlin as KClass<out Record>

  // Expects ISO-8601 instant strings under startTime and endTime; every value in the map is
  // parsed, and a missing key fails at !!.
  private fun timeRange(range: Any?) = (range as Map<*, *>).mapValues { Instant.parse(it.value as String) }.let { between(it["startTime"]!!, it["endTime"]!!) }

  /** Builds a record with its primary constructor; a unit value names its unit's factory. */
  private fun toRecord(map: Map<*, *>): Record {
    val constructor = recordClass(map["recordType"] as String).primaryConstructor!!
    // Passes each parameter named in the map plus each required one, leaving absent optional ones
    // to their defaults; a required one missing from the map gets null unless a case below
    // supplies a value, as for metadata.
    return constructor.callBy(constructor.parameters.filter { it.name in map || !it.isOptional }.associateWith {
      val value = map[it.name]
      // Dispatches on the parameter's Java class; JavaScript numbers arrive as Double and are
      // truncated for Long and Int. A map like {value: 700.0, unit: "kilocalories"} calls the
      // type's static method named by unit with the value.
      when (val type = (it.type.classifier as KClass<*>).java) {
        Metadata::class.java -> Metadata.manualEntry()
        Instant::class.java -> Instant.parse(value as String)
        Long::class.java -> (value as Double).toLong()
        Int::class.java -> (value as Double).toInt()
        else -> if (value is Map<*, *>) type.getMethod(value["unit"] as String, Double::class.java).invoke(null, value["value"]) else value
      }
    })
  }

  // Turns results into Bundles and Lists: primitives and Strings pass through, lists convert
  // element by element, java.* objects such as Instant become their toString text, and any other
  // object becomes a Bundle of its public properties, recursively, so an Energy yields keys like
  // inKilocalories.
  private fun toValue(value: Any?): Any? = when (value) {
    null, is String, is Number, is Boolean -> value
    is List<*> -> value.map(::toValue)
    else -> if (value.javaClass.name.startsWith("java.")) value.toString() else bundleOf(*value::class.memberProperties
      .filter { it.visibility == KVisibility.PUBLIC }.map { it.name to toValue(it.getter.call(value)) }.toTypedArray())
  }
}
