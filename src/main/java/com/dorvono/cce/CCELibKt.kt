/*
 * Declares an empty class with no members or behaviour.
 */
package com.dorvono.cce

class CCELibKt
