/*
 * Holds standalone extension helpers for the data layer. They turn thrown errors into localized
 * messages through ResourceManager, pick point entity UUIDs from a filter's issue types and build
 * month-and-year labels. Small RxJava helpers cover emptiness checks, summing, caching in a
 * BehaviorSubject and chaining side effects. The only shared state is the cache subject the caller
 * passes in.
 */
package com.torvinix.data.extension

import com.torvinix.data.R
import com.torvinix.data.service.uuids.IO_POINT_ENTITY_UUID
import com.torvinix.data.service.uuids.ISSUE_IO_ENTITY_UUID
import com.torvinix.data.service.uuids.ISSUE_RO_ENTITY_UUID
import com.torvinix.data.service.uuids.RO_POINT_ENTITY_UUID
import com.torvinix.data.system.ResourceManager
import com.torvinix.domain.entity.tasks.list.GlobalFilterType
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import java.io.IOException
import org.joda.time.DateTime
import retrofit2.HttpException
import timber.log.Timber

/**
 * HTTP errors map by status code, and any unlisted code (such as 418) falls back to
 * incorrect_data. An IOException yields network_error, and every other throwable yields
 * incorrect_data.
 */
fun Throwable.userMessage(resourceManager: ResourceManager): String {
    return when (this) {
        is HttpException -> {
            when (code()) {
                304 -> resourceManager.getString(R.string.not_modified_error)
                400 -> resourceManager.getString(R.string.bad_request_error)
                401 -> resourceManager.getString(R.string.unauthorized_error)
                403 -> resourceManager.getString(R.string.forbidden_error)
                404 -> resourceManager.getString(R.string.not_found_error)
                405 -> resourceManager.getString(R.string.method_not_allowed_error)
                409 -> resourceManager.getString(R.string.conflict_error)
                422 -> resourceManager.getString(R.string.unprocessable_error)
                500 -> resourceManager.getString(R.string.server_error_error)
                else -> resourceManager.getString(R.string.incorrect_data)
            }
        }

        is IOException -> resourceManager.getString(R.string.network_error)

        else -> resourceManager.getString(R.string.incorrect_data)
    }
}

/**
 * Only HTTP 400 maps to incorrect_data here. Every other HTTP code, and any non-IO throwable, maps
 * to bad_request_error.
 */
fun Throwable.authError(resourceManager: ResourceManager): String {
    return when (this) {
        is HttpException -> {
            when (code()) {

                400 -> resourceManager.getString(R.string.incorrect_data)
                else -> resourceManager.getString(R.string.bad_request_error)
            }
        }

        is IOException -> resourceManager.getString(R.string.network_error)
        else -> resourceManager.getString(R.string.bad_request_error)
    }
}

/**
 * Logs at error level and returns the receiver unchanged, so it can sit mid-expression, as in
 * `value alsoPrintDebug "loaded"`.
 */
infix fun <T> T.alsoPrintDebug(message: String): T {
    Timber.e("$message...  $this")
    return this
}

/**
 * Catches every Throwable, including Errors, so a throwing expression and one returning null both
 * give null.
 */
inline fun <T> tryOrNull(expression: () -> T?): T? {
    return try {
        expression()
    } catch (e: Throwable) {
        null
    }
}

/**
 * Because `all` is true on an empty list, an empty issueTypes yields only IO_POINT_ENTITY_UUID.
 * Mixed types yield both UUIDs.
 */
fun GlobalFilterType.filterPointType(): List<String> {
    return when {
        issueTypes.all { it == ISSUE_IO_ENTITY_UUID } -> listOf(IO_POINT_ENTITY_UUID)
        issueTypes.all { it == ISSUE_RO_ENTITY_UUID } -> listOf(RO_POINT_ENTITY_UUID)
        else -> listOf(RO_POINT_ENTITY_UUID, IO_POINT_ENTITY_UUID)
    }
}

fun String?.defaultIfEmpty(default: String = ""): String {
    // Null and empty strings give the default, while whitespace-only strings pass through
    // unchanged.
    return this?.takeIf { !it.isNullOrEmpty() } ?: default
}

fun Observable<*>.isNotEmpty(): Single<Boolean> {
    return isEmpty().map { !it }
}

fun Maybe<*>.isNotEmpty(): Single<Boolean> {
    return isEmpty().map { !it }
}

/**
 * Seeding with 0 makes an empty stream sum to 0 instead of failing.
 */
fun Observable<Int>.sum(): Single<Int> {
    return reduce(0) { acc, count -> acc + count }
}

/**
 * Month 12 falls into the else branch. The result is the month name, " - ", then the four-digit
 * year.
 */
fun DateTime.getMonthName(resourceManager: ResourceManager) =
    when (this.monthOfYear) {
        1 -> resourceManager.getString(R.string.januaryFolderName)
        2 -> resourceManager.getString(R.string.februaryFolderName)
        3 -> resourceManager.getString(R.string.marchFolderName)
        4 -> resourceManager.getString(R.string.aprilFolderName)
        5 -> resourceManager.getString(R.string.mayFolderName)
        6 -> resourceManager.getString(R.string.juneFolderName)
        7 -> resourceManager.getString(R.string.julyFolderName)
        8 -> resourceManager.getString(R.string.augustFolderName)
        9 -> resourceManager.getString(R.string.septemberFolderName)
        10 -> resourceManager.getString(R.string.octoberFolderName)
        11 -> resourceManager.getString(R.string.novemberFolderName)
        else -> resourceManager.getString(R.string.decemberFolderName)
    } + " - " + this.toString("yyyy")



/**
 * When the subject already holds a value, this emits just that cached item and never subscribes
 * upstream. Otherwise each upstream item is stored for later calls.
 */
fun <T> Observable<T>.cached(cacheHolder: BehaviorSubject<T>): Observable<T> {
    return if (cacheHolder.hasValue()) {
        cacheHolder.take(1L)
    } else {
        this.doOnNext { cacheHolder.onNext(it) }
    }
}

fun <T> Single<T>.cached(cacheHolder: BehaviorSubject<T>): Single<T> {
    return if (cacheHolder.hasValue()) {
        // take(1) on a subject that holds a value emits exactly one item, so singleOrError
        // succeeds.
        cacheHolder.take(1L).singleOrError()
    } else {
        this.doOnSuccess { cacheHolder.onNext(it) }
    }
}

fun <T> Single<T>.withSideEffect(completable: (T) -> Completable): Single<T> {
    // An error from the completable fails the whole Single, and the value is re-emitted only after
    // it completes.
    return flatMap { completable(it).andThen(Single.just(it)) }
}

fun Observable<*>.log() = this.doOnNext {
    Timber.e(it.toString())
}
