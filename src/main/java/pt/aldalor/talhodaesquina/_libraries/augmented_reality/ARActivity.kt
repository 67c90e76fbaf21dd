package pt.aldalor.talhodaesquina._libraries.augmented_reality

import android.app.Activity
import android.os.Bundle

/** The augmented reality screen: MainActivity returns to it while it lives. */
class ARActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    companion object {
        private var instance: ARActivity? = null

        /** The live instance, else null. */
        @JvmStatic
        fun getInstance(): ARActivity? = instance
    }
}
