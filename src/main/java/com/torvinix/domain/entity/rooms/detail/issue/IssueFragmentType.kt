/*
 * Names which issue view is shown: one issue's details, or the list.
 */
package com.torvinix.domain.entity.rooms.detail.issue

enum class IssueFragmentType {
    Details,
    List
}
