package com.torvinix.data.service.room.photo
