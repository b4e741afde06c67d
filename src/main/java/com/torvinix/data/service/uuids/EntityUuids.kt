package com.torvinix.data.service.uuids

// Описание сущностей в БД

// Объект ОИАЭ
val ELEMENT_OIAE_ENTITY_UUID = "e5d71663-c665-e911-8115-817c3f53a992"

// Архитектурный элемент
val ARCHITECTURAL_ELEMENT_ENTITY_UUID = "50bd8aa2-d265-e911-8115-817c3f53a992"

// Технологический элемент
val TECHNOLOGY_ELEMENT_ENTITY_UUID = "6453394c-cf65-e911-8115-817c3f53a992"

// Арматура
val ARMATURE_ENTITY_UUID = "1424ecac-d365-e911-8115-817c3f53a992"

// Вентилятор
val VENTILATOR_ENTITY_UUID = "79930dd1-6966-e911-8115-817c3f53a992"

// Воздуховод
val AIR_DUCT_ENTITY_UUID = "a1f58c0e-6a66-e911-8115-817c3f53a992"

// Вспомогательное оборудование
val SUPPORT_EQUIPMENT_ENTITY_UUID = "28eafb7b-6966-e911-8115-817c3f53a992"

// Генератор и привод
val GENERATOR_AND_DRIVE_ENTITY_UUID = "f47aaa1a-d465-e911-8115-817c3f53a992"

// Графитовый элемент
val GRAPHITE_ELEMENT_ENTITY_UUID = "19b97975-6a66-e911-8115-817c3f53a992"

// Заглушка
val PLUG_ENTITY_UUID = "6ed86175-d365-e911-8115-817c3f53a992"

// Конвейер
val CONVEYOR_ENTITY_UUID = "ed765d63-6a66-e911-8115-817c3f53a992"

// Конденсационное и расширительное оборудование
val CONDENSING_AND_EXPANSION_EQUIPMENT_ENTITY_UUID = "0975d8e8-d365-e911-8115-817c3f53a992"

// Контрольно-измерительное устройство
val CONTROL_MEASURING_DEVICE_ENTITY_UUID = "4002c4a2-6966-e911-8115-817c3f53a992"

// Линия производственная
val PRODUCTION_LINE_ENTITY_UUID = "2c9e55ca-6a66-e911-8115-817c3f53a992"

// Манипулятор
val MANIPULATOR_ENTITY_UUID = "15a62cf5-d965-e911-8115-817c3f53a992"

// Металлоконструкции биологической защиты оборудования
val METAL_STRUCTURES_OF_BIOLOGICAL_PROTECTION_EQUIPMENT_ENTITY_UUID = "0ae19803-d465-e911-8115-817c3f53a992"

// Металлоконструкция
val METAL_STRUCTURE_ENTITY_UUID = "9a0de1af-d965-e911-8115-817c3f53a992"

// Насосная установка
val PUMP_INSTALLATION_ENTITY_UUID = "e38a909a-d365-e911-8115-817c3f53a992"

// Нагревательное оборудование, кроме печей
val HEATING_EQUIPMENT_EXCEPT_STOVES_ENTITY_UUID = "c7fe58f8-6966-e911-8115-817c3f53a992"

// Печь
val STOVE_ENTITY_UUID = "6356988f-6966-e911-8115-817c3f53a992"

// Подъемно-транспортное оборудование
val LIFTING_TRANSPORT_EQUIPMENT_ENTITY_UUID = "27f614e4-6866-e911-8115-817c3f53a992"

// Реактор ИАУ
val REACTOR_IAU_ENTITY_UUID = "4521349c-d965-e911-8115-817c3f53a992"

// Реактор ПУГР
val REACTOR_PUGR_ENTITY_UUID = "ed2d98d7-6a66-e911-8115-817c3f53a992"

// Санитарно-техническое пользовательское оборудование
val PLUMBING_USER_EQUIPMENT_ENTITY_UUID = "9d9a8e8c-d365-e911-8115-817c3f53a992"

// Станок
val BENCH_MACHINE_ENTITY_UUID = "90a49668-d965-e911-8115-817c3f53a992"

// Стеллаж
val RACK_SHELF_ENTITY_UUID = "cee1c235-6a66-e911-8115-817c3f53a992"

// Теплоизоляция
val THERMAL_INSULATION_ENTITY_UUID = "3ad76fc4-d965-e911-8115-817c3f53a992"

// Теплообменное оборудование
val HEAT_TRANSFER_EQUIPMENT_ENTITY_UUID = "7f38e762-d365-e911-8115-817c3f53a992"

// Технологический сосуд
val PROCESS_VESSEL_ENTITY_UUID = "c30957e3-d265-e911-8115-817c3f53a992"

// Трансформатор
val TRANSFORMER_ENTITY_UUID = "81f10339-d965-e911-8115-817c3f53a992"

// Трубопровод
val PIPELINE_ENTITY_UUID = "3ade9f18-d365-e911-8115-817c3f53a992"

// Турбина
val TURBINE_ENTITY_UUID = "15802522-6a66-e911-8115-817c3f53a992"

// Фильтр
val FILTER_ENTITY_UUID = "dec1f9be-d365-e911-8115-817c3f53a992"

// Электронасосное оборудование
val ELECTRIC_PUMPING_EQUIPMENT_ENTITY_UUID = "f7d1044d-d965-e911-8115-817c3f53a992"

// Электрическое оборудование управления коммутации
val MANAGING_CONTROL_COMMUTATION_ELECTRIC_EQUIPMENT_ENTITY_UUID = "7034aedd-6067-e911-8115-817c3f53a992"

// Привязка отрезка траектории
val POINT_ANCHOR_LINE_ENTITY_UUID = "8178b6c6-870f-ea11-811c-94c9782bddda"

// Элементы ОИАЭ и визуальные модели ОИАЭ
val OIAE_ELEMENTS_OIAE_VISUAL_MODELS_ENTITY_UUID = "72e43b5a-a965-e911-8115-817c3f53a992"

// Объект и визуальная модель ОИАЭ
val OBJECT_AND_3D_MODEL_OIAE_ENTITY_UUID = "457af495-a965-e911-8115-817c3f53a992"

// Визуальная модель ОИАЭ
val MODEL_OIAE_ENTITY_UUID = "2a5758fd-a965-e911-8115-817c3f53a992"

// Справочник
val HANDBOOKS_ENTITY_UUID = "1124ee80-ae65-e911-8115-817c3f53a992"

// Справочник ОИАЭ и его визуальных моделей
val HANDBOOKS_OF_OIAE_AND_ITS_MODELS_ENTITY_UUID = "b8748c93-ae65-e911-8115-817c3f53a992"

// Справочник текстового формата
val HANDBOOK_TEXT_FORMAT_ENTITY_UUID = "12fea6b9-ae65-e911-8115-817c3f53a992"

// Элемент справочника текстового формата
val ELEMENT_OF_HANDBOOK_TEXT_FORMAT_ENTITY_UUID = "7aff1802-af65-e911-8115-817c3f53a992"

// Фрагмент объекта ОИАЭ
val FRAGMENT_OF_OIAE_ELEMENT_ENTITY_UUID = "450f8a1d-cd65-e911-8115-817c3f53a992"

// Отметка
val MARK_ENTITY_UUID = "e8a01b54-cd65-e911-8115-817c3f53a992"

// Справочники КИРО и РО
val HANDBOOKS_KIRO_AND_RADIATION_SITUATION_ENTITY_UUID = "6b002c9b-7866-e911-8115-817c3f53a992"

// Текстовый формат справочника КИРО
val HANDBOOK_TEXT_FORMAT_KIRO_ENTITY_UUID = "53943db0-7866-e911-8115-817c3f53a992"

// Элемент текстового формата справочника КИРО
val ELEMENT_OF_HANDBOOK_TEXT_FORMAT_KIRO_ENTITY_UUID = "8a886bc3-7866-e911-8115-817c3f53a992"

// Схемы и экспликации ОИАЭ
val SCHEMAS_AND_EXPLICATIONS_OIAE_ENTITY_UUID = "3aace82c-7b66-e911-8115-817c3f53a992"

// Радиационная ситуация на КИРО
val KIRO_RADIATION_SITUATION_ENTITY_UUID = "0b69b097-7b66-e911-8115-817c3f53a992"

// Результаты обследований
val INSPECTION_RESULTS_ENTITY_UUID = "6e4ff0a1-7b66-e911-8115-817c3f53a992"

// Папка группировки подпапок РО и радиационной ситуации
val GROUPING_SUBFOLDERS_RO_AND_RADIATION_SITUATION_ENTITY_UUID = "1b94c0fa-fab9-e911-8117-f37d3a9a2acb"

// Подпапка РО и радиационная ситуация "Распределение МЕД"
val SUBFOLDER_OF_DISTRIBUTION_OF_MED_ENTITY_UUID = "e4d3ad58-e1c3-e911-8117-f37d3a9a2acb"

// Подпапка РО и радиационная ситуация "Фантомы"
val PHANTOMS_SUBFOLDER_ENTITY_UUID = "52577d77-fbb9-e911-8117-f37d3a9a2acb"

// Подпапка РО "Защитные фантомы"
val PROTECTION_PHANTOMS_SUBFOLDER_ENTITY_UUID = "692a1512-9ad0-e911-8119-f29426935bdc"

// Вспомогательные классы РО и радиационная ситуация
val ASSISTING_CLASSES_RO_AND_RADIATION_SITUATION_ENTITY_UUID = "ac1b7c52-cdc3-e911-8117-f37d3a9a2acb"

// Исключённый фантом
val EXCLUDED_PHANTOM_ENTITY_UUID = "e6d62960-e3c3-e911-8117-f37d3a9a2acb"

// Собранные данные ИК по точке
val COLLECTED_RO_DATA_FOR_POINT_ENTITY_UUID = "99807eef-7b66-e911-8115-817c3f53a992"

// Результат обследования ИО или ПрОО
val RESULT_OF_IO_OR_PREO_SURVEY_ENTITY_UUID = "22f1ce1b-7c66-e911-8115-817c3f53a992"

// Собранные данные при обследовании ИО или ПрОО
val COLLECTED_DATA_OF_IO_OR_PREO_SURVEY_ENTITY_UUID = "9a0f2d29-7c66-e911-8115-817c3f53a992"

// Собранные данные обследования ИО или ПрОО для помещения
val COLLECTED_DATA_OF_IO_OR_PREO_SURVEY_FOR_ROOM_ENTITY_UUID = "b75bb110-5a67-e911-8115-817c3f53a992"

// Собранные данные обследования ИО или ПрОО для точки
val COLLECTED_DATA_OF_IO_OR_PREO_SURVEY_FOR_POINT_ENTITY_UUID = "c8e57a3b-5d67-e911-8115-817c3f53a992"

// Собранные данные обследования ИО или ПрОО для дефекта
val COLLECTED_DATA_OF_IO_OR_PREO_SURVEY_FOR_DEFECT_ENTITY_UUID = "7c371d4a-5d67-e911-8115-817c3f53a992"

// Дефект
val DEFECT_ENTITY_UUID = "5991c16a-5d67-e911-8115-817c3f53a992"

// Процесс обследования
val SURVEY_PROCESS_ENTITY_UUID = "aacc719a-5d67-e911-8115-817c3f53a992"

// Обследование помещения
val ROOM_SURVEY_ENTITY_UUID = "21be0ed7-5d67-e911-8115-817c3f53a992"

// Справочник исполнителей КИРО
val HANDBOOK_KIRO_EXECUTORS_ENTITY_UUID = "e8c3a517-f767-e911-8115-817c3f53a992"

// Справочник радионуклидов
val HANDBOOK_RADIO_NUCLUID_ENTITY_UUID = "28e33b35-f767-e911-8115-817c3f53a992"

// Справочник КИРО и процесс обследования
val HANDBOOK_KIRO_PROCESS_ENTITY_UUID = "1734bdad-0268-e911-8115-817c3f53a992"

// Справочник текстовый формат справочника КИРО и процесс обследования
val HANDBOOK_TEXT_FORMAT_KIRO_PROCESS_ENTITY_UUID = "7c19f0c9-0268-e911-8115-817c3f53a992"

// Справочник текст справочника КИРО и процесс обследования
val HANDBOOK_TEXT_KIRO_PROCESS_ENTITY_UUID = "889910e0-0268-e911-8115-817c3f53a992"

// Программа обследования
val SURVEY_PROGRAM_ENTITY_UUID = "c2e1edf7-3f6b-e911-8115-817c3f53a992"

// Приватная программа обследования
val PRIVATE_SURVEY_PROGRAM_ENTITY_UUID = "0e458418-426b-e911-8115-817c3f53a992"

// Справочник текстового формата КИРО и процесса обследования с ID неосинтеза
val HANDBOOK_TEXT_FORMAT_KIRO_PROCESS_WITH_NEOSINTEZ_ID_ENTITY_UUID = "b1f844ae-466b-e911-8115-817c3f53a992"

// Задача по завершению выдачи в помещении
val ISSUE_COMPLETION_IN_ROOM_ENTITY_UUID = "65d658c2-b87a-e911-8115-817c3f53a992"

// Системные объекты
val SYSTEM_OBJECTS_ENTITY_UUID = "ba0e3028-927c-e911-8115-817c3f53a992"

// Задача в ПрОО
val PREO_TASK_ENTITY_UUID = "fab84cc1-5d67-e911-8115-817c3f53a992"

// Задача в ИО
val IO_TASK_ENTITY_UUID = "77fd85cd-5d67-e911-8115-817c3f53a992"

// Задача в РО
val RO_TASK_ENTITY_UUID = "fbb84cc1-5d67-e911-8115-817c3f53a992"

// Задача в КИРО
val KIRO_TASK_ENTITY_UUID = "2811c0a4-5d67-e911-8115-817c3f53a992"

// Исполнитель
val EXECUTOR_ENTITY_UUID = "c94eaebf-6867-e911-8115-817c3f53a992"

// Здание
val BUILDING_ENTITY_UUID = "1e2b17ca-ca65-e911-8115-817c3f53a992"

// Помещение
val ROOM_ENTITY_UUID = "59fb8c78-cd65-e911-8115-817c3f53a992"

// Завершение выдачи в ПрОО помещении
val EXECUTION_PREO_ISSUE_ENTITY_UUID = "81fa67c4-9887-e911-8116-dc30078865da"

// Исполнение выдачи по РО помещению
val EXECUTION_RO_ISSUE_ENTITY_UUID = "34701bc3-b97a-e911-8115-817c3f53a992"

// Завершение выдачи по ИО
val EXECUTION_IO_ISSUE_ENTITY_UUID = "34b58650-bb7a-e911-8115-817c3f53a992"

// Выдача РО помещения
val ISSUE_RO_ENTITY_UUID = "52affb51-b271-e911-8115-817c3f53a992"

// Выдача ИО
val ISSUE_IO_ENTITY_UUID = "bf8c3f58-b071-e911-8115-817c3f53a992"

// Родительская выдача
val ISSUE_PARENT_ENTITY_UUID = "1b68d5cf-ad71-e911-8115-817c3f53a992"

// Результат ИК по точке
val RO_POINT_RESULTS_ENTITY_UUID = "48b33cac-7b66-e911-8115-817c3f53a992"

// Папка
val FOLDER_ENTITY_UUID = "add0d47e-af65-e911-8115-817c3f53a992"

// Экспликация
val EXPLICATION_ENTITY_UUID = "afd58b45-7b66-e911-8115-817c3f53a992"

// Точка ИК
val RO_POINT_ENTITY_UUID = "af2f75d5-7b66-e911-8115-817c3f53a992"

// Точка ИО
val IO_POINT_ENTITY_UUID = "cedc4a76-5d67-e911-8115-817c3f53a992"

// Папка radiation situation in building
val RADIATION_IN_BUILDING_FOLDER_ENTITY_UUID = "0532557d-e1b9-e911-8117-f37d3a9a2acb"

// Папка radiation situation in room
val RADIATION_IN_ROOM_FOLDER_ENTITY_UUID = "e55428bc-dcb9-e911-8117-f37d3a9a2acb"

// Папка points ro
val POINTS_RO_FOLDER_ENTITY_UUID = "525cca1a-bdd3-e911-811a-e9d8f12533e2"

// Предварительное обследование
val PRELIMINARY_SURVEY_ENTITY_UUID = "7454fde1-5d67-e911-8115-817c3f53a992"

// Remark
val REMARK_ENTITY_UUID = "731ab858-22e4-e911-811a-e9d8f12533e2"

// Точка замера
val POINT_MEASURE_ENTITY_UUID = "cad0ddba-8f66-e911-8115-817c3f53a992"

// Нуклюид
val NUCLUID_ENTITY_UUID = "fada334b-f767-e911-8115-817c3f53a992"

// Точка мазка
val POINT_SWAB_ENTITY_UUID = "ab0ec4c4-8f66-e911-8115-817c3f53a992"

// Точка пробы
val POINT_SAMPLING_ENTITY_UUID = "d55f8fa8-5267-e911-8115-817c3f53a992"

// Нуклюид вектор элемент
val NUCLUID_VECTOR_ELEMENT_ENTITY_UUID = "fb829e08-7c66-e911-8115-817c3f53a992"

// Нуклюид вектор
val NUCLUID_VECTOR_ENTITY_UUID = "3c5a6300-7c66-e911-8115-817c3f53a992"

// РО в помещении
val RO_DATA_ROOM_ENTITY_UUID = "ce76f1f4-5d67-e911-8115-817c3f53a992"

// Данные ИО
val IO_DATA_ENTITY_UUID = "ef6c0100-5e67-e911-8115-817c3f53a992"

// Фото
val PHOTO_ENTITY_UUID = "e895850e-2fc0-e911-8117-f37d3a9a2acb"

// Рисунок
val DRAW_ENTITY_UUID = "0f788a2b-2fc0-e911-8117-f37d3a9a2acb"

// Формат результата
val RESULT_FORMAT_ENTITY_UUID = "0da85d83-466b-e911-8115-817c3f53a992"

// Файл 3д помещения
val ROOM_3D_FILE_ENTITY_UUID = "e3056998-8e7c-e911-8115-817c3f53a992"

// Планшет
val TABLET_ENTITY_UUID = "e65c7851-6067-e911-8115-817c3f53a992"

// Синхронизированная запись
val SYNC_RECORD_ENTITY_UUID = "79cc3506-f314-ea11-811c-94c9782bddda"

// Журнал изменений атрибутов
val ATTRIBUTE_CHANGE_LOG_ENTITY_UUID = "8af6448f-f314-ea11-811c-94c9782bddda"
