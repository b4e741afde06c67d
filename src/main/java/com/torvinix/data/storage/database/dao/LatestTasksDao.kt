/*
 * Keeps, per user, a list of recently used tasks in latests_tasks and the rooms each task was
 * applied to in latests_rooms. The protected Room queries are only reached through two public
 * entry points. getTasksWithRoomsForUser reads every task and then runs one room query per task to
 * build LatestTaskWithRooms values. applyRoomWithTaskForUser writes: it refreshes the time of a
 * known task, or inserts a new one after possibly dropping the oldest, and then adds a room row.
 * Writes are wrapped in defer or fromAction, so nothing touches the database until the returned
 * Completable is subscribed.
 */
package com.torvinix.data.storage.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.torvinix.data.storage.database.entity.LatestRoomEntity
import com.torvinix.data.storage.database.entity.LatestTaskEntity
import com.torvinix.data.storage.database.relations.LatestTaskWithRooms
import com.torvinix.data.storage.database.relations.RoomAndTaskType
import com.torvinix.domain.entity.tasks.list.GlobalFilterType
import io.reactivex.Completable
import io.reactivex.Single
import org.joda.time.DateTime
import java.util.Date

@Dao
abstract class LatestTasksDao : BaseDao<LatestTaskEntity> {

	@Query(
			"""
				SELECT * FROM latests_tasks
				WHERE userId = :userId
				"""
	)
	protected abstract fun getTasksForUser(userId: String): Single<List<LatestTaskEntity>>

	@Query(
			"""
				SELECT * FROM latests_rooms
				WHERE taskId = :taskId AND userId = :userId
				"""
	)
	protected abstract fun getRoomsForTaskAndUser(userId: String,
	                                              taskId: String): Single<List<LatestRoomEntity>>

	@Query(
			"""
				SELECT * FROM latests_tasks
				WHERE userId = :userId
				ORDER BY time ASC
				LIMIT 1
				"""
	)
	protected abstract fun getOldestTaskForUser(userId: String): Single<LatestTaskEntity>

	@Query(
			"""
				SELECT count(*) FROM latests_tasks
				WHERE userId = :userId
				"""
	)
	protected abstract fun countTasksForUser(userId: String): Single<Int>

	@Query(
			"""
				SELECT count(*) FROM latests_tasks
				WHERE taskId = :taskId AND userId = :userId
				"""
	)
	protected abstract fun countByTaskAndUser(taskId: String, userId: String): Single<Int>

	@Query(
			"""
				UPDATE latests_tasks
				SET time = :time
				WHERE userId = :userId AND taskId = :taskId
				"""
	)
	/**
	 * The default time is taken when the call is made, so each refresh stamps the current clock in
	 * milliseconds.
	 */
	protected abstract fun updateTime(userId: String,
	                                  taskId: String,
	                                  time: Long = Date().time): Completable

	@Insert
	protected abstract fun insertRoom(room: LatestRoomEntity)

	/**
	 * Loads the user's tasks once, then fans out with flatMap to fetch each task's rooms; flatMap
	 * does not promise to keep the order that getTasksForUser returned, and a user with no tasks
	 * yields an empty list.
	 */
	fun getTasksWithRoomsForUser(userId: String): Single<List<LatestTaskWithRooms>> = getTasksForUser(
			userId
	)
			.flattenAsFlowable { it }
			.flatMap { task ->
				Single.defer {
					// Pairs the task with its own room query so each result carries only rooms
					// matching both its userId and taskId.
					Single.zip(
							Single.just(
									task
							),
							getRoomsForTaskAndUser(
									task.userId,
									task.taskId
							),
							{ t, rooms ->
								t.let {
									LatestTaskWithRooms(
											rooms.map { room ->
												RoomAndTaskType(
														room.roomId,
														room.globalFilterType
												)
											},
											t.taskId,
											t.time.let(::DateTime)
									)
								}
							}
					)
				}.toFlowable()
			}
			.toList()

	/**
	 * Chooses between the two write paths by whether a row for this task and user already exists.
	 */
	fun applyRoomWithTaskForUser(roomId: String,
	                             taskId: String,
	                             userId: String,
	                             globalFilterType: GlobalFilterType): Completable = exists(taskId,
			userId
	)
			.flatMapCompletable {
				if (it) updateTimeAndAddRoom(
						taskId,
						userId,
						roomId,
						globalFilterType
				)
				else createAndThenAddRoomWithReplacingOld(
						taskId,
						userId,
						roomId,
						globalFilterType
				)
			}

	private fun exists(taskId: String,
	                   userId: String): Single<Boolean> = countByTaskAndUser(
			taskId,
			userId
	)
			.map { it > 0 }

	private fun updateTimeAndAddRoom(taskId: String,
	                                 userId: String,
	                                 roomId: String,
	                                 globalFilterType: GlobalFilterType): Completable = Completable.defer {
		updateTime(
				userId,
				taskId
		)
	}
			.andThen(
					addRoom(
							taskId,
							userId,
							roomId,
							globalFilterType
					)
			)

	// When the user already has more than three tasks, the oldest one is dropped first
	private fun createAndThenAddRoomWithReplacingOld(taskId: String,
	                                                 userId: String,
	                                                 roomId: String,
	                                                 globalFilterType: GlobalFilterType): Completable =
			countTasksForUser(
					userId
			)
					.flatMapCompletable {
						// With four stored tasks the count 4 passes the check, the oldest is
						// deleted and the new one inserted, leaving four; with three, nothing is
						// deleted and the count becomes four.
						if (it > 3) deleteOldest(userId)
								.andThen(
										createWithRoom(
												taskId,
												userId,
												roomId,
												globalFilterType
										)
								)
						else createWithRoom(
								taskId,
								userId,
								roomId,
								globalFilterType
						)
					}

	/**
	 * Deletes the row with the smallest time. It is only reached when the user has more than three
	 * tasks, so the query always finds a row.
	 */
	private fun deleteOldest(userId: String): Completable = Completable.defer {
		getOldestTaskForUser(
				userId
		)
				.map(::delete)
				.ignoreElement()
	}

	private fun createWithRoom(taskId: String,
	                           userId: String,
	                           roomId: String,
	                           globalFilterType: GlobalFilterType): Completable = Completable.defer {
		Completable
				.defer {
					Completable.fromAction {
						// The new task gets the current Date as its time, which makes it the
						// newest for later oldest-first deletion.
						insert(
								LatestTaskEntity(
										userId,
										taskId,
										Date()
								)
						)
					}
				}
				.andThen(
						addRoom(
								taskId,
								userId,
								roomId,
								globalFilterType
						)
				)
	}

	/**
	 * Inserts one room row per call, so it runs after the task row has been inserted or had its
	 * time refreshed.
	 */
	private fun addRoom(taskId: String,
	                    userId: String,
	                    roomId: String,
	                    globalFilterType: GlobalFilterType): Completable = Completable.defer {
		Completable
				.fromAction {
					insertRoom(
							LatestRoomEntity(
									userId,
									taskId,
									roomId,
									globalFilterType
							)
					)
				}
	}

}
