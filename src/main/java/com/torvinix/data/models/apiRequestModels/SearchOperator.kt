/*
 * Lists the comparison operators a search can use and maps each one to a fixed integer code.
 */
package com.torvinix.data.models.apiRequestModels

enum class SearchOperator {
    Equal,
    NotEqual,
    Greater,
    Less,
    GreaterOrEqual,
    LessOrEqual,
    Has,
    NotHas,
    StartWith,
    Contains,
    NotContains,
    ContainsObject,
    NotContainsObject,
    ContainsWord,
    NotContainsWord;

    /**
     * Codes run from 1 to 15 in declaration order, so Contains gives 10; the explicit when keeps
     * the codes stable if entries are reordered, unlike ordinal().
     */
    fun intValue(): Int {
        return when (this) {
            Equal -> 1
            NotEqual -> 2
            Greater -> 3
            Less -> 4
            GreaterOrEqual -> 5
            LessOrEqual -> 6
            Has -> 7
            NotHas -> 8
            StartWith -> 9
            Contains -> 10
            NotContains -> 11
            ContainsObject -> 12
            NotContainsObject -> 13
            ContainsWord -> 14
            NotContainsWord -> 15
        }
    }
}
