package pt.aldalor.talhodaesquina._libraries

import android.content.Context
import java.util.Locale

/** Gives a context whose resources are in the given language. */
object ContextWrapper {
    @JvmStatic
    fun wrap(base: Context, locale: Locale): Context {
        Locale.setDefault(locale)
        val configuration = android.content.res.Configuration(base.resources.configuration)
        configuration.setLocale(locale)
        return base.createConfigurationContext(configuration)
    }
}
