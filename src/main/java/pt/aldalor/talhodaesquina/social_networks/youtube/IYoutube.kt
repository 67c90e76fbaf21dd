package pt.aldalor.talhodaesquina.social_networks.youtube

/** Receives a page of videos; nothing in this app loads them. */
interface IYoutube {
    fun postExecuteMethod(videos: ArrayList<VideoItem>, nextPageToken: String?, isChannel: Boolean)
}
