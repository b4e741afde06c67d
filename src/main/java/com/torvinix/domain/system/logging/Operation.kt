/*
 * Models one logged action: each subclass pairs a name with a typed OperationResult. Optional
 * details such as access subject, incorrect password and additional data are attached afterwards
 * through chained setters. These setters mutate the instance itself rather than a copy. They
 * should run before the operation is pushed to the relay, because the logger reads the getters
 * only when it processes the operation. Details left unset reach the log as a single space.
 */
package com.torvinix.domain.system.logging

import com.torvinix.domain.entity.exceptions.DomainException
import com.torvinix.domain.entity.exceptions.Exceptions

sealed class Operation<V, out R : OperationResult<V>>(val name: String, val result: R) {

    /**
     * Each detail defaults to a single space rather than an empty string. The matching setter
     * overwrites it, so the last call wins.
     */
    private var additionalData: String = " "
    private var incorrectPassword: String = " "
    private var accessSubject: String = " "

    class CameraOperation(result: CameraResult, msg: String) : Operation<String, CameraResult>(msg, result)

    class FileOperation(result: FileResult, msg: String) : Operation<String, FileResult>(msg, result)

    class DeleteLogsOperation(result: DeleteLogsResult, msg: String) : Operation<String, DeleteLogsResult>(msg, result)

    class ClearDataOperation(result: ClearDataResult, msg: String) : Operation<String, ClearDataResult>(msg, result)

    class WifiOperation(result: WifiResult, msg: String) : Operation<String, WifiResult>(msg, result)

    class WifiAlreadyEnabled(result: WifiResult, msg: String) : Operation<String, WifiResult>(msg, result)

    class FlashlightOperation(result: FlashlightResult, msg: String) : Operation<String, FlashlightResult>(msg, result)

    class NewEndpoint(result: NewEndpointResult, url: String) : Operation<String, NewEndpointResult>(url, result)

    class SyncOperation(result: SyncResult, msg: String) : Operation<String, SyncResult>(msg, result)

    class NewPasswordOperation(result: NewPasswordResult, msg: String) : Operation<String, NewPasswordResult>(msg, result)

    class ChangePassword(result: ChangePasswordResult, msg: String) : Operation<String, ChangePasswordResult>(msg, result)

    data class LogViewClose(private val msg: String, private val mainMessage: String) : Operation<Unit, LogClosed>(mainMessage, LogClosed(msg))

    data class LogViewOpen(private val msg: String, private val mainMessage: String) : Operation<Unit, LogClosed>(mainMessage, LogClosed(msg))

    class LocalLoginOperation(result: LoginResult, msg: String) : Operation<String, LoginResult>(msg, result)

    class ServerLoginOperation(
            result: LoginResult,
            msg: String
    ) : Operation<String, LoginResult>(msg, result) {

        // Stores the error's domain message as additional data, or an empty string for non-domain
        // errors. Only for an INCORRECT_PASSWORD domain error does it also store additionalMessage
        // as the incorrect password; otherwise that field keeps its earlier value.
        fun withError(e: Throwable, additionalMessage: String): ServerLoginOperation {
            withAdditionalData(toAdditionalData(e))
            if (e is DomainException && e.enumException == Exceptions.INCORRECT_PASSWORD)
                withIncorrectPassword(additionalMessage)
            return this
        }

        private fun toAdditionalData(error: Throwable): String =
                if (error is DomainException) error.msg else ""
    }

    class LogOutOperation(result: LogOutResult, msg: String) : Operation<String, LogOutResult>(msg, result)

    /**
     * Always carries a successful LogOutResult built from msg, so callers supply only the result
     * text and the operation name.
     */
    data class AdminAutoLogOutOperation(private val msg: String,
                                        private val mainMessage: String)
        : Operation<String, LogOutResult>(mainMessage, LogOutResult.SuccessLogOut(msg))


    /**
     * Returns this so the setters chain. Even the data-class subclasses share these mutable fields
     * across the same instance.
     */
    fun setAccessSubject(accessSubject: String): Operation<V, R> {
        this.accessSubject = accessSubject
        return this
    }

    fun withAdditionalData(additionalData: String): Operation<V, R> {
        this.additionalData = additionalData
        return this
    }

    fun withIncorrectPassword(incorrectPassword: String): Operation<V, R> {
        this.incorrectPassword = incorrectPassword
        return this
    }

    fun getIncorrectPassword(): String = incorrectPassword

    fun getAccessSubject(): String = accessSubject

    fun getAdditionalData(): String = additionalData
}
