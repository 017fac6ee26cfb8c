/*
 * Stands in for the device's Health Connect service: an in-memory HealthConnectClient that is also
 * its own PermissionController. Local times count as UTC.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package dev.jaltalin.healthconnect

import androidx.health.connect.client.*
import androidx.health.connect.client.aggregate.*
import androidx.health.connect.client.aggregate.AggregateMetric.AggregationType.*
import androidx.health.connect.client.changes.*
import androidx.health.connect.client.impl.converters.records.toProto
import androidx.health.connect.client.records.*
import androidx.health.connect.client.records.metadata.*
import androidx.health.connect.client.request.*
import androidx.health.connect.client.response.*
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.ZoneOffset.UTC
import java.util.UUID
import kotlin.reflect.KClass

class InMemoryHealthConnect : HealthConnectClient, PermissionController {
  private val records = mutableListOf<Record>()
  private val changes = mutableListOf<Change>()
  val grantedPermissions = mutableSetOf<String>()

  override val permissionController get() = this
  override suspend fun getGrantedPermissions() = grantedPermissions.toSet()
  override suspend fun revokeAllPermissions() = grantedPermissions.clear()
  override suspend fun updateRecords(records: List<Record>) = TODO()
  override suspend fun getChangesToken(request: ChangesTokenRequest) = "${changes.size}"
  override suspend fun getChanges(changesToken: String) = ChangesResponse(changes.drop(changesToken.toInt()), "${changes.size}", false, false)

  override suspend fun insertRecords(records: List<Record>): InsertRecordsResponse {
    for (record in records) Metadata::class.java.getDeclaredField("id").apply { isAccessible = true }.set(record.metadata, "${UUID.randomUUID()}")
    this.records += records
    changes += records.map(::UpsertionChange)
    return InsertRecordsResponse(records.map { it.metadata.id })
  }

  override suspend fun deleteRecords(recordType: KClass<out Record>, recordIdsList: List<String>, clientRecordIdsList: List<String>) =
    delete(recordType) { it.metadata.id in recordIdsList || it.metadata.clientRecordId in clientRecordIdsList }

  override suspend fun deleteRecords(recordType: KClass<out Record>, timeRangeFilter: TimeRangeFilter) = delete(recordType, timeRangeFilter::holds)

  override suspend fun <T : Record> readRecord(recordType: KClass<T>, recordId: String) =
    ReadRecordResponse(select(recordType) { it.metadata.id == recordId }.first())

  override suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>) =
    ReadRecordsResponse(select(request.recordType, request.timeRangeFilter::holds), null)

  override suspend fun aggregate(request: AggregateRequest) = aggregate(request.metrics, request.timeRangeFilter)

  override suspend fun aggregateGroupByDuration(request: AggregateGroupByDurationRequest) = request.run {
    slices(timeRangeFilter.startTime!!, timeRangeFilter.endTime!!) { it + timeRangeSlicer }
      .map { (start, end) -> AggregationResultGroupedByDuration(aggregate(metrics, TimeRangeFilter.between(start, end)), start, end, UTC) }
  }

  override suspend fun aggregateGroupByPeriod(request: AggregateGroupByPeriodRequest) = request.run {
    slices(timeRangeFilter.localStartTime!!, timeRangeFilter.localEndTime!!) { it + timeRangeSlicer }
      .map { (start, end) -> AggregationResultGroupedByPeriod(aggregate(metrics, TimeRangeFilter.between(start, end)), start, end) }
  }

  private fun <T : Record> select(recordType: KClass<T>, matches: (Record) -> Boolean) =
    records.filter { recordType.isInstance(it) && matches(it) } as List<T>

  private fun delete(recordType: KClass<out Record>, matches: (Record) -> Boolean) = select(recordType, matches).forEach {
    records -= it
    changes += DeletionChange(it.metadata.id)
  }

  /** Totals, averages or bounds each metric's field over its records, as Health Connect stores them. */
  private fun aggregate(metrics: Set<AggregateMetric<*>>, filter: TimeRangeFilter): AggregationResult {
    val longValues = mutableMapOf<String, Long>()
    val doubleValues = mutableMapOf<String, Double>()
    val dataOrigins = mutableSetOf<DataOrigin>()
    for (metric in metrics) {
      val matching = records.filter { filter.holds(it) && it.toProto().dataType.name == metric.dataTypeName }
      val values = matching.mapNotNull { it.toProto().valuesMap[metric.aggregationField] }.ifEmpty { continue }
      val numbers = values.map { if (it.hasLongVal()) it.longVal.toDouble() else it.doubleVal }
      val value = when (metric.aggregationType) { AVERAGE -> numbers.average(); MINIMUM -> numbers.min(); MAXIMUM -> numbers.max(); else -> numbers.sum() }
      if (values[0].hasLongVal()) longValues[metric.metricKey] = value.toLong() else doubleValues[metric.metricKey] = value
      dataOrigins += matching.map { it.metadata.dataOrigin }
    }
    return AggregationResult(longValues, doubleValues, dataOrigins)
  }
}

private fun <T : Comparable<T>> slices(start: T, end: T, next: (T) -> T) = generateSequence(start, next).takeWhile { it < end }.map { it to next(it) }.toList()

private fun TimeRangeFilter.holds(record: Record): Boolean {
  val time = if (record is IntervalRecord) record.startTime else (record as InstantaneousRecord).time
  return time >= (startTime ?: localStartTime!!.toInstant(UTC)) && time < (endTime ?: localEndTime!!.toInstant(UTC))
}
