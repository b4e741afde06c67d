/*
 * Holds a task's id, name and class; noneTask() returns one with every field empty.
 */
package com.torvinix.domain.entity.common

data class TaskInfo(val id:String, val name:String, val taskClass: TaskClass){
    companion object{
        fun noneTask()= TaskInfo("","", TaskClass("",""))
    }
}
