/*
 * Declares the https scheme prefix constant in a Java class with a fixed name.
 */
@file:JvmName("SettingConnectionViewStateKt")

package com.torvinix.domain.entity.auth.state.setting

const val HTTPS_START = "https://"
