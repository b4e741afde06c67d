package com.torvinix.data.service.tasks
