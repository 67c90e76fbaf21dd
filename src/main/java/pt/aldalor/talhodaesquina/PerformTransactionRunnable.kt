/*
 * Adds the given fragment on top of main_container in a transaction placed on the back stack. It
 * then adjusts the activity's shared UI for that fragment on the UI thread: the see_orders cart
 * button, the bottom navigation with its divider, and the banners. PhotoGallery and UserProfile
 * get tags, and UserProfile also gets a named back-stack entry. Committing with state loss allowed
 * avoids an exception after the activity's state is saved, but the transaction can then be lost on
 * restore.
 */
package pt.aldalor.talhodaesquina

import android.view.View
import android.widget.Button
import com.google.android.material.bottomnavigation.BottomNavigationView

import pt.aldalor.talhodaesquina.lists.DetailedList
import pt.aldalor.talhodaesquina.lists.small_rows_list.CardListFragment
import pt.aldalor.talhodaesquina.lists.small_rows_list.SearchFragment
import pt.aldalor.talhodaesquina.lists.small_rows_list.SeeAllCategoriesFragment
import pt.aldalor.talhodaesquina.main_menu.MainMenu
import pt.aldalor.talhodaesquina.main_menu.More
import pt.aldalor.talhodaesquina.map.Maps
import pt.aldalor.talhodaesquina.photos.selfie.PhotoGallery
import pt.aldalor.talhodaesquina.user_profile.UserProfile

/**
 * Aux class to perform fragment transactions
 *
 * @param frag Fragment which is going to be displayed on the UI
 */
class PerformTransactionRunnable(private val activity: MainActivity, private val frag : androidx.fragment.app.Fragment) : Runnable {
    override fun run() {
        val transaction = activity.supportFragmentManager.beginTransaction()

        when (frag) {
            is PhotoGallery -> {
                // add keeps the previous fragment in the container underneath rather than
                // replacing it.
                transaction.add(R.id.main_container, frag, "PhotoGallery")
                transaction.addToBackStack(null)
            }
            is UserProfile -> {
                transaction.add(R.id.main_container, frag, "UserProfile")
                // The named entry lets the back stack be popped back to "UserProfile" by name.
                transaction.addToBackStack("UserProfile")
            }

            else -> {
                transaction.add(R.id.main_container, frag)
                transaction.addToBackStack(null)
            }
        }

        // The commit is scheduled rather than run at once, so the UI changes below may happen
        // before the fragment is attached.
        transaction.commitAllowingStateLoss()


        activity.runOnUiThread( object : Runnable {
            override fun run() {
                val arguments = frag.arguments
                // The cart button is hidden whenever orderList is empty; otherwise it is hidden
                // only for the listed fragments and checked for all others.
                if(MainMenu.orderList.isNotEmpty()){
                    if(frag !is SeeAllCategoriesFragment && frag !is More && frag !is DetailedList && frag !is UserProfile && frag !is WebviewSimple){
                        activity.checkSeeCarrinho()
                    }
                    else{
                        activity.findViewById<Button>(R.id.see_orders).visibility = View.GONE
                    }
                }
                else
                    activity.findViewById<Button>(R.id.see_orders).visibility = View.GONE

                // Navigation stays visible only for MainMenu, Maps, More, SearchFragment and a
                // CardListFragment whose theme is "Take-Away". A CardListFragment without
                // arguments gets null here, so its navigation is hidden.
                if(frag !is MainMenu && frag !is Maps && frag !is More  && frag !is SearchFragment
                    && !(frag is CardListFragment && arguments?.getString("theme","") ==  "Take-Away")) {
                    val navigationView: View = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
                    navigationView.visibility = View.GONE
                    activity.findViewById<View>(R.id.bottom_navigation_divider).visibility = View.GONE
                    // Banners show only for fragments the activity marks as having them; otherwise
                    // the banner layout is hidden.
                    if(activity.isFragmentWithBanner(frag))
                        activity.showBanners()
                    else
                        activity.findViewById<View>(R.id.mainActivityBannerLayout).visibility = View.GONE

                }
                else{
                    val navigationView: View = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
                    navigationView.visibility = View.VISIBLE
                    activity.findViewById<View>(R.id.bottom_navigation_divider).visibility = View.VISIBLE
                    // Fragments that show the navigation never show banners, so rotation is
                    // stopped.
                    activity.stopBanners()

                }
            }

        })
    }
}
