package pt.aldalor.backend.services

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

import pt.aldalor.backend.database.tables.Addresses
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.Image360Item
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.backend.database.tables.Order
import pt.aldalor.backend.database.tables.Product
import pt.aldalor.backend.database.tables.ProductCategory
import pt.aldalor.backend.database.tables.Publicity
import pt.aldalor.backend.database.tables.StatusHistory
import pt.aldalor.backend.database.tables.SubCategoryItem
import pt.aldalor.backend.database.tables.WorkingHours
import pt.aldalor.backend.database.tables.option.Option

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

/**
 * Interface used for API calls
 */
interface APIInterface {

    @FormUrlEncoded
    @POST("security/token?1")
    fun getToken(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("grant_type") grant: String
    ): Call<AccessToken>

    class AccessToken {
        internal var access_token: String? = null
        // Stays 0 when the response has no expires_in key.
        internal var expires_in: Int = 0
    }

    //---------------------------------------------------CONTENTS---------------------------------------------------\\

    /**
     * Returns a set of the list of Interest Points contents.
     * @param id Group of lines of the interest points we want (Paging).
     * @param lines Number of lines (IPs) desired
     */
    @GET("InterestPoint/GetUpdatesAndDeletes/1")
    @Headers("Content-Type: application/json")
    fun getInterestPoints(
        @Query("date") last_update_date: String,
        @Query("page") id: Int,
        @Query("records") lines: Int,
        @Query("lang") lang: String
    ): Call<InterestPointsUpdates>

    /**
     * Returns a set with the list of [InfoItem] (mix of highlights and infos).
     * @param date Last update date.
     * @param tag Tag name.
     * @param id Group of lines of the infos we want (Paging).
     * @param lines Number of lines (infos) desired
     * @param lang '2-Letter' Application language
     */
    @GET("Info/GetUpdatesAndDeletesHighlights/1")
    @Headers("Content-Type: application/json")
    fun getHighlights(
        @Query("date") date: String,
        @Query("tag") tag: String,
        @Query("page") id: Int,
        @Query("records") lines: Int,
        @Query("lang") lang: String
    ): Call<InfoUpdates>

    /**
     * Returns a set with the list of [InfoItem].
     * @param date Last update date.
     * @param theme Theme name.
     * @param id Group of lines of the infos we want (Paging).
     * @param lines Number of lines (infos) desired.
     * @param lang '2-Letter' Application language
     */
    @GET("Info/GetUpdatesAndDeletes")
    @Headers("Content-Type: application/json")
    fun getInfos(
        @Query("date") date: String,
        @Query("theme") theme: String,
        @Query("page") id: Int,
        @Query("records") lines: Int,
        @Query("lang") lang: String
    ): Call<InfoUpdates>

    /**
     * Returns a set with the list of [InfoItem] filtered by [theme], [option] and [value].
     * @param theme Theme name.
     * @param option Option name.
     * @param value Option value.
     * @param lang '2-Letter' Application language
     */
    @GET("Info/GetInfoByOption")
    @Headers("Content-Type: application/json")
    fun getInfoByOption(
        @Query("theme") theme: String,
        @Query("name") option: String,
        @Query("value") value: String,
        @Query("lang") lang: String
    ): Call<ArrayList<InfoItem>>

    /**
     * Returns a set with the list of [SubCategoryItem] from the backend (Updated and deleted).
     * @param date Last update date.
     * @param theme Category of the subcategory.
     * @param id Group of lines of the subcategories we want (Paging).
     * @param lines Number of lines (subcategories) desired
     * @param lang '2-Letter' Application language
     */
    @GET("Info/GetUpdatesAndDeletesSubcategories")
    @Headers("Content-Type: application/json")
    fun getSubcategories(
        @Query("date") date: String,
        @Query("theme") theme: String,
        @Query("page") id: Int,
        @Query("records") lines: Int,
        @Query("lang") lang: String
    ): Call<SubcategoriesUpdates>

    /**
     * Returns a Float with the current delivery fee.
     */
    @GET("Product/GetProductDeliveryFee")
    @Headers("Content-Type: application/json")
    fun getProductDeliveryFee(): Call<Float>

    /**
     * Returns a List of products (not updates)
     * @param search Product name filter.
     * @param page Page on which is the desired products.
     * @param records Number of lines (products) desired.
     * @param lang '2-Letter' Application language
     */
    @GET("Product/SearchProducts")
    @Headers("Content-Type: application/json")
    fun getProducts(
        @Query("search") search: String,
        @Query("page") page: Int,
        @Query("records") records: Int,
        @Query("lang") lang: String
    ): Call<List<Product>>

    /**
     * Returns a List of today's highlights (not updates)
     * @param lang '2-Letter' Application language
     */
    @GET("Product/GetProductTodaysHighlights")
    @Headers("Content-Type: application/json")
    fun getProductTodaysHighlights(
        @Query("lang") lang: String
    ): Call<List<Product>>

    /**
     * Returns a List of all products categories (not updates)
     * @param page Page on which are the desired categories.
     * @param records Number of lines (categories) desired.
     * @param lang '2-Letter' Application language
     */
    @GET("Product/GetProductCategories")
    @Headers("Content-Type: application/json")
    fun getProductCategories(
        @Query("page") page: Int,
        @Query("records") records: Int,
        @Query("lang") lang: String
    ): Call<List<ProductCategory>>

    /**
     * Returns a List of products (not updates) by the [category] id.
     * @param page Page on which is the desired products.
     * @param records Number of lines (products) desired.
     * @param category Category id.
     * @param lang '2-Letter' Application language
     */
    @GET("Product/GetProducts")
    @Headers("Content-Type: application/json")
    fun getProductsByCategory(
        @Query("page") page: Int,
        @Query("records") records: Int,
        @Query("category") category: Int,
        @Query("lang") lang: String
    ): Call<List<Product>>

    /**
     * Returns a List of products (not updates) by the [search] tag
     * @param search String that contains the tag.
     * @param page Page on which is the desired products.
     * @param records Number of lines (products) desired.
     * @param lang '2-Letter' Application language
     */
    @GET("Product/SearchProductsByTag")
    @Headers("Content-Type: application/json")
    fun getProductsByTag(
        @Query("search") search: String,
        @Query("page") page: Int,
        @Query("records") records: Int,
        @Query("lang") lang: String
    ): Call<List<Product>>

    /**
     * Returns a List of products (not updates) by the [key] tag key
     * @param key Key fot the key value pair of the tag.
     * @param page Page on which is the desired products.
     * @param records Number of lines (products) desired.
     * @param lang '2-Letter' Application language
     */
    @GET("Product/SearchProductsByTagKey")
    @Headers("Content-Type: application/json")
    fun getProductsByTagKey(
        @Query("key") key: String,
        @Query("page") page: Int,
        @Query("records") records: Int,
        @Query("lang") lang: String
    ): Call<List<Product>>

    /**
     * Returns a JsonArray with the parameters to be used with [getInfoByOption].
     */
    @GET("Event/GetParameters")
    @Headers("Content-Type: application/json")
    fun getParamsItem(): Call<JsonArray>

    //----------------------------------------------PUBLICITY----------------------------------------------\\

    /**
     * Returns an object that contains a list of all the new Ads.
     * @param date Last update date.
     * @param width Screen width.
     * @param id Group of lines of the ads we want (Paging).
     * @param lines Number of lines (ads) desired.
     */
    @GET("Publicity/GetUpdatesAndDeletes/1")
    @Headers("Content-Type: application/json")
    fun getPublicity(
        @Query("date") date: String,
        @Query("width") width: Int,
        @Query("page") id: Int,
        @Query("records") lines: Int
    ): Call<PublicityUpdates>

    /**
     * The click and impression counts are sent as one JsonObject body.
     */
    @POST("Publicity/PostClicksAndImpressions")
    @Headers("Content-Type: application/json")
    fun postPublicityClicksAndImpressions(@Body ads: JsonObject):Call<Void>

    //----------------------------------------------NOTIFICATIONS----------------------------------------------\\

    @GET("Notifications/NotificationHistory/1")
    fun getNotificationHistory(@Query("device_token") device_token: String): Call<List<NotificationObj>>

    /**
     * This has no Content-Type header, unlike most JSON posts in this interface. The body is still
     * written by the configured converter.
     */
    @POST("Notifications/DeliveryReport/1")
    fun postNotificationDeliveryReport(@Body jsonObj: JsonObject): Call<Void>

    /**
     * Same request shape as the delivery report. Only the path differs.
     */
    @POST("Notifications/ReadReport/1")
    fun postNotificationReadReport(@Body jsonObj: JsonObject): Call<Void>

    //----------------------------------------- FEED/POSTS -----------------------------------------------------\\

    @Headers("Content-Type: application/json")
    @POST("Feed/PostFeedLike")
    fun likePosts(@Query("post_id") post_id: Int, @Query("user_id") user_id: Int): Call<Void>

    /**
     * Both ids travel in the query string. No body is sent.
     */
    @Headers("Content-Type: application/json")
    @POST("Feed/PostFeedDislike")
    fun dislikePosts(@Query("post_id") post_id: Int, @Query("user_id") user_id: Int): Call<Void>

    /**
     * Returns the created post as a raw JsonObject rather than a typed model.
     */
    @POST("Feed/PostFeedPost/1")
    fun postNewPublish(@Body jsonObj: JsonObject): Call<JsonObject>

    /**
     * post_id goes in the query string, and the comment content goes in the JSON body.
     */
    @Headers("Content-Type: application/json")
    @POST("Feed/PostFeedComment")
    fun commentPosts(@Query("post_id") post_id: Int, @Body jsonObj: JsonObject): Call<Void>

    /**
     * The edited content goes in the body, while the post and user ids go in the query string.
     */
    @POST("Feed/EditFeedPost/1")
    fun postEdit(
        @Body jsonObj: JsonObject,
        @Query("post_id") post_id: Int,
        @Query("user_id") user_id: Int
    ): Call<Void>

    /**
     * Retrofit appends post_id and user_id after the fixed event_id already in the path.
     */
    @GET("Feed/DeleteFeedPost?event_id=1")
    fun deleteFeedPost(@Query("post_id") post_id: Int, @Query("user_id") user_id: Int): Call<Void>

    //Event/GetWorkingHours
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @GET("Event/GetWorkingHours")
    fun getWorkingHours(): Call<List<WorkingHours>>

    //---------------------------------------------PAYPAL-----------------------------------------------\\

    @GET("Paypal/ClientTokenHandler")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    fun getClientTokenHandler(@Query("sandbox") sandbox: Boolean): Call<String>

    //STRIPE
    @Headers("Content-Type: application/json")
    @POST("Stripe/CreatePaymentIntent")
    fun createPaymentIntent(@Body jsonObj: JsonObject): Call<String>

    //---------------------------------------------ORDER-----------------------------------------------\\

    @GET("Order/GetOrderProducts")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    fun getOrderProducts(
        @Query("appUserId") appUserId: Int,
        @Query("orderId") orderId: Int,
        @Query("lang") lang: String
    ): Call<List<Product>>

    /**
     * The response body is read as a String.
     */
    @Headers("Content-Type: application/json")
    @POST("Order/CreateProductOrder")
    fun createProductOrder(@Body jsonObj: JsonObject): Call<String>

    @GET("Order/GetAppUserOrders")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    fun getUserOrders(
        @Query("appUserId") appUserId: Int,
        @Query("lang") lang: String
    ): Call<List<Order>>

    /**
     * Status entries for the given order id.
     */
    @GET("Order/GetOrderHistory")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    fun getOrderHistory(
        @Query("orderId") orderId: Int
    ): Call<List<StatusHistory>>

    //---------------------------------------------APPUSER-----------------------------------------------\\

    @GET("AppUser/RecoverAppUserPassword")
    fun recoverPassword(@Query("appUserEmail") email: String): Call<Void>

    /**
     * The declared User? type only marks that the body may be absent. Callers still have to check
     * body() for null.
     */
    @Headers("Content-Type: application/json")
    @POST("AppUser/AppUserLogin")
    fun loginUser(@Body jsonObj: JsonObject): Call<User?>

    /**
     * Same response handling as loginUser. The registered user comes back in the body, or the body
     * is null.
     */
    @Headers("Content-Type: application/json")
    @POST("AppUser/RegisterAppUser")
    fun registerUser(@Body jsonObj: JsonObject): Call<User?>

    @POST("AppUser/PostToken")
    fun postNotificationToken(@Body jsonObj: JsonObject): Call<Void>

    //------------------------------------------------GENERAL----------------------------------------------------\\

    @GET("User/GetStoreLink/1")
    fun getStoreLink(@Query("platform") platform: String): Call<JsonObject>

    /**
     * user_id is a String here, while most other endpoints take it as an Int.
     */
    @GET("User/GetUpdatePriority/1")
    fun getUpdatePriority(@Query("version") version: Int, @Query("platform") platform: String, @Query("user_id") user_id: String): Call<Int>

    @GET("User/GetLikesByUser/1")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    fun getUserLikes(@Query("user_id") user_id: Int): Call<JsonObject>

    /**
     * Both values go in the query string of the PUT. No body is sent.
     */
    @PUT("AppUser/AppUserLogout")
    fun logoutUser(@Query("user_id") user_id: String, @Query("token") token: String): Call<Void>

    @GET("User/GetAllUsers/1")
    @Headers("Content-Type: application/json")
    fun getAllUsers(): Call<List<User>>

    /**
     * Coordinates are passed as strings in the query string, so their formatting is kept exactly
     * as the caller builds it.
     */
    @Headers("Content-Type: application/json")
    @POST("Trace/PostUserCoords/1")
    fun postUserCoords(
        @Query("id") id: Int,
        @Query("user_id") user_id: Int,
        @Query("latitude") latitude: String,
        @Query("longitude") longitude: String,
        @Query("created_by") created_by: Int
    ): Call<Void>

    @GET("Trace/GetUsersCoords/1")
    @Headers("Content-Type: application/json")
    fun getUserCoords(): Call<JsonArray>

    /**
     * Same path as the overload below, but without user_id, so that parameter is left out of the
     * request entirely.
     */
    @GET("Feed/GetFeedPosts/1")
    @Headers("Content-Type: application/json")
    fun getUserPosts(
        @Query("page") page: Int,
        @Query("records") records: Int
    ): Call<List<FeedElement>>

    /**
     * Passing user_id here adds it to the query. Whether the backend filters on it depends on the
     * server.
     */
    @GET("Feed/GetFeedPosts/1")
    @Headers("Content-Type: application/json")
    fun getUserPosts(
        @Query("user_id") user_id: String,
        @Query("page") page: Int,
        @Query("records") records: Int
    ): Call<List<FeedElement>>

    /**
     * Pages through posts of a single user. page and records work the same way as in getUserPosts.
     */
    @GET("Feed/GetFeedPostsFromUser/1")
    @Headers("Content-Type: application/json")
    fun getUserPostsFromUser(
        @Query("user_id") user_id: String,
        @Query("page") page: Int,
        @Query("records") records: Int
    ): Call<List<FeedElement>>


    /**
     * Returns a calendar object from the [Call] with an ArrayList of the events Update.
     * @param date Last update date.
     * @param page Group of lines of the calendar we want (Paging).
     * @param records Number of lines (events) desired.
     * @param lang '2-Letter' Application language
     */
    @GET("Agenda/GetUpdatesAndDeletes/1")
    @Headers("Content-Type: application/json")
    fun getCalendar(
        @Query("date") date: String,
        @Query("page") page: Int,
        @Query("records") records: Int,
        @Query("lang") lang: String
    ): Call<CalendarUpdates>

    /**
     * Returns the raw JsonArray with no typed mapping.
     */
    @GET("Info/GetLikesByUser/1")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    fun getUserInfoLikes(@Query("user_id") user_id: Int): Call<JsonArray>

    /**
     * Same shape as getUserInfoLikes, but for agenda items.
     */
    @GET("Agenda/GetLikesByUser/1")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    fun getUserAgendaLikes(@Query("user_id") user_id: Int): Call<JsonArray>

    /**
     * Returns a call with an ArrayList of all the comments of a [CalendarItem] id.
     * @param id [CalendarItem] id.
     * @param user_id User id.
     */
    @GET("Agenda/GetComments/1")
    @Headers("Content-Type: application/json")
    fun getCalendarComments(@Query("agenda_id") id: Int, @Query("user_id") user_id: String): Call<List<Comment>>

    /**
     * The response body is read as an Int.
     */
    @Headers("Content-Type: application/json")
    @POST("Agenda/PostLike")
    fun postAgendaLike(@Body jsonObj: JsonObject): Call<Int>

    @Headers("Content-Type: application/json")
    @POST("Agenda/PostDislike")
    fun postAgendaDislike(@Body jsonObj: JsonObject): Call<Int>

    /**
     * Serialized with the inherited CommentRatingCommon fields, so the body includes USER_ID,
     * USER_NAME, USER_IMAGE and ITEM_ID next to the comment fields.
     */
    @Headers("Content-Type: application/json")
    @POST("Agenda/PostComment")
    fun postCalendarComment(@Body comment: Comment): Call<Int>

    /**
     * Both ids go in the query string of the DELETE request. There is no body.
     */
    @DELETE("Agenda/DeleteComment/1")
    fun deleteCalendarComment(@Query("comment_id") comment_id: Int, @Query("user_id") user_id: Int): Call<Int>

    /**
     * Sent with the inherited CommentRatingCommon fields as well as RATING and LAST_UPDATED.
     */
    @Headers("Content-Type: application/json")
    @POST("Agenda/PostRating")
    fun postRatingAgenda(@Body rating: Rating): Call<Int>

    @GET("Agenda/GetRatings/1")
    @Headers("Content-Type: application/json")
    fun getRatingsAgenda(@Query("id") id: Int): Call<List<Rating>>

    @GET("Agenda/GetReport/1")
    @Headers("Content-Type: application/json")
    fun getCalendarReport(@Query("id") id: Int): Call<Report>

    //Same stuff for INFO calls...

    /**
     * Returns a call with an ArrayList of all the comments of a [InfoItem] id.
     * @param id [InfoItem] id.
     * @param user_id User id.
     */
    @GET("Info/GetComments/1")
    @Headers("Content-Type: application/json")
    fun getInfoComments(
        @Query("info_id") id: Int,
        @Query("user_id") user_id: String
    ): Call<List<Comment>>

    /**
     * Fetches one InfoItem in the requested language.
     */
    @GET("Info/GetInfoById")
    @Headers("Content-Type: application/json")
    fun getInfoByID(@Query("info_id") id: Int, @Query("lang") lang: String): Call<InfoItem>

    /**
     * Same request and response shape as postAgendaLike, but for info items.
     */
    @Headers("Content-Type: application/json")
    @POST("Info/PostLike")
    fun postItemLike(@Body jsonObj: JsonObject): Call<Int>

    @Headers("Content-Type: application/json")
    @POST("Info/PostDislike")
    fun postItemDislike(@Body jsonObj: JsonObject): Call<Int>

    /**
     * Retrofit appends theme after the fixed query already in the path.
     */
    @POST("Info/PostInfo/1?emp_id=49")
    fun postInfo(@Query("theme") tag: String, @Body jsonObj: JsonObject): Call<Void>

    @Headers("Content-Type: application/json")
    @POST("Info/PostComment")
    fun postInfoComment(@Body comment: Comment): Call<Int>

    /**
     * Same shape as deleteCalendarComment, but for info comments.
     */
    @DELETE("Info/DeleteComment/1")
    fun deleteInfoComment(@Query("comment_id") comment_id: Int, @Query("user_id") user_id: Int): Call<Int>

    @Headers("Content-Type: application/json")
    @POST("Info/PostRating")
    fun postRatingInfo(@Body rating: Rating): Call<Int>

    @GET("Info/GetRatings/1")
    @Headers("Content-Type: application/json")
    fun getRatingsInfo(@Query("id") id: Int): Call<List<Rating>>

    @GET("Info/GetReport/1")
    @Headers("Content-Type: application/json")
    fun getInfoReport(@Query("id") id: Int): Call<Report>

    //============== USER ADDRESS REQUESTS ========

    @Headers("Content-Type: application/json")
    @POST("AppUser/UpdateAppUserAddress")
    fun updateUserAddress(@Body address: JsonObject): Call<Any>

    /**
     * The query key is "Id" with a capital I, unlike the appUserId key next to it.
     */
    @DELETE("AppUser/DeleteAppUserAddress")
    @Headers("Content-Type: application/json")
    fun deleteUserAddress(@Query("Id") id: Int, @Query("appUserId") appUserId: Int): Call<Void>

    @POST("AppUser/AddAppUserAddress")
    @Headers("Content-Type: application/json")
    fun addUserAddress(@Body address: JsonObject): Call<Any>

    /**
     * The whole address set comes back as a single Addresses object.
     */
    @GET("AppUser/GetAppUserAddresses")
    @Headers("Content-Type: application/json")
    fun getUserAddresses(@Query("appUserId") appUserId: Int): Call<Addresses>

    @DELETE("AppUser/DeleteAppUser")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    fun deleteUser(@Query("appUserId") appUserId: Int): Call<Void>

    /**
     * The id goes in the query string and the changed fields in the JSON body.
     */
    @POST("AppUser/UpdateAppUser")
    @Headers("Content-Type: application/json")
    fun updateUser(@Query("appUserId") appUserId: Int, @Body user: JsonObject): Call<User>

    /**
     * userHash is sent as an HTTP header, not as a query parameter.
     */
    @GET("AppUser/GetAppUser")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    fun getUser(@Header("user_hash") userHash: String, @Query("appUserId") appUserId: Int): Call<User>

    @Headers("Content-Type: application/json")
    @POST("AppUser/UpdateAppUserPicture")
    fun updateUserPhoto(@Body photo: JsonObject): Call<String>

    @GET("Experience/GetDynamicMenus/1")
    @Headers("Content-Type: application/json")
    fun getDynamicMenus(@Query("lang") lang: String): Call<List<DynamicMenus>>

    //Objects called using retrofit:

    open class UpdatesAndDeletes {
        // lateinit fields are set by Gson through reflection. If the response omits "date" or
        // "deletes", reading the property throws UninitializedPropertyAccessException rather than
        // returning null.
        lateinit var date: String
        // Entries name objects removed since the requested date. They are applied together with
        // the matching updates list of the subclass.
        lateinit var deletes: List<Delete>
    }

    /**
     * Each subclass adds only the typed updates list. The date and deletes fields come from
     * UpdatesAndDeletes, so every sync endpoint shares that shape.
     */
    class PublicityUpdates: UpdatesAndDeletes() {
        lateinit var updates: List<Publicity>
    }

    class InterestPointsUpdates: UpdatesAndDeletes() {
        lateinit var updates: List<InterestPoint>
    }

    class InfoUpdates: UpdatesAndDeletes() {
        lateinit var updates: List<InfoItem>
    }

    class CalendarUpdates: UpdatesAndDeletes() {
        lateinit var updates: List<CalendarItem>
    }

    class SubcategoriesUpdates: UpdatesAndDeletes() {
        lateinit var updates: List<SubCategoryItem>
    }

    //Image 360 has a different structure from any other object
    class Image360 {
        /**
         * Same lateinit rule applies: a missing "list" key leaves this unset and reading it
         * throws.
         */
        lateinit var list:List<Image360Item>
    }

    /**
     * Every field has a default, so a partial delete entry still deserializes to "" or 0 instead
     * of failing.
     */
    class Delete {
        @SerializedName(value = "deletedAt")
        var deletedAt: String = ""

        /**
         * Either spelling of the id key fills this property. It stays 0 when neither key appears
         * in the payload.
         */
        @SerializedName(alternate = ["deleted_id"], value = "deleted_ID")
        var id = 0

        @SerializedName("objectType")
        var objectType = ""

        @SerializedName("objectSubtype")
        var objectSubtype = ""
    }

    /**
     * Because every constructor parameter has a default, Kotlin emits a no-arg constructor, so
     * Gson applies these defaults to keys missing from the payload. A user_id of -1 means no id
     * key was present.
     */
    class User(
            @SerializedName(value = "id", alternate = ["ID", ""])
            var user_id: Int = -1,

            @SerializedName("email")
            var email: String? = null,

            @SerializedName("name")
            var name: String? = null,

            @SerializedName("isPublic")
            var isPublic: Boolean = false,

            @SerializedName("guid")
            var guid: String? = null,

            @SerializedName(alternate = ["PICTURE"], value = "image")
            var picture: String? = null,

            @SerializedName(alternate = ["TRACED"], value = "traced")
            var trace: String? = null,


            @SerializedName("phoneNumber")
            var phone: String? = null,

            @SerializedName("vat")
            var vat: String? = null,

            @SerializedName("options")
            var options: ArrayList<Option>? = null

    )

    //COMMENT RATING COMMON CONSTRUCTORS (Rating and Comment)
    open class CommentRatingCommon(
            @SerializedName("USER_ID")
            var user_id: Int = -1,

            @SerializedName("USER_NAME")
            var name: String? = null,

            @SerializedName("USER_IMAGE")
            var picture: String? = null,

            @SerializedName("ITEM_ID")
            var itemId: Int = -1
    )

    //Same object for agenda comments and info comments, with an open constructor
    class Comment(
            @SerializedName("ID")
            var commentId: Int = -1,

            @SerializedName("COMMENT")
            var text: String? = null,

            @SerializedName("APPROVED")
            var approved: Boolean = true,

            createdOn: String? = null,

    ) : CommentRatingCommon() {
        // Reformats the backend date for display, falling back to the raw value
        @SerializedName("CREATED_ON")
        var createdOn: String? = createdOn
            get() {
                // The backing field keeps the raw backend string, and only this getter reformats
                // it. Gson reads and writes fields directly, so a Comment sent through
                // postCalendarComment or postInfoComment carries the raw value, not the display
                // text. A null field makes parse throw, and the catch then returns null unchanged.
                return try { BackOffice.dateAndTimeFormat.format(BackOffice.dateFormat.parse(field)) }
                catch (e: Exception) { field }
            }
    }

    /**
     * The LAST_UPDATED getter drops the year and time and keeps only day and month. Like Comment,
     * the raw value is still what Gson serializes when a Rating is posted as a body.
     */
    class Rating(

        lastUpdt: String? = null,

        @SerializedName("RATING")
        var rating: Int = 0

    ) : CommentRatingCommon() {
        // Shown as day/month, falling back to the raw value
        @SerializedName("LAST_UPDATED")
        var lastUpdt: String? = lastUpdt
            get() { return try { SimpleDateFormat("dd/MM", Locale.getDefault()).format(BackOffice.dateFormat.parse(field)) } catch (e: Exception) { field } }
    }

    /**
     * Counts default to 0 and the average to 0.0 when the report omits them.
     */
    class Report(
        @SerializedName("ITEM_ID")
        var itemId: Int = -1,

        @SerializedName("TOTAL_COMMENTS")
        var totalComments: Int = 0,

        @SerializedName("TOTAL_LIKES")
        var totalLikes: Int = 0,

        @SerializedName("AVERAGE_RATING")
        var averageRating: Double = 0.0
    )

    /**
     * type and contentID are nullable, so a missing key reads as null. notificationId falls back
     * to -1 instead.
     */
    class NotificationObj(
            @SerializedName("ID")
            var notificationId:Int = -1,
            @SerializedName("Body")
            var body: String? = null,
            @SerializedName("Theme")
            var theme: String? = null,
            @SerializedName("Title")
            var title: String? = null,
            @SerializedName("Type")
            var type: Int? = null,
            @SerializedName("ContentID")
            var contentID: Int? = null,
            @SerializedName("Subtitle")
            var subtitle: String? = null
    )


    /**
     * comments starts as an empty list, so a post without a "Comments" key still yields an empty
     * list.
     */
    class FeedElement(
            @SerializedName("ID")
            var post_id: Int = 0,

            @SerializedName("USER_PICTURE")
            var user_photo: String? = null,

            @SerializedName("TEXT")
            var text: String? = null,

            @SerializedName("PHOTO")
            var photo: String? = null,

            @SerializedName("STATE")
            var state: Int = 0,

            @SerializedName("LIKED")
            var liked: Boolean = false,

            @SerializedName("LIKES")
            var likes: Int = 0,

            @SerializedName("USER_NAME")
            var user_name: String? = null,

            @SerializedName("USER_ID")
            var user_id: Int = 0,

            @SerializedName("Comments")
            var comments: List<FeedComment> = ArrayList(),
    ) {
        // SimpleDateFormat is not thread-safe. This per-instance formatter must not be read from
        // several threads at once.
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())

        // Declared nullable because an explicit JSON null is stored as is. The getter then passes
        // null through.
        @SerializedName("CREATED_ON")
        var date: String? = ""
            get() {
                // DateFormat.parse(String) only needs a matching prefix. A trailing fraction of a
                // second or a zone suffix is ignored, while a value without the time part throws
                // and the raw text is returned.
                val date = try {
                    // parse either returns a date or throws, so the !! never fires. A null field
                    // ends in the catch below.
                    BackOffice.dateAndTimeFormat.format(dateFormat.parse(field)!!)
                } catch (e: Exception) {
                    field
                }
                return date
            }
    }


    class FeedComment(
            @SerializedName("USER_ID")
            var user_id:Int = 0,

            @SerializedName("USER_PHOTO")
            var user_photo: String? = null,

            @SerializedName("TEXT")
            var text: String? = null,

            @SerializedName("USER_NAME")
            var user_name: String? = null
    ):Parcelable {

        /**
         * Same pattern and same thread-safety rule as FeedElement.dateFormat.
         */
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())

        @SerializedName("CREATED_ON")
        var created: String = ""
            get() {
                // The stored value is the raw backend string, and each read parses it again. If
                // parsing fails, the original text comes back.
                val date = try {
                    BackOffice.dateAndTimeFormat.format(dateFormat.parse(field)!!)
                } catch (e: Exception) {
                    field
                }
                return date
            }

        /**
         * Fills every field in one call and returns this so calls can be chained. The created
         * value is stored as given and is only reformatted on read.
         */
        fun setComment(user_id:Int, user_photo: String?, text: String, user_name: String?, created: String):FeedComment{
            this.user_id = user_id
            this.user_photo = user_photo
            this.text = text
            this.user_name = user_name
            this.created = created
            return this
        }

        override fun describeContents(): Int {
            TODO("not implemented")
        }

        override fun writeToParcel(dest: Parcel?, flags: Int) {
            TODO("not implemented")
        }
    }



    /**
     * Missing keys leave id at -1 and the strings null.
     */
    class DynamicMenus(
            @SerializedName("Id")
            var id: Int = -1,

            @SerializedName("ImageUrl")
            var image_url: String? = null,

            @SerializedName("Name")
            var name: String? = null,

            @SerializedName("Url")
            var url: String? = null,

            )
}
