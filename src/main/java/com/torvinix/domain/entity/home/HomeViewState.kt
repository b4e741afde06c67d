/*
 * This is the immutable home state. Its defaults start with no tasks, all-zero statistics, and
 * both loading flags true.
 */
package com.torvinix.domain.entity.home

data class HomeViewState(
    val tasks:List<LatestTask> = listOf(),
    val statistics: TasksStatistics = TasksStatistics(0,0,0),
    val loadingList:Boolean = true,
    val loadingStatistics:Boolean = true

){
    data class TasksStatistics(val total:Int,val completed:Int,val overdue:Int)
}
