package com.jalnonia

/** Sort keys for downloaded episodes. */
internal val TitleEnKey: (Offline.Meta) -> Comparable<*> = { it.titleEn }
