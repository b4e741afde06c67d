/*
 * Singleton Photo case with no data, unlike RoomPhoto with its id and uri.
 */
package com.torvinix.domain.entity.rooms.detail.photo

object AddPhoto : Photo
