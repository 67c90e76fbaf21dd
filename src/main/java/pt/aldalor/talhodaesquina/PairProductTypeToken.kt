/*
 * Captures the generic type Pair<Int, Product?> for Gson, which type erasure would otherwise hide.
 */
package pt.aldalor.talhodaesquina

import com.google.gson.reflect.TypeToken
import kotlin.Pair

import pt.aldalor.backend.database.tables.Product

class PairProductTypeToken : TypeToken<Pair<Int, Product?>>()
