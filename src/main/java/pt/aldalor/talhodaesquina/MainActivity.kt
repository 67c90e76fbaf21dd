/*
 * Hosts the app's single fragment container and bottom navigation, restores a saved shopping cart
 * from preferences at start, and opens detail screens requested by launch or new intents. Cart
 * state lives in shared fields on MainMenu (orderList, subtotalPrice, addressList), which this
 * activity reads, shows in dialogs and clears after a successful order. showBanners and
 * stopBanners switch between the app's own publicity, rotated by BannerTask on a Timer, and an
 * AdMob AdView; which one applies is decided per fragment by isFragmentWithBanner and driven from
 * onStart, onStop and back presses. Checkout starts in setUpCarrinhoCompras, which creates a fresh
 * Order whose total is changed by the delivery radio group and the swipe callback. Payment ends
 * either in onPaymentMethodNonceCreated with a Braintree nonce or in createProductOrder with a
 * payment intent id, and both persist the emptied cart on success.
 */
package pt.aldalor.talhodaesquina

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.View.OnClickListener
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.braintreepayments.api.interfaces.BraintreeErrorListener
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener
import com.braintreepayments.api.models.PaymentMethodNonce
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken

import java.sql.SQLException
import java.util.Locale
import java.util.Timer
import kotlin.jvm.internal.Ref

import pt.aldalor.backend.database.tables.Address
import pt.aldalor.backend.database.tables.Addresses
import pt.aldalor.backend.database.tables.Order
import pt.aldalor.backend.database.tables.Product
import pt.aldalor.backend.services.Listener
import pt.aldalor.talhodaesquina._libraries.ContextWrapper
import pt.aldalor.talhodaesquina._libraries.augmented_reality.ARActivity
import pt.aldalor.talhodaesquina.calendar.CalendarDetailFragment
import pt.aldalor.talhodaesquina.lists.AddressAdapter
import pt.aldalor.talhodaesquina.lists.CarrinhoAdapter
import pt.aldalor.talhodaesquina.lists.small_rows_list.CardListFragment
import pt.aldalor.talhodaesquina.lists.small_rows_list.CreateOrEditAddressDialog
import pt.aldalor.talhodaesquina.lists.small_rows_list.DateTimerPickerDialog
import pt.aldalor.talhodaesquina.lists.small_rows_list.DetailFragment
import pt.aldalor.talhodaesquina.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.talhodaesquina.lists.small_rows_list.SearchFragment
import pt.aldalor.talhodaesquina.main_menu.MainMenu
import pt.aldalor.talhodaesquina.main_menu.More
import pt.aldalor.talhodaesquina.map.MapDetailFragment
import pt.aldalor.talhodaesquina.map.Maps
import pt.aldalor.talhodaesquina.photos.selfie.PhotoAddSticker
import pt.aldalor.talhodaesquina.photos.selfie.PhotoGallery
import pt.aldalor.talhodaesquina.photos.selfie.TakeAPhoto
import pt.aldalor.talhodaesquina.selfie.ImagePager
import pt.aldalor.talhodaesquina.social_feed.SocialFeed
import pt.aldalor.talhodaesquina.user_profile.UserProfile
import pt.aldalor.talhodaesquina.user_profile.UserRegister

/**
 * Main screen and checkout host; it also receives Braintree nonce and error callbacks, and it
 * registers itself in App.instance.mainActivity so that dialogs, adapters and listeners can reach
 * it.
 */
@Suppress("NAME_SHADOWING")
class MainActivity : AppCompatActivity(), PaymentMethodNonceCreatedListener, BraintreeErrorListener{

    /**
     * Time in milliseconds of the last back press at the root, compared with TIME_INTERVAL to
     * decide whether a second press exits.
     */
    private var mBackPressed:Long = 0
    private val TIME_INTERVAL = 2000 // # milliseconds, desired time passed between two back presses.
    /**
     * Non-null only while own banners rotate; showBanners creates it only when null, so repeated
     * calls never start a second rotation, and stopBanners cancels it and resets it to null.
     */
    private var bannerTimer: Timer? = null
    /**
     * Created lazily by showBanners when HAS_ADMOB is set, kept hidden by stopBanners for reuse,
     * removed and destroyed when own banners take over, and destroyed in onDestroy.
     */
    private var mAdView : AdView? = null
    /**
     * When null, setUpCarrinhoCompras falls back to the primary address, or to the first one when
     * none is primary.
     */
    var selectedAddress: Address? = null
    /**
     * Both payment completion paths call dismissAlert on it, so it must be assigned before any
     * payment response arrives; if it is not, reading this lateinit throws.
     */
    lateinit var hoursAlert: DateTimerPickerDialog
    /**
     * Built in onCreate; the payment callbacks, onError and stripePaymentIntentFailure dismiss it.
     */
    lateinit var progressDialog : Dialog
    /**
     * Added to the subtotal only while delivery method 0 (R.id.off) is selected in the cart
     * dialog.
     */
    var shippingFee:Float = 0f
    /**
     * Replaced by a new Order each time the cart dialog opens, so setUpCarrinhoCompras must run
     * before either payment path writes the nonce or intent id into it.
     */
    lateinit var order: Order
    /**
     * Names the active dialog flow: "orderList" (cart), "addressList" (address list) or
     * "addAddress"; the address dialog reopens the cart on dismissal only while it is still
     * "addressList".
     */
    var alertFlow:String = ""
    lateinit var preferences: SharedPreferences

    /**
     * Wraps the base context in the locale stored under "Language", "pt" by default, before any
     * resource is read; App.instance and its preferences must already exist at this point.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ContextWrapper.wrap(newBase, Locale(App.instance.preferences.getString("Language", "pt"))))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        App.instance.mainActivity = this@MainActivity
        preferences = App.instance.preferences
        progressDialog = Utils.progressDialog(App.instance.mainActivity)

        // The saved cart is restored only when a UserId is stored, -1 meaning none.
        if(preferences.getInt("UserId", -1)!= -1) {
            val json = preferences.getString("shoppingList", "")
            // A missing key yields the default, which skips the restore.
            if(json!! != "") {
                val gson = Gson()
                val jsonFinal: JsonElement = JsonParser().parse(json)
                val jsonarray:JsonArray = jsonFinal.asJsonArray
                // The cart list outlives a recreated activity, so the saved cart replaces it.
                MainMenu.orderList.clear()
                for(array in jsonarray){
                    // The TypeToken keeps the generic types, so each JSON element becomes a
                    // Pair<Int, Product> and not a raw map.
                    MainMenu.orderList.add(gson.fromJson(array, object : TypeToken<Pair<Int, Product>>() {}.type))
                }
                // The subtotal is restored from its own key, not recomputed from the items.
                MainMenu.subtotalPrice = preferences.getFloat("shoppingList_subtotal", 0f)
                checkSeeCarrinho()
            }
        }

        // commitAllowingStateLoss avoids the exception a commit throws after the state has been
        // saved, at the cost of possibly losing the change.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.main_container, MainMenu())
            .commitAllowingStateLoss()

        // This click happens before the listener below is installed, so it only selects Home and
        // does not replace MainMenu a second time.
        findViewById<BottomNavigationView>(R.id.bottom_navigation).findViewById<View>(R.id.action_home).performClick()

        findViewById<BottomNavigationView>(R.id.bottom_navigation).setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener{
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottom_navigation)
                // Reselecting the current tab does nothing; true is returned either way, so the
                // item stays selected.
                if(bottomNavigationView.selectedItemId != item.itemId) {
                    val divider = findViewById<View>(R.id.bottom_navigation_divider)
                    divider.visibility = View.VISIBLE
                    // No tab transaction is added to the back stack, so back from a root tab
                    // reaches the double press exit branch of onBackPressed.
                    when (item.itemId) {
                        R.id.action_home -> {
                            supportFragmentManager
                                    .beginTransaction()
                                    .replace(R.id.main_container, MainMenu())
                                    .commitAllowingStateLoss()
                            checkSeeCarrinho()
                        }

                        R.id.action_search -> {
                            supportFragmentManager
                                    .beginTransaction()
                                    .replace(R.id.main_container, SearchFragment())
                                    .commitAllowingStateLoss()
                            checkSeeCarrinho()

                        }

                        R.id.action_delivery -> {
                            val bundle = Bundle()
                            bundle.putString("productTag", "Take-Away")
                            bundle.putString("theme", "Take-Away")
                            val cardListFragment = CardListFragment()
                            cardListFragment.arguments = bundle
                            supportFragmentManager
                                    .beginTransaction()
                                    .replace(R.id.main_container, cardListFragment)
                                    .commitAllowingStateLoss()
                            checkSeeCarrinho()
                        }

                        // The More tab hides the cart button instead of calling checkSeeCarrinho
                        // as the other tabs do.
                        R.id.action_more -> {
                            if(findViewById<Button>(R.id.see_orders) != null){
                                val seeOrderBtn = findViewById<Button>(R.id.see_orders)
                                seeOrderBtn.visibility = View.GONE
                            }
                            supportFragmentManager
                                    .beginTransaction()
                                    .replace(R.id.main_container, More())
                                    .commitAllowingStateLoss()

                        }

                    }
                }
                return true
            }

        })


        //Check if intent that started it had opened a Notification or AR and if so open DetailFragment
        startDetailViewWithIntent(intent)

        // Clears the first launch flag once the main screen has been built.
        App.instance.preferences.edit().putBoolean("FIRST_TIME", false).apply()

        // checkSeeCarrinho only ever shows the button, so an empty cart has to hide it here.
        if(MainMenu.orderList.isEmpty()){
            val seeOrderBtn = findViewById<Button>(R.id.see_orders)
            seeOrderBtn.visibility = View.GONE
        }
    }

    /**
     * Calls onResume on MainMenu or WebviewSimple directly when it is the fragment shown, in
     * addition to its own lifecycle call.
     */
    override fun onResume() {
        super.onResume()

        (supportFragmentManager.findFragmentById(R.id.main_container) as? MainMenu)?.let {
            it.onResume()
        }

        (supportFragmentManager.findFragmentById(R.id.main_container) as? WebviewSimple)?.let {
            it.onResume()
        }
    }

    /**
     * Forwards the pause to the shown fragment before the activity itself pauses.
     */
    override fun onPause() {
        (supportFragmentManager.findFragmentById(R.id.main_container) as? MainMenu)?.let {
            it.onPause()
        }

        (supportFragmentManager.findFragmentById(R.id.main_container) as? WebviewSimple)?.let {
            it.onPause()
        }
        super.onPause()
    }

    /**
     * Checks the extras in a fixed order (info notification, calendar notification, AR point) and
     * opens only the first whose id is present (-1 means absent) and found in the local database.
     * Example: Notification_InfoId 7 with row 7 stored opens an InfoDetailFragment themed with the
     * category, or with the notifications label when no category is given.
     */
    private fun startDetailViewWithIntent(intent: Intent){
        val category = intent.getStringExtra("Notification_Category")
        val idInfo = intent.getIntExtra("Notification_InfoId", -1)
        val idCalendar = intent.getIntExtra("Notification_CalendarId", -1)
        val idARInfo = intent.getIntExtra("AR_InfoId", -1)

        if (idInfo != -1 && App.instance.database.infoDao.queryForId(idInfo) != null){
            startDetailViewFromIntent("id", idInfo, category ?: getString(R.string.notifications))
        } else if (idCalendar != -1 && App.instance.database.calendarDao.queryForId(idCalendar) != null){
            // A null type makes startDetailViewFromIntent pick CalendarDetailFragment.
            startDetailViewFromIntent("id", idCalendar, null)
        } else  if(idARInfo != -1 && App.instance.database.interestPointsDao.queryForId(idARInfo) != null) {
            // AR points open a MapDetailFragment themed with the map label, with the id under
            // "id".
            val bundle = Bundle()
            val fragment = MapDetailFragment()
            bundle.putString("theme", getString(R.string.map))
            bundle.putInt("id", idARInfo)
            fragment.arguments = bundle
            performTransaction(fragment)
        }
    }

    /**
     * Starts the given activity class with an explicit intent from this activity.
     */
    fun startNewIntent(classe: Class<*>){
        startActivity(Intent(this, classe))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        //Check if intent that started it had opened a Notification and if so open DetailFragment
        startDetailViewWithIntent(intent)
    }

    /**
     * The cases are tried in order: AR screen open, one stacked entry, empty stack, profile being
     * edited, and then a default pop.
     */
    override fun onBackPressed() {

        if (ARActivity.getInstance() != null) {
            // REORDER_TO_FRONT brings the existing ARActivity forward without creating a new one,
            // and the top fragment is popped 500 ms later, after that switch has begun.
            Handler().postDelayed({ supportFragmentManager.popBackStackImmediate() }, 500)
            val intent = Intent(this, ARActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
            return
        }
        // With a single entry, popping returns to a root tab fragment, unless a profile edit is
        // under way: goBack ends that below. The bottom navigation comes back, and banners are
        // stopped because root tabs show none.
        if (supportFragmentManager.backStackEntryCount == 1 && !(supportFragmentManager.findFragmentById(R.id.main_container) is UserProfile && App.instance.preferences.getBoolean("EDITING_PROFILE", false))) {

            val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottom_navigation)
            bottomNavigationView.visibility = View.VISIBLE

            val bottomNavigationViewDivider = findViewById<View>(R.id.bottom_navigation_divider)
            bottomNavigationViewDivider.visibility = View.VISIBLE

            supportFragmentManager.popBackStackImmediate()

            // The screen now shown is resumed by hand, since it becomes visible again after a pop.
            supportFragmentManager.findFragmentById(R.id.main_container).let {
                (it as? More)?.let {
                    it.onResume()
                }

                (it as? DetailFragment)?.let {
                    it.onResume()
                }
            }

            stopBanners()

        } else if (supportFragmentManager.backStackEntryCount == 0) {
            // Example: presses 1500 ms apart exit; presses 2500 ms apart show the toast again and
            // restart the window from the second press.
            if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                super.onBackPressed()
            } else {
                Toast.makeText(this, getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT).show()
                mBackPressed = System.currentTimeMillis()
            }


        } else if (supportFragmentManager.findFragmentById(R.id.main_container) is UserProfile && App.instance.preferences.getBoolean("EDITING_PROFILE", false)) {
            val userProfileFragment = supportFragmentManager.findFragmentById(R.id.main_container) as UserProfile
            userProfileFragment.goBack()
        } else {
            // The default branch pops one entry, resumes the fragment now shown if it is one of
            // four types, and then sets banners to match it.
            super.onBackPressed()
            val currentFragment = supportFragmentManager.findFragmentById(R.id.main_container)
            (currentFragment as? DetailFragment).let {
                it?.onResume()
            }

            (currentFragment as? TakeAPhoto).let {
                it?.onResume()
            }
            (currentFragment as? More).let {
                it?.onResume()
            }
            (currentFragment as? SocialFeed).let {
                it?.onResume()
            }


            // Assumes the container still holds a fragment after the pop, since at least two
            // entries were stacked.
            if (!isFragmentWithBanner(currentFragment!!)) {
                stopBanners()
            } else {
                showBanners()
            }
        }

    }

    /**
     * Returns true for any fragment type not listed. Example: Maps gives false and SearchFragment
     * gives true; onStart and onBackPressed use it to choose between showBanners and stopBanners.
     */
    fun isFragmentWithBanner(frag: Fragment): Boolean {
        var showBanners = true
        if (frag is ImagePager) {
            showBanners = false
        } else if (frag is Maps) {
            showBanners = false
        } else if (frag is More) {
            showBanners = false
        } else if (frag is PhotoAddSticker) {
            showBanners = false
        } else if (frag is PhotoGallery) {
            showBanners = false
        } else if (frag is TakeAPhoto) {
            showBanners = false
        } else if (frag is WebviewSimple) {
            showBanners = false
        } else if (frag is UserProfile) {
            showBanners = false
        } else if (frag is UserRegister) {
            showBanners = false
        } else if (frag is Sugestions) {
            showBanners = false
        }
        return showBanners
    }

    /**
     * Hands the fragment to a PerformTransactionRunnable on a new thread, so this call returns at
     * once, before that runnable has run.
     */
    fun performTransaction(frag: Fragment) {
        Thread(PerformTransactionRunnable(this, frag)).start()
    }

    fun startUserProfileFrag() {
        // Pops the "UserProfile" entry and everything above it, so opening the profile again
        // leaves only one profile entry on the stack.
        supportFragmentManager.popBackStackImmediate("UserProfile", FragmentManager.POP_BACK_STACK_INCLUSIVE)

        performTransaction(UserProfile())
    }

    /**
     * A null or blank type gives a CalendarDetailFragment themed with the calendar label; any
     * other type gives an InfoDetailFragment themed with that type. The id goes under
     * senderIntentId, which both callers pass as "id".
     */
    private fun startDetailViewFromIntent(senderIntentId: String, id: Int, type: String?) {
        val bundle = Bundle()
        var fragment  : Fragment  = InfoDetailFragment()
        if (type == null || type.isBlank()) {
            fragment  = CalendarDetailFragment()
            bundle.putString("theme", getString(R.string.calendar_label))

        }else{
            bundle.putString("theme", type)
        }
        bundle.putInt(senderIntentId, id)
        fragment.arguments = bundle
        performTransaction(fragment)
    }

    /**
     * Forwards the destroy to the shown MainMenu or WebviewSimple, destroys the AdView, and
     * removes MY_TOKEN and MY_TOKEN_DATE so that they do not outlive the activity.
     */
    override fun onDestroy() {
        super.onDestroy()

        (supportFragmentManager.findFragmentById(R.id.main_container) as? MainMenu)?.let {
            it.onDestroy()
        }

        (supportFragmentManager.findFragmentById(R.id.main_container) as? WebviewSimple)?.let {
            it.onDestroy()
        }

        mAdView?.destroy()

        App.instance.preferences.edit().let {
            it.remove("MY_TOKEN")
            it.remove("MY_TOKEN_DATE")
            it.apply()
        }

    }

    override fun onStart() {
        super.onStart()
        // Banners come back only when a fragment is stacked, matching stopBanners in onStop; root
        // tabs show none.
        if(supportFragmentManager.backStackEntryCount >= 1){
            val currentFragment = supportFragmentManager.findFragmentById(R.id.main_container)!!
            if (isFragmentWithBanner(currentFragment)) {
                showBanners()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        stopBanners()
    }

    fun showBanners() {
        try {
            // Only active publicity of the banner type is fetched; a SQLException here skips all
            // banner changes through the catch below.
            val banners = App.instance.database.queryForActivePublicityWithType(PUB_BANNER, -1)

            val mainActivityBanner = findViewById<ImageButton>(R.id.mainActivityBanner)
            
            Log.d("PUB", "----- VOU MOSTRAR BANNERS ----")
            // ID_LISTA is the index of the next own banner, so it is reset when it no longer fits
            // the list. Example: 5 stored with 3 banners becomes 0; with no banners at all, any
            // stored value becomes 0.
            if(preferences.getInt("ID_LISTA", 0) >= banners.size){
                preferences.edit().putInt("ID_LISTA", 0).apply()
            }
            // Own banners only take over when the banner layout is not already showing
            if(banners.isNotEmpty() && (findViewById<View>(R.id.mainActivityBannerLayout).visibility == View.INVISIBLE || findViewById<View>(R.id.mainActivityBannerLayout).visibility == View.GONE)){

                findViewById<View>(R.id.mainActivityBannerLayout).visibility = View.VISIBLE
                // The AdView is removed and destroyed so that it and the own banners never share
                // the layout; the cast relies on it having been added to the LinearLayout below.
                if((BuildConfig.HAS_ADMOB) && mAdView != null){
                    (mAdView!!.parent as LinearLayout).removeView(mAdView)
                    mAdView!!.destroy()
                    mAdView = null
                }
                findViewById<View>(R.id.mainActivityBanner).visibility = View.VISIBLE
                if(bannerTimer == null) {
                    bannerTimer = Timer()
                    // BannerTask runs at once and then every 5000 ms on the timer's own thread,
                    // until stopBanners cancels it.
                    bannerTimer!!.scheduleAtFixedRate(BannerTask(this, banners, mainActivityBanner), 0, 5000)
                }
            } else {
                // Reached when there are no own banners or the banner layout is already visible;
                // without HAS_ADMOB it changes nothing.
                if (BuildConfig.HAS_ADMOB) {
                    findViewById<View>(R.id.mainActivityBannerLayout).visibility = View.VISIBLE
                    findViewById<View>(R.id.mainActivityBanner).visibility = View.GONE
                    // The AdView is built, sized as SMART_BANNER and attached only once, and later
                    // calls reuse it.
                    if(mAdView == null) {
                        mAdView = AdView(this)
                        mAdView!!.setAdSize(AdSize.SMART_BANNER)
                        mAdView!!.adUnitId = "ca-app-pub-0000000000000000/0000000000"

                        val adRequest = AdRequest.Builder()

                        val layout = findViewById<LinearLayout>(R.id.mainActivityBannerLayout)
                        layout.addView(mAdView)

                        // The view is shown only after an ad loads and hidden on failure, so a
                        // failed request leaves no empty space.
                        mAdView!!.adListener = object : AdListener() {
                            override fun onAdLoaded() {
                                mAdView!!.visibility = View.VISIBLE
                                Log.e("ADS", "onAdLoaded")
                            }

                            override fun onAdFailedToLoad(errorCode: Int) {
                                Log.e("ADS", "onAdFailedToLoad errorCode $errorCode")
                                mAdView!!.visibility = View.GONE
                            }

                            override fun onAdOpened() {
                                Log.e("ADS", "onAdOpened")
                            }

                            override fun onAdLeftApplication() {
                                Log.e("ADS", "onAdLeftApplication")
                            }

                            override fun onAdClosed() {
                                Log.e("ADS", "onAdClosed")
                            }
                        }

                        mAdView!!.loadAd(adRequest.build())
                    } else {
                        // stopBanners hid the AdView that is reused here.
                        mAdView!!.visibility = View.VISIBLE
                    }
                }
            }

        } catch (e: SQLException) {
            e.printStackTrace()
        }
    }

    /**
     * Cancelling stops further BannerTask runs; the AdView is only hidden, not destroyed, so
     * showBanners can show it again.
     */
    fun stopBanners() {
        Log.d("PUB", "----- VOU PARAR BANNERS ----")

        if (bannerTimer != null) {
            bannerTimer?.cancel()
            bannerTimer = null
        }
        findViewById<View>(R.id.mainActivityBannerLayout).visibility = View.GONE
        if (BuildConfig.HAS_ADMOB && mAdView != null) {
            mAdView!!.visibility = View.GONE
        }
    }

    fun setUpCarrinhoCompras(){
        alertFlow = "orderList"
        // A new Order each time means no delivery method or payment field carries over from an
        // earlier opening.
        order = Order()
        var selectedAddressAux = selectedAddress


        // Fallback: the first primary address, else index 0. Example: [A, B(primary), C] gives B;
        // with no primary the loop ends with i equal to the size and A is used.
        if(selectedAddressAux == null && MainMenu.addressList != null && MainMenu.addressList!!.addresses.isNotEmpty()){
            var i = 0
            while (i!=MainMenu.addressList!!.addresses.size){
                if(MainMenu.addressList!!.addresses[i].isPrimary){
                    selectedAddressAux = MainMenu.addressList!!.addresses[i]
                    break
                }
                i++
            }
            if(i==MainMenu.addressList!!.addresses.size){
                selectedAddressAux = MainMenu.addressList!!.addresses[0]
            }
        }

        val factory = App.instance.mainActivity.layoutInflater
        val alertView = factory.inflate(R.layout.carrinho_compras_layout, null)

        val builder = AlertDialog.Builder(App.instance.mainActivity)
        builder.setView(alertView)

        val alert = builder.create()

        // total starts as subtotal plus shippingFee, because delivery method 0 is the default. The
        // radio listener below sets it to the subtotal, with shippingFee for R.id.off. Example:
        // subtotal 20.0 and fee 3.5 give 23.5; choosing R.id.on gives 20.0, and R.id.off 23.5.
        val total = Ref.FloatRef()
        total.element = MainMenu.subtotalPrice + shippingFee

        // Closing also triggers the dismiss listener below, so the button update runs twice.
        alertView.findViewById<ImageView>(R.id.close_btn).setOnClickListener(object : OnClickListener{
            override fun onClick(p0: View?) {
                alert.dismiss()
                if(MainMenu.orderList.isEmpty()){
                    val seeOrderBtn = findViewById<Button>(R.id.see_orders)
                    seeOrderBtn.visibility = View.GONE
                } else {
                    updateCarrinhoString()
                }
            }
        })

        val verticalLayoutManager = LinearLayoutManager(this@MainActivity, LinearLayoutManager.VERTICAL, false)
        val linearLayoutManager = LinearLayoutManager(this@MainActivity)
        val adapter = CarrinhoAdapter(MainMenu.orderList, alert)
        val recyclerView = alertView.findViewById<RecyclerView>(R.id.order_container)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = adapter
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.layoutManager = verticalLayoutManager
        recyclerView.addItemDecoration(DividerItemDecoration(App.instance.mainActivity, DividerItemDecoration.VERTICAL))


        // This callback shares total with the radio listener and the checkout.
        val itemTouchHelperCallback = CarrinhoSwipeCallback(this, alertView, total, adapter, 0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT)
        val helper = ItemTouchHelper(itemTouchHelperCallback)
        helper.attachToRecyclerView(recyclerView)

        //set latest address:
        if(MainMenu.addressList == null) {
            MainMenu.addressList = Addresses()
            MainMenu.addressList!!.addresses = ArrayList()
        }

        // With no addresses the address box is hidden and the link to add one is tinted.
        if(MainMenu.addressList!!.addresses.isEmpty()){
            alertView.findViewById<LinearLayout>(R.id.primary_address_container).visibility = View.GONE
            alertView.findViewById<TextView>(R.id.seeMore_addresses).setTextColor(resources.getColor(R.color.osso_market_main))
        } else {
            // The !! holds because a non-empty list always gives the fallback above an address
            // when none was selected.
            alertView.findViewById<TextView>(pt.aldalor.talho_da_esquina.R.id.address_id).text = selectedAddressAux!!.friendlyName
            alertView.findViewById<TextView>(pt.aldalor.talho_da_esquina.R.id.address_street).text = selectedAddressAux.streetAddress
            alertView.findViewById<TextView>(pt.aldalor.talho_da_esquina.R.id.address_postal_code).text = selectedAddressAux.postalCode
            alertView.findViewById<TextView>(pt.aldalor.talho_da_esquina.R.id.address_district).text = selectedAddressAux.city

            val deliverOption = alertView.findViewById<RadioGroup>(R.id.delivery_method_btn)
            val checkedId = deliverOption.checkedRadioButtonId

            // A freshly inflated group may have nothing checked (-1), which counts as delivery
            // method 0, the same as R.id.off.
            if(selectedAddressAux.deliveryOutOfRange && (checkedId == -1 || checkedId == R.id.off)){
                alertView.findViewById<TextView>(pt.aldalor.talho_da_esquina.R.id.address_out_of_range).visibility = View.VISIBLE
                alertView.findViewById<TextView>(R.id.seeMore_addresses).setTextColor(resources.getColor(R.color.updateCritForceBackground))
            } else {
                alertView.findViewById<TextView>(pt.aldalor.talho_da_esquina.R.id.address_out_of_range).visibility = View.GONE
            }
        }

        alertView.findViewById<TextView>(R.id.seeMore_addresses).setOnClickListener(object : OnClickListener{
            override fun onClick(p0: View?) {
                alert.dismiss()
                setUpAddAddress()
            }
        })


        // Matches the starting total, which already includes shippingFee.
        order.deliveryMethod = 0

        // A val copy so that the radio listener can read the address with a smart cast.
        val finalAddressAux = selectedAddressAux
        alertView.findViewById<RadioGroup>(R.id.delivery_method_btn).setOnCheckedChangeListener(object: RadioGroup.OnCheckedChangeListener{
            override fun onCheckedChanged(p0: RadioGroup?, checkedId: Int) {
                when(checkedId){
                    // R.id.on selects method 1, with no fee, and hides the out of range warning.
                    R.id.on ->{
                        order.deliveryMethod = 1
                        total.element = MainMenu.subtotalPrice
                        alertView.findViewById<TextView>(R.id.delivery_fee_price).text = "0.0"+ "\u20AC"
                        alertView.findViewById<TextView>(R.id.total_price).text = total.element.toString() + "\u20AC"
                        alertView.findViewById<TextView>(pt.aldalor.talho_da_esquina.R.id.address_out_of_range).visibility = View.INVISIBLE
                    }

                    // R.id.off selects method 0, adds shippingFee back, and warns when the address
                    // is missing or out of range.
                    R.id.off ->{
                        order.deliveryMethod = 0

                        if(finalAddressAux != null && finalAddressAux.deliveryOutOfRange){
                            alertView.findViewById<TextView>(pt.aldalor.talho_da_esquina.R.id.address_out_of_range).visibility = View.VISIBLE
                        } else {
                            alertView.findViewById<TextView>(pt.aldalor.talho_da_esquina.R.id.address_out_of_range).visibility = View.GONE
                        }

                        total.element = MainMenu.subtotalPrice + shippingFee
                        alertView.findViewById<TextView>(R.id.delivery_fee_price).text = shippingFee.toString()+ "\u20AC"
                        alertView.findViewById<TextView>(R.id.total_price).text = total.element.toString()+ "\u20AC"

                        if(finalAddressAux == null || finalAddressAux.deliveryOutOfRange){
                            alertView.findViewById<TextView>(pt.aldalor.talho_da_esquina.R.id.address_out_of_range).visibility = View.VISIBLE
                            alertView.findViewById<TextView>(R.id.seeMore_addresses).setTextColor(resources.getColor(R.color.updateCritForceBackground))
                        }
                    }
                    else ->{
                        // Other ids leave the method and total as they are and only redraw the
                        // total.
                        alertView.findViewById<TextView>(R.id.total_price).text = total.element.toString() + "\u20AC"
                    }
                }

            }
        })

        // --------------- write prices
        alertView.findViewById<TextView>(R.id.subtotal_price).text = MainMenu.subtotalPrice.toString() + "\u20AC"
        alertView.findViewById<TextView>(R.id.delivery_fee_price).text = shippingFee.toString() + "\u20AC"
        alertView.findViewById<TextView>(R.id.total_price).text = total.element.toString() + "\u20AC"

        // The listener reads total when clicked, after any change made by the radio listener or a swipe.
        alertView.findViewById<Button>(R.id.checkout_btn).setOnClickListener(ConfirmOrderClickListener(this, selectedAddressAux, alertView, total, alert))


        val displayMetrics = DisplayMetrics()
        val windowManager = App.instance.mainActivity.windowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // Sizes the dialog to 90% of the screen in both directions. Example: 1080x2340 pixels
        // gives 972x2106.
        alert.window!!.setLayout((displayMetrics.widthPixels * .9).toInt(), (displayMetrics.heightPixels * .9).toInt())

        // An empty cart hides the floating cart button; otherwise its label is refreshed with the
        // new subtotal.
        alert.setOnDismissListener(object : DialogInterface.OnDismissListener{
            override fun onDismiss(p0: DialogInterface?) {
                if(MainMenu.orderList.isEmpty()){
                    val seeOrderBtn = findViewById<Button>(R.id.see_orders)
                    seeOrderBtn.visibility = View.GONE
                } else {
                    updateCarrinhoString()
                }
            }
        })
        alert.show()


    }

    /**
     * Shows the button and attaches its click listener only for a non-empty cart; it never hides
     * it, and the label is refreshed afterwards in both cases.
     */
    fun checkSeeCarrinho() {
        if(findViewById<Button>(R.id.see_orders) != null) {
            if (!MainMenu.orderList.isEmpty()) {
                val seeOrderBtn = findViewById<Button>(R.id.see_orders)
                seeOrderBtn.visibility = View.VISIBLE

                findViewById<Button>(R.id.see_orders).setOnClickListener(CheckSeeCarrinhoClickListener(this))
            }
        }
        updateCarrinhoString()

    }

    /**
     * Only a visible button is relabelled. Example: subtotal 12.5 gives the ver_carrinho text,
     * then " • 12.5€".
     */
    private fun updateCarrinhoString(){
        if(findViewById<Button>(R.id.see_orders) != null) {
            if (findViewById<Button>(R.id.see_orders)!!.visibility == View.VISIBLE) {
                findViewById<Button>(R.id.see_orders).text = App.instance.mainActivity.resources.getString(R.string.ver_carrinho) + " \u2022 " + MainMenu.subtotalPrice.toString() + "\u20AC"
            }
        }
    }

   /**
    * Reads MainMenu.addressList with !!, so it must be non-null, as setUpCarrinhoCompras ensures
    * before it offers this dialog.
    */
   fun setUpAddAddress(){

        alertFlow = "addressList"
        val alertView = App.instance.mainActivity.layoutInflater.inflate(R.layout.addresslist_layout, null)

        val builder = AlertDialog.Builder(App.instance.mainActivity)
        builder.setView(alertView)

        val alert = builder.create()
        alertView.findViewById<ImageView>(R.id.close_btn).setOnClickListener(DismissAlertClickListener(alert))

        alertView.findViewById<TextView>(R.id.add_address).setOnClickListener(object : OnClickListener{
            override fun onClick(p0: View?) {
                // Changing alertFlow before dismissing stops the dismiss listener from reopening
                // the cart while the address form opens.
                alertFlow = "addAddress"
                alert.dismiss()
                CreateOrEditAddressDialog(null)
            }
        })


        val verticalLayoutManager = LinearLayoutManager(this@MainActivity, LinearLayoutManager.VERTICAL, false)
        val linearLayoutManager = LinearLayoutManager(this@MainActivity)
        val adapter = AddressAdapter(MainMenu.addressList!!.addresses, alert)
        val recyclerView = alertView.findViewById<RecyclerView>(pt.aldalor.talho_da_esquina.R.id.address_container)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = adapter
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.layoutManager = verticalLayoutManager
        recyclerView.addItemDecoration(DividerItemDecoration(App.instance.mainActivity, DividerItemDecoration.VERTICAL))


        // The swipe callback gets the adapter and this dialog, so swipes act on the same address
        // list shown here.
        val itemTouchHelperCallback = AddressSwipeCallback(this, adapter, alert, 0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT)
        val helper = ItemTouchHelper(itemTouchHelperCallback)
        helper.attachToRecyclerView(recyclerView)


        val displayMetrics = DisplayMetrics()
        val windowManager = App.instance.mainActivity.windowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        alert.window!!.setLayout((displayMetrics.widthPixels * .9).toInt(), (displayMetrics.heightPixels * .9).toInt())

       alert.setOnDismissListener(object : DialogInterface.OnDismissListener{
           override fun onDismiss(p0: DialogInterface?) {
               // Only a plain close or dismissal from the address list returns to the cart, which
               // then rebuilds itself with a fresh Order.
               if(alertFlow == "addressList"){
                   setUpCarrinhoCompras()
               }
           }
       })


        alert.show()
    }

    /**
     * Braintree callback: a null nonce is ignored; otherwise the nonce goes into order and the
     * order is sent with type 0.
     */
    override fun onPaymentMethodNonceCreated(paymentMethodNonce: PaymentMethodNonce?) {
        if (paymentMethodNonce != null) {
            order.paymentMethodNonce = paymentMethodNonce.nonce
            App.instance.backOffice.createProductOrder(Listener<Any> { response ->
                progressDialog.dismiss()
                // Any response other than the strings "403" and "error" counts as success.
                if (response != "403" && response != "error") {
                    MainMenu.orderList.clear()
                    MainMenu.subtotalPrice = 0f
                    // Persisting the emptied list writes "[]" and 0, so the next onCreate restores
                    // an empty cart.
                    val json = Gson().toJson(MainMenu.orderList)
                    val editor = App.instance.preferences.edit()
                    editor.putString("shoppingList", json)
                    editor.putFloat("shoppingList_subtotal", MainMenu.subtotalPrice)
                    editor.apply()
                    Toast.makeText(this@MainActivity, resources.getString(R.string.order_done), Toast.LENGTH_SHORT)
                        .show()
                } else {
                    Toast.makeText(this@MainActivity, resources.getString(R.string.error_taking_photo), Toast.LENGTH_SHORT)
                        .show()
                }
                // Runs on both outcomes: the schedule dialog closes and the cart button is hidden.
                hoursAlert.dismissAlert()
                val seeOrderBtn = findViewById<Button>(R.id.see_orders)
                seeOrderBtn.visibility = View.GONE
            }, order, 0)
        }
    }

    /**
     * Braintree error callback: ends the wait, tells the user, and logs the message, or an empty
     * string when it has none.
     */
    override fun onError(error: Exception?) {
        progressDialog.dismiss()
        Toast.makeText(this, resources.getString(R.string.error_taking_photo), Toast.LENGTH_SHORT)
            .show()
        error?.let{
            Log.e("Paypal", it.message ?: "")
        }
    }

    /**
     * Stores the payment intent id and sends the order with type 1. Success here means a String
     * response without "error" in it. Example: "ok" succeeds, while "payment error" or a
     * non-String response fails.
     */
    fun createProductOrder(id: String) {
        order.paymentIntentId = id
        App.instance.backOffice.createProductOrder(Listener<Any> { response ->
            progressDialog.dismiss()
            if (response is String && !response.contains("error")) {
                MainMenu.orderList.clear()
                MainMenu.subtotalPrice = 0f
                val json = Gson().toJson(MainMenu.orderList)
                val editor = App.instance.preferences.edit()
                editor.putString("shoppingList", json)
                editor.putFloat("shoppingList_subtotal", MainMenu.subtotalPrice)
                editor.apply()
                Toast.makeText(this@MainActivity, resources.getString(R.string.order_done), Toast.LENGTH_SHORT)
                    .show()
            } else {
                Toast.makeText(this@MainActivity, resources.getString(R.string.error_taking_photo), Toast.LENGTH_SHORT)
                    .show()
            }
            hoursAlert.dismissAlert()
            val seeOrderBtn = findViewById<Button>(R.id.see_orders)
            seeOrderBtn.visibility = View.GONE
        }, order, 1)
    }

    /**
     * Ends the wait and shows the failure; the cart and order are left unchanged, so checkout can
     * be tried again.
     */
    fun stripePaymentIntentFailure(){
        progressDialog.dismiss()

        Toast.makeText(App.instance.mainActivity, getString(R.string.create_payment_failed), Toast.LENGTH_SHORT).show()
    }
}
