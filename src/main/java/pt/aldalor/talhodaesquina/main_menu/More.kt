/*
 * Builds the "more" menu screen. Every button opens another fragment through
 * MainActivity.performTransaction, usually passing a Bundle with an INFO_THEME string. Settings
 * such as the dynamic menu JSON, the Facebook link, the user id and name and the profile picture
 * URL come from App.instance.preferences. onCreateView must run first because it sets both
 * preferences and v, which later callbacks dereference. The fragment also receives YouTube results
 * through IYoutube and handles the photo permission result.
 */
@file:JvmName("MoreKt")

package pt.aldalor.talhodaesquina.main_menu

import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.android.synthetic.main.fragment_more.view.*

import pt.aldalor.backend.database.tables.Order
import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.Listener
import pt.aldalor.talhodaesquina.App
import pt.aldalor.talhodaesquina.BuildConfig
import pt.aldalor.talhodaesquina.MainActivity
import pt.aldalor.talhodaesquina.PHOTO_PERMISSIONS
import pt.aldalor.talhodaesquina.R
import pt.aldalor.talhodaesquina.Utils
import pt.aldalor.talhodaesquina.WebviewSimple
import pt.aldalor.talhodaesquina.lists.DetailedList
import pt.aldalor.talhodaesquina.lists.small_rows_list.CreateOrderHistoryDialog
import pt.aldalor.talhodaesquina.notifications.NotificationsHistory
import pt.aldalor.talhodaesquina.photos.selfie.TakeAPhoto
import pt.aldalor.talhodaesquina.social_networks.youtube.IYoutube
import pt.aldalor.talhodaesquina.social_networks.youtube.VideoItem
import pt.aldalor.talhodaesquina.social_networks.youtube.Youtube
import pt.aldalor.talhodaesquina.user_profile.ConfigurationFragment
import pt.aldalor.talhodaesquina.user_profile.UserProfile

/**
 * Top-level value read from the theme array entry at index 1 when the file's class is first
 * loaded.
 */
val ARTIGOS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[1]

/**
 * Implements IYoutube so that a finished video query arrives in postExecuteMethod, which opens a
 * Youtube fragment.
 */
class More : Fragment(), IYoutube {

    companion object {
        /**
         * Lives in the companion, so all instances share one list. Each successful fetch replaces
         * its contents, and CreateOrderHistoryDialog gets this same list object rather than a copy
         * made here.
         */
        val orderHistory: MutableList<Order> = mutableListOf()
    }

    /**
     * Root view kept from onCreateView for buildDynamicMenus and onResume. Reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var v: View
    /**
     * Null until onCreateView, and every later use dereferences it with !!.
     */
    private var preferences: SharedPreferences? = null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Assigned before anything else runs, because onViewCreated, buildDynamicMenus and
        // onResume all depend on it.
        preferences = App.instance.preferences
        val rootView = inflater.inflate(R.layout.fragment_more, container, false)
        this.v = rootView
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Loads the picture immediately. onResume loads it again whenever the screen returns.
        fetchUserPicture(view.userimage)

        buildDynamicMenus()

        view.notification_history.setOnClickListener {
            val b = Bundle()
            b.putString("INFO_THEME", getString(R.string.menu_form))
            val notificationsHistory = NotificationsHistory()
            notificationsHistory.arguments = b
            (activity as MainActivity).performTransaction(notificationsHistory)
        }

        view.order_history_btn.setOnClickListener {
            // Shown until onResponse arrives, and dismissed there before the response type is
            // checked.
            var dialog = Utils.progressDialog(App.instance.mainActivity)
            dialog.show()
            App.instance.backOffice.getUserOrders(object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    dialog.dismiss()
                    // Any List counts as success, including an empty one. The cast to List<Order>
                    // is unchecked, so element types are not verified here. Any other response,
                    // including null, shows the error toast.
                    if (response is List<*>) {
                        orderHistory.let {
                            // Clearing first leaves only the latest fetch in the shared list
                            // instead of appending to earlier results.
                            it.clear()
                            it.addAll(response as List<Order>)
                        }
                        CreateOrderHistoryDialog(orderHistory)
                    } else
                        Toast.makeText(App.instance.mainActivity, App.instance.mainActivity.getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                }
            })
        }

        // The DetailedList buttons below differ only in which index of the theme array they pass
        // as INFO_THEME.
        val CHEFS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
        view.chefs_btn.setOnClickListener {
            val b = Bundle()
            b.putString("INFO_THEME", CHEFS_THEME)
            val newFragment = DetailedList()
            newFragment.arguments = b
            (activity as MainActivity).performTransaction(newFragment)
        }

        val CONTACTOS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[1]
        view.contacts_btn.setOnClickListener {
            val b = Bundle()
            b.putString("INFO_THEME", CONTACTOS_THEME)
            val newFragment = DetailedList()
            newFragment.arguments = b
            (activity as MainActivity).performTransaction(newFragment)
        }


        val ACERCA_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[2]
        view.about_btn.setOnClickListener {
            val b = Bundle()
            b.putString("INFO_THEME", ACERCA_THEME)
            val newFragment = DetailedList()
            newFragment.arguments = b
            (activity as MainActivity).performTransaction(newFragment)

        }
        view.facebook_btn.setOnClickListener {
            // A missing key returns the default "", so both a missing and an empty link show the
            // toast instead of opening the web view.
            if (preferences!!.getString("PARAMS_FACEBOOKLINK", "") != "") {
                val b = Bundle()
                b.putString("INFO_THEME", "Facebook")
                b.putString("URL", preferences!!.getString("PARAMS_FACEBOOKLINK", ""))
                val newFragment = WebviewSimple()
                newFragment.arguments = b
                (activity as MainActivity).performTransaction(newFragment)
            } else {
                Toast.makeText(
                    App.instance.mainActivity,
                    "Temporariamente Indesponivel",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        view.see_cart.setOnClickListener {
            App.instance.mainActivity.setUpCarrinhoCompras()
        }

        val LOCAIS_DE_ENTREGA_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[3]
        view.delivery_places.setOnClickListener {
            val b = Bundle()
            b.putString("INFO_THEME", LOCAIS_DE_ENTREGA_THEME)
            val newFragment = DetailedList()
            newFragment.arguments = b
            (activity as MainActivity).performTransaction(newFragment)
        }


        view.userimage.setOnClickListener {
            (activity as MainActivity).performTransaction(UserProfile())
        }

        view.login_bt.setOnClickListener {
            (activity as MainActivity).performTransaction(UserProfile())
        }

        // ConfigurationFragment takes its title under the key "theme", not "INFO_THEME".
        view.settings_btn.setOnClickListener {
            val b = Bundle()
            b.putString("theme", getString(R.string.settings))
            val newFragment = ConfigurationFragment()
            newFragment.arguments = b
            (activity as MainActivity).performTransaction(newFragment)
        }
    }

    /**
     * Adds one clickable row per stored dynamic menu to dynamic_menu_container. Each row shows the
     * menu name and an image loaded by Glide, and opens its URL in WebviewSimple.
     */
    private fun buildDynamicMenus() {
        val preferences: SharedPreferences = this.preferences!!
        val list = preferences.getString("DynamicMenus", "")
        val gson = Gson()
        val container = v.dynamic_menu_container
        // When nothing is stored under "DynamicMenus", nothing is parsed and the container keeps
        // its layout visibility.
        if (list != "") {
            // The TypeToken keeps the generic element type so that Gson builds DynamicMenus
            // objects instead of maps.
            val type = object : TypeToken<List<APIInterface.DynamicMenus>>() {}.type
            val menus = gson.fromJson<List<APIInterface.DynamicMenus>>(list, type)
            for (menu in menus) {
                // The container is shown only when the parsed list has at least one entry. An
                // empty JSON array leaves it unchanged.
                container.visibility = View.VISIBLE
                val inflater = LayoutInflater.from(App.instance.mainActivity)
                val view = inflater.inflate(R.layout.dynamicmenu_item, container, false)
                val menu_name: TextView = view.findViewById(R.id.menu_name)
                // A menu without a name throws here through !!.
                menu_name.setText(menu.name!!)
                Glide.with(App.instance.mainActivity).load(menu.image_url)
                        .into(view.findViewById<ImageView>(R.id.menu_image))
                view.setOnClickListener {
                    val b = Bundle()
                    // The title is upper-cased with the default locale, so a name "Receitas"
                    // arrives as "RECEITAS".
                    b.putString("INFO_THEME", menu.name!!.toUpperCase())
                    b.putString("URL", menu.url!!)
                    val newFragment = WebviewSimple()
                    newFragment.arguments = b
                    (activity as MainActivity).performTransaction(newFragment)
                }
                // Rows are appended in list order. Nothing here removes rows added by an earlier
                // call.
                container.addView(view)
            }
        }
    }


    override fun onResume() {
        // A UserId of -1, which is also the default when the key is absent, means no user is
        // logged in. In that case the label shows the generic profile text and profile_label
        // replaces see_profile_label.
        if (preferences!!.getInt("UserId", -1) != -1) {
            v.username_label.text = App.instance.preferences.getString("Username", "")
            v.see_profile_label.visibility = View.VISIBLE
            v.profile_label.visibility = View.GONE
            // Both branches reload the picture, so a changed ProfilePicture value shows after
            // returning to this screen.
            fetchUserPicture(v.userimage)
        } else {
            v.username_label.text = getText(R.string.perfil)
            v.see_profile_label.visibility = View.GONE
            v.profile_label.visibility = View.VISIBLE
            fetchUserPicture(v.userimage)
        }
        super.onResume()
    }

    /**
     * Packs the fetched videos as a Serializable ArrayList together with the channel flag.
     * NEXT_PAGE_TOKEN is added only when a token exists, so Youtube sees the key as absent on the
     * last page.
     */
    override fun postExecuteMethod(
        videos: ArrayList<VideoItem>,
        nextPageToken: String?,
        isChannel: Boolean
    ) {
        val bundle = Bundle()
        bundle.putSerializable("VIDEOS", videos)
        bundle.putString("INFO_THEME", "YOUTUBE")
        bundle.putBoolean("IS_CHANNEL", isChannel)

        if (nextPageToken != null)
            bundle.putString("NEXT_PAGE_TOKEN", nextPageToken)
        val youtube = Youtube()
        youtube.arguments = bundle
        (activity as MainActivity).performTransaction(youtube)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Only PHOTO_PERMISSIONS is handled. TakeAPhoto opens only when
            // Utils.checkGrantedPermissions approves the results, and other request codes are
            // ignored.
            PHOTO_PERMISSIONS -> if (Utils.checkGrantedPermissions(grantResults)) {
                (activity as MainActivity).performTransaction(TakeAPhoto())
            }
        }
    }

    /**
     * Clears any color filter on the view, then loads the stored picture URL with Glide. The load
     * uses full disk caching, the user_white placeholder while loading and a circular crop.
     */
    private fun fetchUserPicture(userPhoto: ImageView?) {
        val photo = preferences!!.getString("ProfilePicture", "")

        // A null view throws here through !!.
        userPhoto!!.colorFilter = null
        userPhoto.setColorFilter(null)
        userPhoto.invalidate()

        val requestOptions: RequestOptions = RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.user_white)
                .circleCrop()

        // Glide.with(this) ties the request to this fragment's lifecycle, so it is cleared when
        // the fragment stops.
        Glide.with(this)
                .load(photo)
                .apply(requestOptions)
                .into(userPhoto)
    }

    /**
     * Builds the same Glide request as fetchUserPicture but leaves the view's color filter as it
     * is. The builder is held in a variable before into is called.
     */
    private fun fetchDefaultUserPicture(userPhoto: ImageView?) {
        val photo = preferences!!.getString("ProfilePicture", "")

        val requestOptions: RequestOptions = RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.user_white)
                .circleCrop();

        val requestBuilder: RequestBuilder<Drawable> = Glide.with(this)
                .load(photo)
                .apply(requestOptions)

        requestBuilder.into(userPhoto!!)
    }
}
