package pt.aldalor.talhodaesquina.social_networks.youtube

import androidx.fragment.app.Fragment

/** A screen that no entry of this app opens: named only so that the code that checks for it compiles. */
class Youtube : Fragment()
