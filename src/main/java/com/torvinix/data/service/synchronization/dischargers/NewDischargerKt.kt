package com.torvinix.data.service.synchronization.dischargers
