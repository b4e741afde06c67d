/*
 * Finds or creates the survey data object that belongs to the injected room, and can refresh its
 * end time. getOrCreateSurveyData looks up objects of the survey type that reference the room,
 * keeping only those marked created. If none match, it loads the room object for its name and
 * builds a new survey object. That new object gets start and end timestamps plus a room reference,
 * and is inserted when the returned Single is subscribed.
 */
package com.torvinix.data.service.room

import com.torvinix.data.R
import com.torvinix.data.models.SurveyType
import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.data.service.uuids.DATE_TIME_FROM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DATE_TIME_UNTIL_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.IO_DATA_ENTITY_UUID
import com.torvinix.data.service.uuids.ROOM_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.entity.AttributeInfoEntity
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.data.system.ResourceManager
import com.torvinix.data.toothpick.qualifier.RoomInfoQualifier
import com.torvinix.domain.entity.rooms.list.RoomInfo

import io.reactivex.Single

import javax.inject.Inject

import org.joda.time.DateTime

class SurveyDataProvider @Inject constructor(
   @RoomInfoQualifier private val roomInfo: RoomInfo,
   private val objectDao: ObjectDao,
   private val resourceManager: ResourceManager
) {

   /**
    * Overwrites the end time attribute of object id with the current local time and marks it
    * updated, without loading the object first.
    */
   fun updateEndDateTime(id: String) {

      objectDao.insertAttribute(AttributeInfoEntity(
         DATE_TIME_UNTIL_ATTRIBUTE_UUID,
         id,
         "",
         5,
         valueDateTime = DateTime.now().toString("yyyy-MM-dd'T'HH:mm:ss"),
         updated = true
      ))
   }

   /**
    * When several created objects reference the room, the last one in DAO order is used. The
    * fallback Single is built on every call but is subscribed only when the filtered list is
    * empty.
    */
   fun getOrCreateSurveyData(type: SurveyType): Single<ObjectWithAttributeInfo> {

      return Single.just(type)
         .flatMap {

            objectDao.getObjectsOfTypeListReferencedTo(
               listOf(type.entityName),
               listOf(ROOM_ATTRIBUTE_UUID),
               listOf(roomInfo.uuid)
            )
         }
         .flattenAsObservable{ it }
         .filter { it.objectEntity.created }
         .lastElement()
         .switchIfEmpty(createSurveyDataWithRoomObjectName(type))
   }

   /**
    * The room object's name becomes the suffix of the new survey's name.
    */
   private fun createSurveyDataWithRoomObjectName(type: SurveyType): Single<ObjectWithAttributeInfo> {

      return objectDao.getObjectById(roomInfo.uuid)
         .map { it.name }
         .flatMap {

            createSurveyData(type, it)
         }
   }

   /**
    * Only IO_DATA_ENTITY_UUID gets the roomIo prefix. Every other type gets the roomPreo prefix,
    * so a name looks like "<prefix> <room name>".
    */
   private fun createSurveyData(type: SurveyType, roomObjectName: String): Single<ObjectWithAttributeInfo> {

      val surveyData = ObjectWithAttributeInfo.newObject(
         entityId = type.entityName,
         parent = type.dataFolder,
         name = if(type.entityName == IO_DATA_ENTITY_UUID) "${resourceManager.getString(R.string.roomIo)} $roomObjectName"
                else "${resourceManager.getString(R.string.roomPreo)} $roomObjectName"
      )
      // Start and end both begin as the creation time. Later draws move the end time forward.
      surveyData.setAttribute(
            DATE_TIME_FROM_ATTRIBUTE_UUID,
            5,
            DateTime.now().toString("yyyy-MM-dd'T'HH:mm:ss"))
      surveyData.setAttribute(
            DATE_TIME_UNTIL_ATTRIBUTE_UUID,
            5,
            DateTime.now().toString("yyyy-MM-dd'T'HH:mm:ss"))
      surveyData.setAttribute(
            ROOM_ATTRIBUTE_UUID,
            8,
            ModelRef(roomInfo.uuid, roomInfo.name, emptyList())
         )

      // The insert is deferred until subscription, so building this Single writes nothing.
      return Single.fromCallable {
         objectDao.insertObjectWithAttributes(surveyData)
         surveyData
      }
   }
}
