/*
 * Stores operation log entries in the database, loads them for display, counts them and deletes
 * them before a chosen day. Dates are kept as text in one shared formatter pattern that createLog
 * writes and mapToDomain parses back. Work runs on the io scheduler, and deleteLogsAfter chains
 * the delete with a log entry recording it.
 */
package com.torvinix.data.service.log

import com.torvinix.data.storage.database.dao.LogsDao
import com.torvinix.data.storage.database.entity.LogDatabaseEntity
import com.torvinix.domain.entity.logs.LogEntity
import com.torvinix.domain.repository.LogRepository
import com.torvinix.domain.repository.ResourceRepository
import com.torvinix.domain.system.SchedulersProvider
import com.torvinix.domain.system.logging.DeleteLogsResult
import com.torvinix.domain.system.logging.Operation
import io.reactivex.Completable
import io.reactivex.Observable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import javax.inject.Inject

internal class LogRepositoryImpl @Inject constructor(
    private val logDao: LogsDao,
    private val schedulers: SchedulersProvider,
    private val resourceRepository: ResourceRepository
) : LogRepository {

    /**
     * SimpleDateFormat keeps mutable state, so each use locks on this instance.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
    /**
     * Cutoff text built by the latest deleteLogsAfter call; the delete reads it when the
     * Completable runs, not when it is built.
     */
    private var stringDate = ""

    /**
     * subscribeOn makes both the DAO read and the mapToDomain sort and parse run on io.
     */
    override fun getAllLogs(): Observable<List<LogEntity>> {
        return logDao.getLogs()
            .map(this::mapToDomain)
            .subscribeOn(schedulers.io())
            .observeOn(schedulers.ui())
            .toObservable()
    }

    override fun getLogCount(date: Calendar): Observable<Pair<Int, String>> {
        return Observable.fromCallable {
            val year = date.get(Calendar.YEAR)
            // MONTH is zero-based, hence the +1; both parts are zero-padded, so month index 2 and
            // day 5 give "03" and "05".
            val mouth = (date.get(Calendar.MONTH) + 1).let { if (it < 10) "0$it" else it.toString() }
            val day = date.get(Calendar.DAY_OF_MONTH).let { if (it < 10) "0$it" else it.toString() }
            val datePattern = "$year-$mouth-$day"
            // The query form year-MM-dd matches the start of the dateFormat pattern, while the
            // returned text reverses it for display, e.g. ending "-03-05" versus starting
            // "05-03-".
            val correctFormatDate = "$day-$mouth-$year"

            logDao.getCountLogsBefore(datePattern) to correctFormatDate
        }
            .subscribeOn(schedulers.io())
            .observeOn(schedulers.ui())
    }

    override fun deleteLogsAfter(date: Calendar, user: String): Completable {
        val year = date.get(Calendar.YEAR)
        val mouth = (date.get(Calendar.MONTH) + 1).let { if (it < 10) "0$it" else it.toString() }
        val dayOfMonth = date.get(Calendar.DAY_OF_MONTH)
        val day = dayOfMonth.let { if (it < 10) "0$it" else it.toString() }
        stringDate = "$year-$mouth-$day"
        // Built eagerly when this method is called; the extra text uses the unpadded day, so day 5
        // of month index 2 reads "5.03." plus the year.
        val name =
            Operation.DeleteLogsOperation(
                DeleteLogsResult.SuccessDelete(resourceRepository.getResultSuccess()),
                resourceRepository.getLogJournalDeleted()
            )
                .setAccessSubject(user)
                .withAdditionalData(resourceRepository.logJournalDeletedAdditionalText("$dayOfMonth.$mouth.$year"))
        // The log entry is inserted only after the delete completes; a failed delete skips it.
        return Completable.fromAction {
            logDao.deleteAllBefore(stringDate)
        }
            .subscribeOn(schedulers.io())
            .andThen(logDeleting(name))
            .observeOn(schedulers.ui())
    }

    /**
     * ignoreElements drops the item emitted by createLog so the insert can be chained with
     * andThen.
     */
    private fun logDeleting(operation: Operation<String, DeleteLogsResult>): Completable {
        return createLog(
            operation.name,
            operation.result.getStringRepresentation(),
            operation.result.success,
            operation.getAccessSubject(),
            operation.getIncorrectPassword(),
            operation.getAdditionalData()
        )
            .ignoreElements()
    }

    override fun createLog(
        operation: String,
        result: String,
        resultBool: Boolean,
        accessSubject: String,
        incorrectPassword: String,
        additionalData: String
    ): Observable<Unit> {

        // fromCallable defers the insert and the timestamp to subscription, so the stored
        // minute-precision date is when the entry is written.
        return Observable.fromCallable {

            logDao.insert(
                LogDatabaseEntity(
                    date = synchronized(dateFormat) { dateFormat.format(Calendar.getInstance().time) },
                    operation = operation,
                    result = result,
                    resultBool = resultBool,
                    accessSubject = accessSubject,
                    incorrectPassword = incorrectPassword,
                    additionalData = additionalData
                )
            )
        }
            .subscribeOn(schedulers.io())
    }

    private fun mapToDomain(logs: List<LogDatabaseEntity>): List<LogEntity> {
        // Ordered by descending id; each date becomes a fresh GregorianCalendar, and an
        // unparseable string makes parse throw and fails the stream.
        return logs.sortedByDescending { it.id }
            .map {
                LogEntity(
                    date = GregorianCalendar().also { calendar ->
                        calendar.time = synchronized(dateFormat) { dateFormat.parse(it.date) }!!
                    },
                    operation = it.operation,
                    result = it.result,
                    resultBool = it.resultBool,
                    accessSubject = it.accessSubject,
                    incorrectPassword = it.incorrectPassword,
                    additionalData = it.additionalData
                )
            }
    }
}
