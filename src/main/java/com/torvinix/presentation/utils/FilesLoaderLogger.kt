/*
 * Records file-selection and file-load events in the operation log. Implementers supply the room,
 * the relay, the preferences and a context, and the default methods build each entry from them.
 * Every entry carries a localized success result and title, the current user's full name as access
 * subject, and a formatted details string.
 */
package com.torvinix.presentation.utils

import android.content.Context

import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.domain.entity.rooms.list.RoomInfo
import com.torvinix.domain.system.logging.FileResult
import com.torvinix.domain.system.logging.Operation
import com.torvinix.domain.system.logging.OperationRelay
import com.torvinix.presentation.R

interface FilesLoaderLogger {
    val roomInfo: RoomInfo
    val operationLogger: OperationRelay
    val prefs: AppPrefsProvider
    val appContext: Context

    fun logFileChosen(filePath: String) {
        val fileResult = FileResult.SuccessFileChosen(appContext.getString(R.string.resultSuccess))
        operationLogger.pushOperation(
            Operation.FileOperation(fileResult, appContext.getString(R.string.logFileChosen))
                .setAccessSubject(prefs.currentUser.fullName)
                .withAdditionalData(appContext.getString(R.string.logRoomBuildingFile,
                        roomInfo.name, roomInfo.buildingName, filePath))
        )
    }

    fun logFileLoadingEnded(newFilePath: String) {
        val fileResult = FileResult.SuccessFileLoaded(appContext.getString(R.string.resultSuccess))
        operationLogger.pushOperation(
            Operation.FileOperation(fileResult, appContext.getString(R.string.logFileLoaded))
                .setAccessSubject(prefs.currentUser.fullName)
                .withAdditionalData(appContext.getString(R.string.logFile, newFilePath))
        )
    }
}
