package pt.aldalor.talhodaesquina.main_menu

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import pt.aldalor.backend.database.tables.Product
import pt.aldalor.backend.database.tables.ProductCategory
import pt.aldalor.talhodaesquina.BuildConfig
import pt.aldalor.talhodaesquina.lists.SearchAdapter

private var mRefresh: Long = 0
/**
 * These must be assigned before any read, or Kotlin throws UninitializedPropertyAccessException.
 */
lateinit var productCategories : List<ProductCategory>
lateinit var productHighlights : List<Product>
lateinit var takeAway : List<Product>
private lateinit var searchAdapter: SearchAdapter

const val MAX_ELEMENTS = 5L
internal const val SUBTITLE = "Subtitle"
internal const val NEWS_LINK = "Video Link"
const val TIME_INTERVAL = 5000

/**
 * Every theme reads index 0, so all ten hold the same entry. These are initialized together when
 * this file's top-level values first load, and an empty array throws there.
 */
val APRESENTACOES_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
val COMUNICACOES_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
val CONVITE_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
val EVENTO_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
val GALERIA_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
val INFO_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
val NEWS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
val ORADORES_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
val PATROCINADORES_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
val POSTERES_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]

private lateinit var recyclerView: RecyclerView
private lateinit var viewAdapterMood: RecyclerView.Adapter<*>
private lateinit var viewAdapterEssencial: RecyclerView.Adapter<*>
private lateinit var viewManager: RecyclerView.LayoutManager
private lateinit var v: View
