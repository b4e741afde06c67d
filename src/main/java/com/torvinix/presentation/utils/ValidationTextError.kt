package com.torvinix.presentation.utils

/**
 * Marker bound in the auth screen's scope for the text-field validation of the login form.
 */
class ValidationTextError
