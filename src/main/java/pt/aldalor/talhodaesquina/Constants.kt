package pt.aldalor.talhodaesquina

/** Update priorities that the back office gives for this version; any other value forces the update. */
const val UPDATE_DISABLED = 0
const val UPDATE_NORMAL = 1

/** Publicity types. */
const val PUB_BANNER = 1
const val PUB_INTERSTITIAL = 2

/** Permission request codes. */
const val PHOTO_PERMISSIONS = 20
const val STORAGE_PERMISSIONS = 21

/** Most dots a slider shows before it shows "n/N" instead. */
const val MAX_DOTS_SLIDER = 6

const val FONT_PATH = "fonts/helvetica.ttf"
