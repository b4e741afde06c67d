/*
 * Journal record for one attribute change. It overrides every JournalRecord property and passes
 * the same values to the base constructor, so data-class equality and copy cover them.
 */
package com.torvinix.data.models.syncModels

import org.joda.time.DateTime

data class AttributeChangingJournalRecord(
    override val id: String,
    override val syncId: String,
    override val entityName: String,
    override val objectId: String,
    override val objectName: String,
    val attributeChange: AttributeChange,
    override val status: AttributeSyncStatus?,
    override val syncDateTime: DateTime?,
) : JournalRecord(id,syncId,entityName,objectId,objectName,status,syncDateTime)
