@file:JvmName("MoreKt")

package pt.aldalor.talhodaesquina.main_menu

import pt.aldalor.talhodaesquina.BuildConfig

/**
 * Index 1 is the same entry that More uses for its contacts button.
 */
val ARTIGOS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[1]
