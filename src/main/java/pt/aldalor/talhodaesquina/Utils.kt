/*
 * Stateless helpers that the screens call. Each fragment start packs its arguments into a Bundle
 * and hands the fragment to MainActivity.performTransaction. The other helpers cover wait, message
 * and update dialogs; connectivity, permission and link checks; Glide loading with disk caching
 * and the not-found placeholder; and bitmap work for rotation, QR codes and Base64. Several
 * helpers read App.instance, so the application must already be created.
 */
package pt.aldalor.talhodaesquina

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.database.tables.Product
import pt.aldalor.backend.database.tables.Publicity
import pt.aldalor.backend.database.tables.image.Image
import pt.aldalor.backend.database.tables.option.Option
import pt.aldalor.backend.services.Listener
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.imageslider.SliderTypes.BaseSliderView
import pt.aldalor.imageslider.SliderTypes.DefaultSliderView
import pt.aldalor.talhodaesquina.lists.small_rows_list.CardListFragment
import pt.aldalor.talhodaesquina.lists.small_rows_list.CategoryListFragment
import pt.aldalor.talhodaesquina.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.talhodaesquina.lists.small_rows_list.ProductDetailFragment
import pt.aldalor.talhodaesquina.lists.small_rows_list.SeeAllCategoriesFragment
import java.io.ByteArrayOutputStream
import java.security.MessageDigest

/**
 * What the screens share: navigation, dialogs, checks, images and the fragments' starts.
 */
object Utils {

    enum class AnalyticsAppCenter { MainScreen, Login }

    /** The properties of an analytics event: its action and, when given, its type. */
    fun getAnalyticsMap(action: String, type: String? = null): Map<String, String> =
        if (type == null) mapOf("Action" to action) else mapOf("Action" to action, "Type" to type)

    /** Fills the screen's toolbar: its title, and back closes the screen. */
    fun navigationBar(root: View, title: String, activity: Activity?) {
        // The ?. calls let layouts without a title or back button use this too; with a null
        // activity, the back button does nothing.
        root.findViewById<TextView>(R.id.title)?.text = title
        root.findViewById<View>(R.id.back_bt_img)?.setOnClickListener { activity?.onBackPressed() }
    }

    fun progressDialog(activity: Activity): Dialog {
        val dialog = Dialog(activity)
        dialog.setContentView(R.layout.wait)
        // The dialog can't be cancelled, so back and outside taps leave it open; the caller shows
        // it and must dismiss it.
        dialog.setCancelable(false)
        return dialog
    }

    fun isOnline(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the left side is null, which is not equal to true, so the result
        // is false.
        return manager.activeNetworkInfo?.isConnected == true
    }

    /**
     * Reads versionCode from the installed package; if the package manager can't find the package,
     * 1 is returned.
     */
    fun getVersionCode(context: Context): Int = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode
    } catch (e: PackageManager.NameNotFoundException) {
        1
    }

    /** Opens the app's store page: the link the back office gave, else the market's. */
    fun goToGoogleStore(activity: Activity) {
        val link = App.instance.preferences.getString("STORE_LINK", null) ?: "market://details?id=${activity.packageName}"
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    fun fillPublicity(activity: Activity, target: ImageView, item: Publicity, circle: Boolean) {
        val options = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.image_not_found)
        // ALL keeps both the source and the transformed image in the disk cache; circleCrop is
        // added only for round targets.
        Glide.with(activity).load(item.image).apply(if (circle) options.circleCrop() else options).into(target)
    }

    /**
     * Needs an http or https prefix and a full WEB_URL match; null, relative and other-scheme
     * links give false.
     */
    fun canOpenLink(url: String?): Boolean =
        url != null && (url.startsWith("http://") || url.startsWith("https://")) && Patterns.WEB_URL.matcher(url).matches()

    /** The value of the option with that name. */
    fun getValueFrom(options: Collection<Option>?, key: String): String? = options?.firstOrNull { it.name == key }?.value

    fun startSeeAllCategoriesFragment(activity: MainActivity) = activity.performTransaction(SeeAllCategoriesFragment())

    /** Dots of the slider's pages, sized for this screen. */
    fun resizeSliderPageIndicators(slider: SliderLayout) {
        // 8 dp in pixels: on a screen with density 2.0, the dots are 16 px.
        val size = (8 * slider.resources.displayMetrics.density).toInt()
        slider.pagerIndicator.setDotSize(size)
    }

    fun newSlider(context: Context, image: Image, centerCrop: Boolean): BaseSliderView {
        // A missing URL becomes the empty string, so getView takes its URL branch rather than the
        // resource one.
        val slider = DefaultSliderView(context).image(image.url ?: "")
        // Otherwise the page keeps the default Fit scale type.
        return if (centerCrop) slider.setScaleType(BaseSliderView.ScaleType.CenterCrop) else slider
    }

    /**
     * ProductDetailFragment gets the whole product as a Parcelable; the Item overload below passes
     * only the item's id.
     */
    fun startDetailFragment(activity: MainActivity, product: Product, theme: String?) {
        val bundle = android.os.Bundle()
        bundle.putParcelable("product", product)
        bundle.putString("theme", theme)
        val fragment = ProductDetailFragment()
        fragment.arguments = bundle
        activity.performTransaction(fragment)
    }

    fun startDetailFragment(activity: MainActivity, item: Item, theme: String) {
        val bundle = android.os.Bundle()
        bundle.putInt("id", item.id)
        bundle.putString("theme", theme)
        val fragment = InfoDetailFragment()
        fragment.arguments = bundle
        activity.performTransaction(fragment)
    }

    /** The rows of a MENU, PRATOSDODIA or OUTROS category. */
    fun startCategoryListFragment(activity: MainActivity, title: String, key: String, id: Int) {
        val bundle = android.os.Bundle()
        bundle.putString("theme", title)
        // themeID is a String here but an Int in startFilteredListFragment, so each receiving
        // fragment must read it with the matching type.
        bundle.putString("themeID", key)
        bundle.putInt("categoryID", id)
        val fragment = CategoryListFragment()
        fragment.arguments = bundle
        activity.performTransaction(fragment)
    }

    /** The products of a category, or of a category's tag key. */
    fun startFilteredListFragment(activity: MainActivity, title: String, productCategoryId: Int, tagKey: String = "", themeId: Int = -1) {
        val bundle = android.os.Bundle()
        bundle.putString("theme", title)
        bundle.putInt("productcategoryID", productCategoryId)
        // When not given, tagKey is empty and themeID is -1.
        bundle.putString("tagKey", tagKey)
        bundle.putInt("themeID", themeId)
        val fragment = CardListFragment()
        fragment.arguments = bundle
        activity.performTransaction(fragment)
    }

    /**
     * An empty array counts as not granted; the platform gives one when a request is interrupted.
     */
    fun checkGrantedPermissions(grantResults: IntArray): Boolean =
        grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }

    private fun checkPermissions(fragment: Fragment, permissions: Array<String>, requestCode: Int): Boolean {
        // Only permissions not yet held are requested. When all are held, the result is true at
        // once. Otherwise it is false now, and the answer comes later to the fragment's
        // onRequestPermissionsResult with this request code.
        val missing = permissions.filter { ContextCompat.checkSelfPermission(fragment.requireContext(), it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) return true
        fragment.requestPermissions(missing.toTypedArray(), requestCode)
        return false
    }

    /**
     * Camera and storage reading are asked for together; callers can pass their own request code
     * to tell requests apart.
     */
    fun checkPhotoPermissions(fragment: Fragment, requestCode: Int = PHOTO_PERMISSIONS): Boolean =
        checkPermissions(fragment, arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE), requestCode)

    fun checkStoragePermissions(fragment: Fragment): Boolean =
        checkPermissions(fragment, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), STORAGE_PERMISSIONS)

    fun startInstalledAppDetailsActivity(activity: Activity?) {
        activity ?: return
        // Opens the system's details page for this package; with a null activity, nothing happens.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.packageName))
        activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun showDialog(activity: Activity, message: String, icon: Int) {
        val builder = AlertDialog.Builder(activity).setMessage(message).setPositiveButton("OK", null)
        // -1 means no icon.
        if (icon != -1) builder.setIcon(icon)
        builder.show()
    }

    /**
     * The update dialog for a priority: none when disabled (false); update or continue when
     * normal; update or exit otherwise. The update view shows that an update waits.
     */
    fun showUpdateDialog(priority: Int, activity: Activity, onContinue: DialogInterface.OnClickListener, updateView: View?): Boolean {
        // Shows nothing and returns false when updates are disabled. Otherwise it reveals the
        // update view and shows a dialog that must be answered.
        if (priority == UPDATE_DISABLED) return false
        updateView?.visibility = View.VISIBLE
        val builder = AlertDialog.Builder(activity).setTitle(activity.getString(R.string.updates_dialog))
            .setPositiveButton(activity.getString(R.string.update)) { _, _ -> goToGoogleStore(activity) }
        // Priority 1 offers Continue, which runs onContinue; priority 2, or any other nonzero
        // value, offers only Exit, which finishes the activity.
        if (priority == UPDATE_NORMAL) {
            builder.setMessage(activity.getString(R.string.updates_normal)).setNegativeButton(activity.getString(R.string.continue_string), onContinue)
        } else {
            builder.setMessage(activity.getString(R.string.updates_forced)).setNegativeButton(activity.getString(R.string.exit)) { _, _ -> activity.finish() }
        }
        // Not cancelable, so back can't skip a forced update.
        builder.setCancelable(false).show()
        return true
    }

    /** Refreshes the highlighted infos; null when done. */
    fun performHighlightsRequests(listener: Listener<Any>) = App.instance.backOffice.getHighlights(listener)

    /** Shows the item's text (its HTML, else its description), or hides the view. */
    fun setWebview(web: WebView, item: Item) {
        // Only a null html falls back to the description; an empty html hides the view even when a
        // description exists.
        val html = item.html ?: item.description
        if (html.isNullOrEmpty()) {
            web.visibility = View.GONE
            return
        }
        web.visibility = View.VISIBLE
        // Transparent so the screen's background shows behind the page.
        web.setBackgroundColor(Color.TRANSPARENT)
        web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
    }

    /** The item's first image in the view; hidden when it has none and hideEmpty. */
    fun fillImageView(fragment: Fragment, imageView: ImageView, item: InfoItem, circle: Boolean, original: Boolean, hideEmpty: Boolean) {
        // Looks up the item's first image in the local database. With none, the view is hidden
        // only if hideEmpty is set; otherwise it is left as it was.
        val image = App.instance.database.lookupFirstImageFor(item)
        if (image == null) {
            if (hideEmpty) imageView.visibility = View.GONE
            return
        }
        val options = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.image_not_found)
        // With original, the image's source link is preferred, and url is used when the source
        // link is null.
        Glide.with(fragment).load(if (original) image.sourceLink ?: image.url else image.url)
            .apply(if (circle) options.circleCrop() else options).into(imageView)
    }

    /** Shows the video button when the item has a video link, and opens it. */
    fun startYoutubeWithFullscreenOption(activity: Activity?, item: InfoItem, icon: ImageView, button: View, optionKey: String) {
        // The link is the value of the item's option named optionKey; a null activity, or a
        // missing or empty link, hides the button.
        val link = getValueFrom(item.optionsStored, optionKey)
        if (activity == null || link.isNullOrEmpty()) {
            button.visibility = View.GONE
            return
        }
        button.visibility = View.VISIBLE
        icon.visibility = View.VISIBLE
        // The link goes to whichever app handles ACTION_VIEW for it.
        button.setOnClickListener { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) }
    }

    fun validEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()

    /** The hash that proves the user to the back office: SHA-256 of the id and GUID, in hex. */
    fun hashGenerator(userId: String, guid: String?): String =
        MessageDigest.getInstance("SHA-256").digest((userId + (guid ?: "")).toByteArray()).joinToString("") { "%02x".format(it) }

    fun hideKeyboard(activity: Activity) {
        // With nothing focused there is no window token, so nothing happens.
        val view = activity.currentFocus ?: return
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * The fragment must be attached to a MainActivity, or the cast throws.
     */
    fun createFragment(from: Fragment, newFragment: Fragment) = (from.activity as MainActivity).performTransaction(newFragment)

    fun getRealPathFromURI(uri: Uri, activity: Activity): String? {
        // Asks the media provider for the file path column; use closes the cursor on every exit,
        // including the early return.
        activity.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use {
            if (it.moveToFirst()) return it.getString(it.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))
        }
        // Reached when the query gives no cursor or no row.
        return uri.path
    }

    fun rotateBitmap(bitmap: Bitmap, degrees: Int): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degrees.toFloat())
        // With filter set to true, the rotated pixels are smoothed; for 90 or 270 degrees the
        // result's width and height swap.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Encoding can throw WriterException, which the annotation declares for Java callers.
     */
    @Throws(WriterException::class)
    fun createQRCode(content: String, activity: Activity): Bitmap {
        // A 200 dp square: on a screen with density 3.0, it is 600 by 600 pixels.
        val size = (200 * activity.resources.displayMetrics.density).toInt()
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
        // Each set module becomes black and every other pixel white; RGB_565 holds both colors.
        for (x in 0 until size) for (y in 0 until size) bitmap.setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
        return bitmap
    }

    fun getImageBase64(bitmap: Bitmap): String {
        val stream = ByteArrayOutputStream()
        // PNG is lossless, so the quality of 100 has no effect; NO_WRAP keeps the Base64 on one
        // line.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
    }
}
