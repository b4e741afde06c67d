/*
 * Undoes journalled changes on the server through ProtectedNetworkApi. invoke dispatches on the
 * record's subtype: a created object is deleted, and a changed attribute gets its old value
 * written back. Each path then marks the journal record Canceled by writing attributes onto the
 * server object that has the record's id. Attribute rollbacks also swap the new and old values
 * stored on that record. A 404 when fetching the object skips the server-side undo but still
 * cancels the record, while other errors propagate.
 */
package com.torvinix.data.service.synchronization

import com.google.gson.Gson
import com.torvinix.data.models.searchModels.AttributeInfo
import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.data.models.syncModels.AttributeChangingJournalRecord
import com.torvinix.data.models.syncModels.AttributeSyncStatus
import com.torvinix.data.models.syncModels.JournalRecord
import com.torvinix.data.models.syncModels.ObjectCreatingJournalRecord
import com.torvinix.data.server.ProtectedNetworkApi
import com.torvinix.data.service.uuids.ATTRIBUTE_SYNC_STATUS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.NEW_ATTRIBUTE_VALUE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.OLD_ATTRIBUTE_VALUE_ATTRIBUTE_UUID

import io.reactivex.Completable
import io.reactivex.Single

import javax.inject.Inject

import retrofit2.HttpException

import timber.log.Timber

class RecordRollBackFactoryImpl @Inject constructor(private val api: ProtectedNetworkApi) : RecordRollBackFactory {
	/**
	 * This when has no else branch, so it compiles only because these two subtypes cover every
	 * JournalRecord.
	 */
	override fun invoke(journalRecord: JournalRecord): Completable = when (journalRecord) {
		is ObjectCreatingJournalRecord -> rollbackNewObject(journalRecord)
		is AttributeChangingJournalRecord -> rollbackAttribute(journalRecord)
	}

	/**
	 * defer rebuilds the chain on each subscription, so every subscribe issues fresh requests.
	 */
	private fun rollbackNewObject(record: ObjectCreatingJournalRecord): Completable = Completable.defer {
		// This is an existence check: success maps to true, so the delete runs.
		api.getObject(id = record.objectId)
			.map { true }
			// An object that no longer exists on the server needs no deletion
			.onErrorResumeNext { error ->
				if (error is HttpException && error.code() == 404) {
					// A 404 means the object is already gone; the record is marked canceled and
					// false is filtered out below, so nothing is deleted.
					updateRecordStatus(id = record.id, status = AttributeSyncStatus.Canceled)
						.andThen(Single.just(false))
				} else {
					// Any other failure, including other HTTP codes, fails the rollback and leaves
					// the record untouched.
					Single.error(error)
				}
			}
			.filter { it }
			.flatMapCompletable {
				// The status changes only after the delete completes, so a failed delete leaves
				// the record's status as it was.
				api.deleteObject(id = record.objectId)
					.andThen(updateRecordStatus(id = record.id, status = AttributeSyncStatus.Canceled))
			}
	}

	private fun rollbackAttribute(record: AttributeChangingJournalRecord): Completable = Completable.defer {
		// A one-item list that carries the recorded old value, to be written back to the object.
		val attributes = listOf(
			AttributeInfo(
				id = record.attributeChange.attributeId,
				name = record.attributeChange.attributeName,
				type = record.attributeChange.type,
				value = record.attributeChange.oldValue,
				updated = true
			)
		)
		// The object is fetched only to confirm that it exists, and its content is ignored.
		api.getObject(id = record.objectId)
			.flatMapCompletable {
				// New and old values are swapped on the record, so rolling back a change from 5 to
				// 7 leaves new 5 and old 7.
				Completable.defer {
					api.putAttributes(
						id = record.objectId,
						attributes = attributes.map {
							// The text "null" is sent as a real null, which clears the attribute
							// instead of storing the word.
							if (it.value == "null") {
								it.copy(value = null)
							} else {
								it
							}
						}
					)
						.andThen(updateRecordStatus(id = record.id, status = AttributeSyncStatus.Canceled))
						.andThen(
							updateNewValue(
								id = record.id,
								newValue = record.attributeChange.oldValue,
								oldValue = record.attributeChange.newValue
							)
						)
				}
			}
			// If the object is gone, only the journal record is marked as canceled
			.onErrorResumeNext { error ->
				if (error is HttpException && error.code() == 404) {
					// This handler also catches 404s from the writes above, so such a failure
					// reruns the cancel and swap.
					updateRecordStatus(id = record.id, status = AttributeSyncStatus.Canceled)
						.andThen(
							updateNewValue(
								id = record.id,
								newValue = record.attributeChange.oldValue,
								oldValue = record.attributeChange.newValue
							)
						)
				} else {
					// Non-404 errors propagate unchanged.
					Completable.error(error)
				}
			}
	}

	/**
	 * The status is written as a type-8 ModelRef attribute whose id is the status's id.
	 */
	private fun updateRecordStatus(id: String, status: AttributeSyncStatus): Completable =
		api.putAttributes(
			id = id,
			attributes = listOf(
				AttributeInfo(
					id = ATTRIBUTE_SYNC_STATUS_ATTRIBUTE_UUID,
					name = "forvalidation",
					type = 8,
					value = ModelRef(
						id = status.id,
						name = "forvalidation",
						ids = emptyList()
					),
					updated = true
				)
			)
		)

	/**
	 * Callers pass named arguments, so the swap depends on the parameter names, not their order.
	 * ModelRef values become JSON through Gson, and anything else, null included, passes through
	 * as is.
	 */
	private fun updateNewValue(id: String, oldValue: Any?, newValue: Any?): Completable = api.putAttributes(
		id = id,
		attributes = listOf(
			AttributeInfo(
				id = NEW_ATTRIBUTE_VALUE_ATTRIBUTE_UUID,
				name = "forvalidation",
				type = 6,
				value = when (newValue) {
					is ModelRef -> Gson().toJson(newValue)
					else -> newValue
				},
				updated = false
			),
			AttributeInfo(
				id = OLD_ATTRIBUTE_VALUE_ATTRIBUTE_UUID,
				name = "forvalidation",
				type = 6,
				value = when (oldValue) {
					is ModelRef -> Gson().toJson(oldValue)
					else -> oldValue
				},
				updated = false
			)
		)
	).doOnError {
		// Errors are logged and still propagate to the caller.
		Timber.e(it)
	}
}
