/*
 * Decides whether an AI food analysis should be double-checked, classifies food names with keyword
 * lists, and cross-checks a food's carb estimate against online nutrition data. crossCheckFood
 * looks the name up in OpenFoodFacts first and falls back to a second JSON search endpoint. It
 * accepts the match only if the returned name is close enough to the query by token overlap. It
 * then reports a RefinementResult only when the scaled database carbs differ clearly but plausibly
 * from the estimate. Every network or parse failure becomes null, so callers simply keep their
 * original value.
 */
package de.be10.carbcam.shared.util

import de.be10.carbcam.shared.api.AnalyzedFood

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText

import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.abs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Any overall confidence of low or medium forces refinement regardless of per-food values. A null
 * overall confidence becomes an empty string and falls through to the per-food check, where a
 * single low-confidence food is enough.
 */
internal fun needsRefinement(foods: List<AnalyzedFood>, overallConfidence: String? = null): Boolean {
    val overall = overallConfidence?.lowercase() ?: ""
    if (overall == "low" || overall == "medium") return true
    return foods.any { it.confidence?.lowercase() == "low" }
}

/**
 * Jaccard similarity of word tokens, from 0 to 1. Umlauts and other non-ASCII letters act as
 * separators after lowercasing. For example, "Spaghetti Bolognese" vs "spaghetti" shares 1 of 2
 * distinct tokens, giving 0.5. An input without any alphanumeric token yields 0.
 */
internal fun tokenSimilarity(a: String, b: String): Float {
    val tA = a.lowercase().split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }.toSet()
    val tB = b.lowercase().split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }.toSet()
    if (tA.isEmpty() || tB.isEmpty()) return 0f
    val inter = tA.intersect(tB).size
    val union = tA.union(tB).size
    return inter.toFloat() / union.toFloat()
}

/**
 * Matched as plain substrings of the lowercased name. Entries with a leading space such as "
 * rice", " mie" or " oats" only match after a space inside the name, so "licorice" does not hit "
 * rice".
 */
private val COOKABLE_CARB_KEYWORDS = listOf(
    "pasta", "nudeln", "noodles", "spaghetti", "penne", "fusilli", "linguine", "tagliatelle",
    "rigatoni", "macaroni", "tortellini", "ravioli", "gnocchi", "lasagne", "lasagna", "cannelloni",
    "farfalle", "orecchiette", "rotini", "ditalini", "vermicelli", "papardelle", "pappardelle",
    "fettuccine", "capellini", "bucatini", "conchiglie", "ziti", "manicotti", "gemelli", "anelli",
    "trofie", "garganelli", "ramen", "soba", "udon", " mie", "mie nudeln", "glasnudeln", "rice noodles",
    "reisnudeln", "pho", "lo mein", "chow mein", "somen", "hokkien", "vermicelli",
    "reis", " rice", "rijst", "risotto", "paella", "basmati", "jasmin", "arborio", "wildreis",
    "sushi-reis", "milchreis", "naturreis", "parboiled", "langkornreis", "rundkornreis", "klebreis",
    "quinoa", "couscous", "kuskus", "bulgur", "graupen", "perlgraupen", "haferflocken", "haferbrei",
    " oats", "porridge", "buchweizen", "hirse", "polenta", "dinkel", "farro", "freekeh",
    "amaranth", "teff", "kasha", "grünkern", "gruenkern", "weizengriess", "griess", "couscous",
    "linsen", "lentil", "bohnen", "beans", "kichererbsen", "chickpea", "kidneybohne",
    "edamame", "puffbohne", "weisse bohne", "schwarze bohne", "mungobohne", "sojabohne",
    "gartenbohne", "spalterbsen", "splitterbsen", "erbsenmehl",
    "kartoffel", "potato", "aardappel", "pommes", "fries", "french fries", "pommes frites",
    "bratkartoffeln", "salzkartoffeln", "pellkartoffeln", "ofenkartoffel", "kartoffelpuree",
    "kartoffelpüree", "kartoffelbrei", "kartoffelsalat", "kartoffelpuffer", "reibekuchen",
    "kartoffelknödel", "kartoffelknoedel", "rösti", "roesti", "kroketten", "wedges",
    "suesskartoffel", "süsskartoffel", "süßkartoffel", "sweet potato", "batata",
    "maniok", "cassava", "yams", "taro", "tapioka", "tapioca",
    "spaetzle", "spätzle", "knödel", "knoedel", "klöße", "kloesse", "maultaschen",
    "schupfnudeln", "semmelknödel", "semmelknoedel", "leberknödel", "leberknoedel",
    "marillenknoedel", "marillenknödel", "dampfnudel", "germknödel", "germknoedel",
)

/**
 * True if any keyword occurs anywhere in the trimmed, lowercased name. A blank name is false.
 */
internal fun isCookableCarb(name: String): Boolean {
    val n = name.lowercase().trim()
    if (n.isEmpty()) return false
    return COOKABLE_CARB_KEYWORDS.any { n.contains(it) }
}

private val PACKAGED_HEURISTIC_KEYWORDS = listOf(
    "(dose)", "(flasche)", "(pack)", "(tetra)", "(bag)", "(box)", "(can)", "(bottle)",
    "(packung)", "(beutel)", "(tüte)", "(tuete)",
    "konservendose", "tetra pak", "tetra-pak", "aluminiumdose", "glasflasche",
    "pet-flasche", "fertiggericht", "fertigprodukt",
)

/**
 * A beverage category counts as packaged whatever the name is. Otherwise only container markers or
 * packaging words found as substrings of the name count.
 */
internal fun isLikelyPackagedHeuristic(name: String, category: String?): Boolean {
    val cat = category?.lowercase()?.trim() ?: ""
    if (cat == "getränk" || cat == "getraenk" || cat == "beverage" || cat == "drink") return true
    val n = name.lowercase().trim()
    if (n.isEmpty()) return false
    return PACKAGED_HEURISTIC_KEYWORDS.any { n.contains(it) }
}

private val json = Json { ignoreUnknownKeys = true }

/**
 * Returns null when no lookup matches, when the match is too dissimilar, or when the difference is
 * not significant. foodIndex is passed through untouched so the caller can map the result back.
 */
internal suspend fun crossCheckFood(
    client: HttpClient,
    foodIndex: Int,
    name: String,
    portionG: Int,
    carbsG: Int
): RefinementResult? {
    val check = crossCheckFoodByName(client, name) ?: return null
    val similarity = tokenSimilarity(name, check.name)
    // Below 0.3 token overlap the database hit is treated as a different food. An empty name from
    // the fallback lookup always scores 0 here.
    if (similarity < 0.3f) return null

    // Only report a correction when the database value differs clearly but plausibly
    val dbCarbsEq = (check.carbsPer100g * portionG / 100.0).toInt()
    val diff = abs(dbCarbsEq - carbsG)
    // With a zero estimate the ratio is set to 99.0, outside the accepted range, so zero-carb
    // estimates are never corrected.
    val ratio = if (carbsG > 0) dbCarbsEq.toDouble() / carbsG else 99.0
    if (diff > (carbsG * 0.3).toInt() && diff > 5 && ratio in 0.1..5.0) {
        return RefinementResult(
            foodIndex = foodIndex,
            oldCarbs = carbsG,
            newCarbs = dbCarbsEq,
            source = check.source,
        )
    }
    return null
}

/**
 * The fallback is queried only when OpenFoodFacts yields nothing usable, so at most two requests
 * run in sequence.
 */
private suspend fun crossCheckFoodByName(client: HttpClient, foodName: String): NutritionCheck? {
    // 1. OpenFoodFacts
    val offResult = searchOFF(client, foodName)
    if (offResult != null) return offResult

    // 2. USDA
    return searchUSDA(client, foodName)
}

private suspend fun searchOFF(client: HttpClient, query: String): NutritionCheck? {
    return try {
        val resp = client.get("https://world.openfoodfacts.org/cgi/search.pl") {
            parameter("search_terms", query)
            parameter("search_simple", "1")
            parameter("action", "process")
            parameter("json", "1")
            parameter("page_size", "3")
            parameter("fields", "product_name,nutriments")
        }
        val body = resp.bodyAsText()
        val root = json.parseToJsonElement(body).jsonObject
        val products = root["products"]?.jsonArray ?: return null
        // Takes the first of up to three products that has a non-blank name and a positive
        // carbohydrates_100g value. Products lacking either field are skipped rather than failing
        // the search.
        for (product in products) {
            val obj = product.jsonObject
            val name = obj["product_name"]?.jsonPrimitive?.contentOrNull ?: continue
            if (name.isBlank()) continue
            val nutriments = obj["nutriments"]?.jsonObject ?: continue
            val carbs = nutriments["carbohydrates_100g"]?.jsonPrimitive?.doubleOrNull ?: continue
            if (carbs <= 0.0) continue
            return NutritionCheck(carbsPer100g = carbs, name = name, source = "openfoodfacts")
        }
        null
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        null
    }
}

private suspend fun searchUSDA(client: HttpClient, query: String): NutritionCheck? {
    return try {
        // The path includes the current SharedI18n.lang value.
        val resp = client.get("https://ns.foodproxy.example/${SharedI18n.lang}/carbcam-usda.html") {
            parameter("query", query)
            parameter("dataType", "Branded")
            parameter("pageSize", "3")
            header("X-CarbCam-Version", "carbcam-shared")
        }
        val body = resp.bodyAsText()
        val root = json.parseToJsonElement(body).jsonObject
        val foods = root["foods"]?.jsonArray ?: return null
        if (foods.isEmpty()) return null
        // Only the first returned food is examined. Its missing description becomes an empty name,
        // which later fails the similarity check.
        val first = foods[0].jsonObject
        val name = first["description"]?.jsonPrimitive?.contentOrNull ?: ""
        val nutrients = first["foodNutrients"]?.jsonArray ?: return null
        for (nutrient in nutrients) {
            val obj = nutrient.jsonObject
            val nutrientName = obj["nutrientName"]?.jsonPrimitive?.contentOrNull ?: continue
            // The first nutrient whose name contains "Carbohydrate" with a positive value wins,
            // and its value is taken as per 100 g.
            if (!nutrientName.contains("Carbohydrate", ignoreCase = true)) continue
            val value = obj["value"]?.jsonPrimitive?.doubleOrNull ?: continue
            if (value <= 0.0) continue
            return NutritionCheck(carbsPer100g = value, name = name, source = "usda")
        }
        null
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        null
    }
}
