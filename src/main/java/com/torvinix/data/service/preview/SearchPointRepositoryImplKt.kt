package com.torvinix.data.service.preview
