package pt.aldalor.talhodaesquina.map

import androidx.fragment.app.Fragment

/** A screen that no entry of this app opens: named only so that the code that checks for it compiles. */
class Maps : Fragment()
