/*
 * Stands in for the device's Health Connect service: an in-memory HealthConnectClient that keeps
 * records, their changes and granted permissions.
 */
package dev.jaltalin.healthconnect

import androidx.health.connect.client.*
import androidx.health.connect.client.changes.*
import androidx.health.connect.client.records.*
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.*
import androidx.health.connect.client.response.*
import androidx.health.connect.client.time.TimeRangeFilter
import java.util.UUID
import kotlin.reflect.KClass

class InMemoryHealthConnect : HealthConnectClient, PermissionController {
  private val records = mutableListOf<Record>()
  private val changes = mutableListOf<Pair<KClass<*>, Change>>()
  private val tokens = mutableListOf<Pair<Set<KClass<out Record>>, Int>>()

  val grantedPermissions = mutableSetOf<String>()
  override val permissionController get() = this
  override suspend fun getGrantedPermissions() = grantedPermissions
  override suspend fun revokeAllPermissions() = grantedPermissions.clear()
  override suspend fun updateRecords(records: List<Record>) = TODO()
  override suspend fun aggregate(request: AggregateRequest) = TODO()
  override suspend fun aggregateGroupByDuration(request: AggregateGroupByDurationRequest) = TODO()
  override suspend fun aggregateGroupByPeriod(request: AggregateGroupByPeriodRequest) = TODO()
  override suspend fun getChangesToken(request: ChangesTokenRequest) = "${tokens.size}".also { tokens += request.recordTypes to changes.size }

  /**
   * Returns all matching changes at once, with hasMore and changesTokenExpired always false; the
   * real service can split changes over pages and expire tokens.
   */
  override suspend fun getChanges(changesToken: String) = tokens[changesToken.toInt()].let { (recordTypes, since) ->
    ChangesResponse(changes.drop(since).filter { it.first in recordTypes }.map { it.second }, getChangesToken(ChangesTokenRequest(recordTypes)), false, false)
  }

  override suspend fun insertRecords(records: List<Record>): InsertRecordsResponse {
    for (record in records) Metadata::class.java.getDeclaredField("id").apply { isAccessible = true }.set(record.metadata, "${UUID.randomUUID()}")
    this.records += records
    changes += records.map { it::class to UpsertionChange(it) }
    return InsertRecordsResponse(records.map { it.metadata.id })
  }

  override suspend fun deleteRecords(recordType: KClass<out Record>, recordIdsList: List<String>, clientRecordIdsList: List<String>) =
    delete(recordType) { it.metadata.id in recordIdsList || it.metadata.clientRecordId in clientRecordIdsList }

  override suspend fun deleteRecords(recordType: KClass<out Record>, timeRangeFilter: TimeRangeFilter) = delete(recordType) { timeRangeFilter.holds(it) }

  override suspend fun <T : Record> readRecord(recordType: KClass<T>, recordId: String) =
    ReadRecordResponse(select(recordType) { it.metadata.id == recordId }.first())

  /**
   * Ignores pageSize, pageToken and ascendingOrder and gives no next page token, unlike the real
   * client, which pages and orders results.
   */
  override suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>) =
    ReadRecordsResponse(select(request.recordType) { request.timeRangeFilter.holds(it) }, null)

  private fun <T : Record> select(recordType: KClass<T>, matches: (Record) -> Boolean) =
    records.filter { recordType.isInstance(it) && matches(it) } as List<T>

  private fun delete(recordType: KClass<out Record>, matches: (Record) -> Boolean) = select(recordType, matches).forEach {
    records -= it
    changes += recordType to DeletionChange(it.metadata.id)
  }

  private fun TimeRangeFilter.holds(record: Record): Boolean {
    val time = if (record is IntervalRecord) record.startTime else (record as InstantaneousRecord).time
    return time >= startTime && time < endTime
  }
}
