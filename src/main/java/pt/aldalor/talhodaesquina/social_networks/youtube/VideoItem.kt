package pt.aldalor.talhodaesquina.social_networks.youtube

import java.io.Serializable

/** A video of the channel; nothing in this app loads them. */
class VideoItem : Serializable
