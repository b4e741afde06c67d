package com.torvinix.data.service.uuids

//Список с адресами серверов
val SERVER_ADDRESSES =
    "https://primary-dev.example,https://secondary-dev.example".split(",")
