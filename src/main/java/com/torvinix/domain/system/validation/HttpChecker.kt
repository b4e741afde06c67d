package com.torvinix.domain.system.validation

/**
     * Check the connection
     * @param url address to check
     * @return if it's success - true else false
     */
interface HttpChecker {
    /**
     * Defines no timeout or exception behaviour; each implementation decides both.
     */
    fun check(url: String): Boolean
}
