/*
 * A ClassCastException with a fixed message, thrown when an attribute value's cast fails.
 */
package com.torvinix.data.storage.database.exception

class AttributeTypeCastException :
    ClassCastException("Произошла ошибка при касте. Возможно вы использовали тайп параметр не соответсвующий типу атрибута")
