/*
 * Passed to SaveDrawRepository.addDraw when the user has to choose.
 */
package com.torvinix.domain.repository

/**
 * The survey a photo or drawing is attached to when the user has to choose.
 */
enum class SurveyChoice {
    IO,
    RO
}
