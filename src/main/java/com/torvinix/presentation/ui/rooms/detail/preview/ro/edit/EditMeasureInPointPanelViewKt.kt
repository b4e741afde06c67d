package com.torvinix.presentation.ui.rooms.detail.preview.ro.edit
