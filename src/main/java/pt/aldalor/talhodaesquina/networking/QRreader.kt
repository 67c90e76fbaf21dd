package pt.aldalor.talhodaesquina.networking

import android.app.Activity

/** A screen that no entry of this app opens: named only so that the code that starts it compiles. */
class QRreader : Activity()
