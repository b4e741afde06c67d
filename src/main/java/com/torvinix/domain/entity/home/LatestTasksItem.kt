/*
 * A marker interface that adds nothing to RecyclerItem and groups the entries of the latest-tasks
 * list.
 */
package com.torvinix.domain.entity.home

import com.torvinix.domain.entity.common.RecyclerItem

interface LatestTasksItem:RecyclerItem
