package com.torvinix.data.storage.database.repository.synchronization
