/*
 * Lists the updates a remark screen's state can receive, each subclass carrying its payload and a
 * log label built from it.
 */
package com.torvinix.domain.entity.rooms.detail.issue.remark

sealed class RemarkPartialState(private val logMessage: String) {

    /**
     * Returns the label the subclass passed in; UndoRemarkChanges, a plain object, prints "Close
     * remark" through it.
     */
    override fun toString(): String {
        return logMessage
    }

    /**
     * Returns this same instance, typed as the sealed base rather than the subclass.
     */
    fun partial() = this

    data class EditMode(
        val editMode: Boolean
    ) : RemarkPartialState("Edit mode $editMode")

    data class Error(val t: Throwable) : RemarkPartialState("Error $t")

    data class Loading(
        val loading: Boolean
    ) : RemarkPartialState("loading $loading")


    data class NewRemark(val remark: Remark) :
        RemarkPartialState("New Remark $remark")

    data class RemarksList(val list: List<Remark>) :
        RemarkPartialState("Remarks list $list")

    data class UpdateRemark(val remark: Remark) :
        RemarkPartialState("Update Remark $remark")

    data class SelectRemark(
        val remark: Remark
    ) : RemarkPartialState("Select Remark $remark")

    data class RemarkSaved(
        val remark: Remark
    ) : RemarkPartialState("Remark saved $remark")

    data class DeleteRemark(
        val remark: Remark
    ) : RemarkPartialState("Delete remark $remark")

    object UndoRemarkChanges : RemarkPartialState("Close remark")

}
