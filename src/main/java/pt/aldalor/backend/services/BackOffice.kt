/*
 * Talks to the shop's REST back office through Retrofit and turns each reply into the form its
 * listener expects. Some results are stored in the local database or the shared preferences on the
 * way. Every call passes through send, which delivers the reply on the main thread, maps failures
 * through error or a caller's own fail function, and catches exceptions thrown while handling a
 * body. Requests on api carry a bearer token that accessToken caches in the preferences and renews
 * through tokenApi when it expires. getParamsItem chains three downloads, and the info and
 * publicity downloads ask only for changes since a date stored per key.
 */
package pt.aldalor.backend.services

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.OkHttpClient
import pt.aldalor.backend.Backend
import pt.aldalor.backend.database.tables.Address
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.Order
import pt.aldalor.backend.database.tables.image.Image
import pt.aldalor.talhodaesquina.BuildConfig
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The shop's back office over REST. Every listener is called once, on the main thread: lists (as
 * ArrayList) or objects on success, a String on failure; actions give null on success, else
 * "403", "404", "error" or the server's error body.
 */
class BackOffice(private val backend: Backend) {
    /**
     * These are getters, so each use reads the preferences again and sees a sign-in or language
     * change at once. UserId is -1 when none is stored.
     */
    private val preferences get() = backend.preferences
    private val language get() = preferences.getString("Language", "pt")!!
    private val userId get() = preferences.getInt("UserId", -1)
    /**
     * Retrofit callbacks are posted here, so every listener runs on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The interceptor asks accessToken for a token on each request, on OkHttp's thread, so a
     * request may wait while a new token is fetched.
     */
    private val api: APIInterface by lazy { retrofit(OkHttpClient.Builder().addInterceptor { chain ->
        chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer ${accessToken()}").build())
    }.build()) }
    /**
     * This client has no interceptor, so fetching the token doesn't call accessToken again from
     * inside itself.
     */
    private val tokenApi: APIInterface by lazy { retrofit(OkHttpClient()) }

    /**
     * Converters are tried in the order they are added. The scalars converter takes String and
     * primitive bodies as raw values, and Gson takes the rest.
     */
    private fun retrofit(client: OkHttpClient): APIInterface = Retrofit.Builder()
        .baseUrl(BuildConfig.BASE_URL)
        .client(client)
        .callbackExecutor { mainHandler.post(it) }
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .build().create(APIInterface::class.java)

    /** The cached access token, or a new one (called on a network thread). */
    @Synchronized
    private fun accessToken(): String? {
        // The method is synchronized, so concurrent requests that find the token expired wait for
        // one renewal instead of each fetching its own.
        val token = preferences.getString("MY_TOKEN", null)
        // MY_TOKEN_DATE holds the expiry time in milliseconds. With expires_in 3600 it is set to
        // now plus 3,600,000, so the token is reused for an hour.
        if (token != null && preferences.getLong("MY_TOKEN_DATE", 0) > System.currentTimeMillis()) return token
        val body = try {
            // A synchronous call, run on the requesting thread. A thrown exception or a null body
            // ends in null.
            tokenApi.getToken(BuildConfig.BACKOFFICE_USERNAME, BuildConfig.BACKOFFICE_PASSWORD, "password").execute().body()
        } catch (e: Exception) {
            null
        } ?: return null
        preferences.edit().putString("MY_TOKEN", body.access_token)
            .putLong("MY_TOKEN_DATE", System.currentTimeMillis() + body.expires_in * 1000L).apply()
        return body.access_token
    }

    /**
     * A null response stands for a transport failure or an exception while handling the body. Any
     * code other than 403 or 404 gives the error body, or error when the body is blank or absent.
     */
    private fun error(response: Response<*>?): String = when (response?.code()) {
        null -> "error"
        403 -> "403"
        404 -> "404"
        else -> response.errorBody()?.string()?.takeIf { it.isNotBlank() } ?: "error"
    }

    /** Sends the call; ok turns the body into what the listener gets, fail the failed response. */
    private fun <T> send(call: Call<T>, listener: Listener<Any>?, fail: (Response<T>?) -> Any? = { error(it) }, ok: (T?) -> Any?) {
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                val result = if (response.isSuccessful) {
                    // An exception from ok, such as a null body hitting !!, is printed and turned
                    // into fail(null), so the listener still gets exactly one answer.
                    try { ok(response.body()) } catch (e: Exception) { e.printStackTrace(); fail(null) }
                } else fail(response)
                listener?.onResponse(result)
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                // No response at all, such as after a network failure, reaches fail as null.
                listener?.onResponse(fail(null))
            }
        })
    }

    /**
     * A null body throws inside ok, so the listener gets error.
     */
    private fun <T> list(call: Call<List<T>>, listener: Listener<Any>) = send(call, listener) { ArrayList(it!!) }

    /**
     * Success reaches the listener as null, so a null result means the action went through.
     */
    private fun <T> action(call: Call<T>, listener: Listener<Any>?, ok: (T?) -> Unit = {}) = send(call, listener) { ok(it); null }

    /** The store page of the app, kept in STORE_LINK; asking for it also refreshes it. */
    val storeLink: String?
        get() {
            // The request runs in the background, so this returns the value stored before it. The
            // first read gives null until a reply has been saved.
            action(api.getStoreLink("android"), null) {
                preferences.edit().putString("STORE_LINK", it!!.get("link").asString).apply()
            }
            return preferences.getString("STORE_LINK", null)
        }

    /** The update priority (Int) of this version. */
    fun getToken(listener: Listener<Any>) =
        send(api.getUpdatePriority(backend.getVersionCode(), "android", userId.toString()), listener) { it }

    /** Stores the new and changed infos of a theme, with their options and images, and removes the deleted. */
    fun getInfos(listener: Listener<Any>, theme: String, page: Int, records: Int) =
        saveInfos(api.getInfos(since("LastInfo$theme"), theme, page, records, language), "LastInfo$theme", listener)

    /** Stores the highlighted infos changed since the last time. */
    fun getHighlights(listener: Listener<Any>) =
        saveInfos(api.getHighlights(since("LastHighlights"), "", 0, 100, language), "LastHighlights", listener)

    /** The date of the last download; while the language changes, everything is downloaded again. */
    private fun since(dateKey: String) =
        if (preferences.contains("ChangingLanguage")) DEFAULT_DATE else preferences.getString(dateKey, DEFAULT_DATE)!!

    private fun saveInfos(call: Call<APIInterface.InfoUpdates>, dateKey: String, listener: Listener<Any>) =
        action(call, listener) { updates ->
            val db = backend.database
            for (info in updates!!.updates) {
                db.infoDao.createOrUpdate(info)
                // info_id is OrmLite's column for Option's info field. The old options are deleted
                // and the new ones created, so the stored set matches the reply.
                db.optionDao.delete(db.optionDao.queryForEq("info_id", info.id))
                info.options?.forEach { it.setInfo(info); db.optionDao.create(it) }
                saveImages(info, info.images)
            }
            for (deleted in updates.deletes) {
                db.infoDao.queryForId(deleted.id)?.let { saveImages(it, null); db.infoDao.delete(it) }
            }
            // The date is saved only after every row is written. If any step throws, the listener
            // gets error and the next call asks again from the old date.
            preferences.edit().putString(dateKey, updates.date).apply()
        }

    private fun saveImages(info: InfoItem, images: List<Image>?) {
        val imageDao = backend.database.imageDao
        // Replaces an item's images outright; a null list only removes them.
        imageDao.delete(backend.database.lookupImagesFor(info))
        images?.forEach { it.setOwner(info.javaClass.simpleName, info.id); imageDao.create(it) }
    }

    fun getProductCategories(listener: Listener<Any>, page: Int, records: Int) =
        list(api.getProductCategories(page, records, language), listener)

    fun getProductTodaysHighlights(listener: Listener<Any>) = list(api.getProductTodaysHighlights(language), listener)

    fun searchProductsByTag(listener: Listener<Any>, tag: String, page: Int, records: Int) =
        list(api.getProductsByTag(tag, page, records, language), listener)

    fun getProductsByCategory(listener: Listener<Any>, page: Int, records: Int, categoryId: Int) =
        list(api.getProductsByCategory(page, records, categoryId, language), listener)

    fun searchProducts(listener: Listener<Any>, search: String, page: Int, records: Int) =
        list(api.getProducts(search, page, records, language), listener)

    /** Stores the parameters (PARAMS_<NAME>), the dynamic menus and the publicity. */
    fun getParamsItem(listener: Listener<Any>) =
        action(api.getParamsItem(), Listener<Any> { if (it == null) getDynamicMenus(listener) else listener.onResponse(it) }) { params ->
            val editor = preferences.edit()
            // The listener given to action goes on to the next download only on null, which means
            // success. The first error goes to the caller and the remaining steps are skipped, so
            // the caller gets null only after parameters, menus and publicity all succeed.
            for (param in params!!) {
                val item = param.asJsonObject
                // Names are upper-cased with a fixed locale, so a parameter named delivery is kept
                // under PARAMS_DELIVERY.
                editor.putString("PARAMS_" + item.get("name").asString.uppercase(Locale.US), item.get("value").asString)
            }
            editor.apply()
        }

    private fun getDynamicMenus(listener: Listener<Any>) =
        action(api.getDynamicMenus(language), Listener<Any> { if (it == null) getPublicity(listener) else listener.onResponse(it) }) {
            preferences.edit().putString("DynamicMenus", Gson().toJson(it)).apply()
        }

    private fun getPublicity(listener: Listener<Any>) {
        // SCREEN_WIDTH is 0 when it hasn't been stored.
        val width = preferences.getInt("SCREEN_WIDTH", 0)
        action(api.getPublicity(preferences.getString("LastPublicity", DEFAULT_DATE)!!, width, 0, 100), listener) { updates ->
            val dao = backend.database.publicityDao
            for (publicity in updates!!.updates) {
                dao.queryForId(publicity.id)?.let {
                    // Prints and clicks are counted on the device, so they are copied from the
                    // stored row before createOrUpdate overwrites it.
                    publicity.numberOfPrints = it.numberOfPrints
                    publicity.numberOfClicks = it.numberOfClicks
                }
                dao.createOrUpdate(publicity)
            }
            for (deleted in updates.deletes) dao.deleteById(deleted.id)
            preferences.edit().putString("LastPublicity", updates.date).apply()
        }
    }

    fun postNotificationToken(token: String) {
        val json = JsonObject()
        json.addProperty("token", token)
        json.addProperty("deviceType", "android")
        json.addProperty("userId", userId)
        action(api.postNotificationToken(json), null)
    }

    fun getUserLikes(userId: Int) = action(api.getUserLikes(userId), null) {
        preferences.edit().putString("userPoiLikes", it.toString()).apply()
    }

    /**
     * Any failure, whatever its code, gives error.
     */
    fun getUserAddresses(listener: Listener<Any>, appUserId: Int) =
        send(api.getUserAddresses(appUserId), listener, { "error" }) { it }

    fun addUserAddress(listener: Listener<Any>, address: Address) =
        action(api.addUserAddress(Gson().toJsonTree(address).asJsonObject), listener)

    fun updateUserAddress(listener: Listener<Any>, address: Address) =
        action(api.updateUserAddress(Gson().toJsonTree(address).asJsonObject), listener)

    fun deleteUserAddress(listener: Listener<Any>, addressId: Int, appUserId: Int) =
        action(api.deleteUserAddress(addressId, appUserId), listener)

    /** The delivery fee; 0 when it can't be had. */
    fun getProductDeliveryFee(listener: Listener<Any>) = send(api.getProductDeliveryFee(), listener, { 0f }) { it ?: 0f }

    fun getWorkingHours(listener: Listener<Any>) = list(api.getWorkingHours(), listener)

    /** Creates the order with the payment type (0 PayPal, 1 card); gives the server's answer. */
    fun createProductOrder(listener: Listener<Any>, order: Order, paymentType: Int) {
        // paymentType is set before the order is serialised, so it goes out in the body. A 403
        // gives 403, and every other failure gives error.
        order.paymentType = paymentType
        send(api.createProductOrder(Gson().toJsonTree(order).asJsonObject), listener, { if (it?.code() == 403) "403" else "error" }) { it }
    }

    /** A PayPal client token, or null. */
    fun getClientToken(listener: Listener<Any>, sandbox: Boolean) = send(api.getClientTokenHandler(sandbox), listener, { null }) { it }

    /** The id of a card payment intent for the payment ({appUserId, total, deliveryFee, currency}), or null. */
    fun createPaymentIntent(listener: Listener<Any>, payment: JsonObject) = send(api.createPaymentIntent(payment), listener, { null }) { it }

    fun getUserOrders(listener: Listener<Any>) = list(api.getUserOrders(userId, language), listener)

    fun getOrderProducts(orderId: Int, listener: Listener<Any>) = list(api.getOrderProducts(userId, orderId, language), listener)

    fun getOrderHistory(orderId: Int, listener: Listener<Any>) = list(api.getOrderHistory(orderId), listener)

    fun getNotificationHistory(listener: Listener<Any>) =
        list(api.getNotificationHistory(preferences.getString("NotificationCode", "")!!), listener)

    fun postNotificationReadReport(ids: IntArray) {
        val json = JsonObject()
        json.addProperty("device_token", preferences.getString("NotificationCode", ""))
        json.add("ids", Gson().toJsonTree(ids))
        action(api.postNotificationReadReport(json), null)
    }

    fun postInfo(tag: String, text: String, listener: Listener<Any>) {
        val json = JsonObject()
        json.addProperty("text", text)
        json.addProperty("appUserId", userId)
        action(api.postInfo(tag, json), listener)
    }

    /** Keeps the signed-in user in the preferences. */
    private fun storeUser(user: APIInterface.User?) {
        val editor = preferences.edit()
        // A user_id of -1 leaves the stored UserId as it is. Each option is kept under Option
        // followed by its name.
        if (user!!.user_id != -1) editor.putInt("UserId", user.user_id)
        editor.putString("Username", user.name).putString("Email", user.email).putString("Phone", user.phone)
            .putString("vat", user.vat).putString("ProfilePicture", user.picture).putString("GUID", user.guid)
            .putBoolean("IsPublic", user.isPublic).putString("Trace", user.trace)
        user.options?.forEach { editor.putString("Option" + it.name, it.value) }
        editor.apply()
    }

    fun registerUser(listener: Listener<Any>, user: JsonObject) = action(api.registerUser(user), listener) { storeUser(it) }

    fun loginUser(listener: Listener<Any>, user: JsonObject) = action(api.loginUser(user), listener) { storeUser(it) }

    /** Refreshes the signed-in user. */
    fun getUser(listener: Listener<Any>, userHash: String) = action(api.getUser(userHash, userId), listener) { storeUser(it) }

    fun updateUser(user: JsonObject, listener: Listener<Any>) = action(api.updateUser(userId, user), listener) { storeUser(it) }

    fun updateUserPhoto(listener: Listener<Any>, base64: String) {
        val json = JsonObject()
        json.addProperty("appUserId", userId)
        json.addProperty("image", base64)
        action(api.updateUserPhoto(json), listener) { preferences.edit().putString("ProfilePicture", it).apply() }
    }

    fun logoutUser(listener: Listener<Any>?) =
        action(api.logoutUser(userId.toString(), preferences.getString("NotificationCode", "")!!), listener)

    fun deleteUser(listener: Listener<Any>) = action(api.deleteUser(userId), listener)

    fun postForgotPassword(email: String, listener: Listener<Any>) = action(api.recoverPassword(email), listener)

    companion object {
        // The since date used before any download has been stored, and while the language is
        // changing, so that everything is fetched.
        private const val DEFAULT_DATE = "2004-02-11T00:00:00.000Z"

        @JvmField
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)

        @JvmField
        val dateAndTimeFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
    }
}
