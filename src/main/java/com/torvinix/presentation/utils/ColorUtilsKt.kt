package com.torvinix.presentation.utils
