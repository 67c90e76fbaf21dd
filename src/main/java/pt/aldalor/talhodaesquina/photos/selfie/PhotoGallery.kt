package pt.aldalor.talhodaesquina.photos.selfie

import androidx.fragment.app.Fragment

/** A screen that no entry of this app opens: named only so that the code that checks for it compiles. */
class PhotoGallery : Fragment()
