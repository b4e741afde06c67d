package com.torvinix.presentation.presention.rooms.description.issue.detail
