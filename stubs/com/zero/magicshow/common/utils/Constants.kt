// Stand-in for the magicshow camera library's filter list (the library is not served here).
package com.zero.magicshow.common.utils

import android.graphics.Color

/** A filter, with the colour that the stand-in engine's frames take under it. */
enum class MagicFilterType(val color: Int) {
    NONE(Color.GRAY), WARM(Color.rgb(255, 140, 0)), COOL(Color.rgb(0, 120, 255)), SEPIA(Color.rgb(112, 66, 20)),
    ROMANCE(Color.rgb(255, 105, 180)), FRESH(Color.rgb(0, 200, 83))
}

object Constants {
    val FILTER_TYPES = MagicFilterType.values()
}
