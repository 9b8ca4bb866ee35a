/*
 * Turns lowercase food-category IDs into localized labels, carbohydrate suggestion lists and one
 * localized super-category for a group of categories. Every lookup lowercases its input first, so
 * IDs match regardless of case. Labels and super-category texts come from SharedI18n. Suggestions
 * come from a fixed map holding ten entries per category. No function writes shared state, so
 * calls can happen in any order.
 */
package de.be10.carbcam.shared.api

import de.be10.carbcam.shared.util.SharedI18n

/**
 * Gemeinsame Lebensmittelkategorien: Kategorie-Beschriftung, Vorschlagslisten je Kategorie und die
 * Ableitung einer übergeordneten Kategorie.
 */
object SharedFoodCategories {

// ── Kategorien-Beschriftung ─────────────────────────────────────
/** Die Kategorie-ID als lokalisierte Beschriftung; unbekannte oder fehlende IDs ergeben "unbekannt". */
fun labelOf(category: String?): String {
    val i18n = SharedI18n
    // A null category skips every branch and falls through to the unknown label, just like an
    // unrecognized ID; "OBST" matches because it is lowercased first.
    return when (category?.lowercase()) {
        "hauptgericht" -> i18n.foodCategoryMain
        "beilage" -> i18n.foodCategorySide
        "eiweiss" -> i18n.foodCategoryProtein
        "gemuese" -> i18n.foodCategoryVegetable
        "obst" -> i18n.foodCategoryFruit
        "snack" -> i18n.foodCategorySnack
        "getraenk" -> i18n.foodCategoryDrink
        "dessert" -> i18n.foodCategoryDessert
        "brot" -> i18n.foodCategoryBread
        "saucen" -> i18n.foodCategorySauce
        else -> i18n.foodCategoryUnknown
    }
}

// ── Kategorie-spezifische Vorschlagslisten ──────────────────────
/** Vorschlag: Name plus KH in g je 100 g. */
data class Suggestion(val name: String, val carbsPer100g: Int)

/** Vorschlagslisten je Kategorie. */
private val SUGGESTIONS: Map<String, List<Suggestion>> = mapOf(
    "obst" to listOf(
        Suggestion("Apfel", 14), Suggestion("Birne", 15), Suggestion("Banane", 23), Suggestion("Orange", 12),
        Suggestion("Erdbeeren", 7), Suggestion("Heidelbeeren", 14), Suggestion("Trauben", 17), Suggestion("Mango", 15),
        Suggestion("Kirschen", 12), Suggestion("Wassermelone", 8)
    ),
    "beilage" to listOf(
        Suggestion("Reis (gekocht)", 28), Suggestion("Nudeln (gekocht)", 25), Suggestion("Kartoffeln (gekocht)", 17),
        Suggestion("Pommes", 30), Suggestion("Kartoffelpueree", 15), Suggestion("Bratkartoffeln", 18),
        Suggestion("Couscous", 23), Suggestion("Quinoa", 21), Suggestion("Bulgur", 23), Suggestion("Linsen", 20)
    ),
    "brot" to listOf(
        Suggestion("Weissbrot", 50), Suggestion("Vollkornbrot", 40), Suggestion("Toast", 50), Suggestion("Brötchen", 55),
        Suggestion("Roggenbrot", 45), Suggestion("Croissant", 45), Suggestion("Baguette", 55), Suggestion("Pita", 55),
        Suggestion("Tortilla-Wrap", 52), Suggestion("Knaeckebrot", 65)
    ),
    "gemuese" to listOf(
        Suggestion("Karotten", 7), Suggestion("Tomaten", 4), Suggestion("Gurke", 2), Suggestion("Paprika", 6),
        Suggestion("Brokkoli", 5), Suggestion("Blumenkohl", 5), Suggestion("Spinat", 2), Suggestion("Zucchini", 3),
        Suggestion("Salat", 2), Suggestion("Mais", 19)
    ),
    "eiweiss" to listOf(
        Suggestion("Huehnchen", 0), Suggestion("Rindfleisch", 0), Suggestion("Schweinefleisch", 0), Suggestion("Fisch", 0),
        Suggestion("Lachs", 0), Suggestion("Ei", 1), Suggestion("Tofu", 2), Suggestion("Quark", 4),
        Suggestion("Joghurt natur", 4), Suggestion("Kaese", 0)
    ),
    "snack" to listOf(
        Suggestion("Chips", 52), Suggestion("Salzstangen", 77), Suggestion("Kekse", 65), Suggestion("Schokoriegel", 60),
        Suggestion("Erdnuesse", 16), Suggestion("Mandeln", 20), Suggestion("Studentenfutter", 45), Suggestion("Popcorn", 65),
        Suggestion("Waffel", 58), Suggestion("Mueesliriegel", 65)
    ),
    "getraenk" to listOf(
        Suggestion("Cola", 11), Suggestion("Apfelsaft", 11), Suggestion("Orangensaft", 9), Suggestion("Bier", 4),
        Suggestion("Milch", 5), Suggestion("Spezi", 9), Suggestion("Fanta", 11), Suggestion("Eistee", 8),
        Suggestion("Saftschorle", 6), Suggestion("Smoothie", 12)
    ),
    "dessert" to listOf(
        Suggestion("Eis", 25), Suggestion("Schokoladenkuchen", 50), Suggestion("Apfelkuchen", 45), Suggestion("Tiramisu", 30),
        Suggestion("Pudding", 18), Suggestion("Kuchen", 45), Suggestion("Donut", 50), Suggestion("Muffin", 45),
        Suggestion("Cheesecake", 25), Suggestion("Schokolade", 55)
    ),
    "hauptgericht" to listOf(
        Suggestion("Pizza", 27), Suggestion("Pasta Bolognese", 18), Suggestion("Burger", 24), Suggestion("Lasagne", 15),
        Suggestion("Schnitzel", 10), Suggestion("Curry", 15), Suggestion("Sushi", 29), Suggestion("Wrap", 25),
        Suggestion("Doener", 22), Suggestion("Risotto", 20)
    ),
    "saucen" to listOf(
        Suggestion("Ketchup", 23), Suggestion("Mayo", 4), Suggestion("Senf", 5), Suggestion("BBQ-Sauce", 40),
        Suggestion("Sojasauce", 5), Suggestion("Honig", 82), Suggestion("Sahne", 3), Suggestion("Sweet-Chili", 50),
        Suggestion("Tomatensauce", 8), Suggestion("Salatdressing", 12)
    )
)

/** Vorschläge für die Kategorie; unbekannte oder fehlende Kategorien fallen auf "obst" zurück. */
fun suggestionsFor(category: String?): List<Suggestion> {
    // The lowercased ID is kept only if the map has it, so "Gemuese" becomes "gemuese", while
    // "xyz" and null both become "obst" and return the fruit list.
    val key = category?.lowercase()?.takeIf { it in SUGGESTIONS } ?: "obst"
    return SUGGESTIONS[key] ?: emptyList()
}

// ── Übergeordnete Ansicht ───────────────────────────────────────
/**
 * Leitet die übergeordnete Kategorie aus den enthaltenen Kategorien ab. Leere Eingabe ergibt "".
 */
fun superCategoryOf(categories: List<String>): String {
    val i18n = SharedI18n
    // Blank entries are dropped and the rest are lowercased and deduplicated, so ["Obst", "obst",
    // " "] becomes {"obst"} and counts as a single category in the size checks below.
    val cats = categories.filter { it.isNotBlank() }.map { it.lowercase() }.toSet()
    // A list made only of blank strings is also empty at this point and yields "".
    if (cats.isEmpty()) return ""

    // Sweets need every category to be dessert, snack or drink, plus at least one dessert or
    // snack. {"getraenk", "snack"} gives sweets, while {"getraenk"} alone falls through to the
    // drink check.
    val allSweetsOrDrink = cats.all { it in setOf("dessert", "snack", "getraenk") }
    if (allSweetsOrDrink && (cats.contains("dessert") || cats.contains("snack"))) {
        return i18n.superCatSweetsSnacks
    }
    // Only these five single categories get their own text. A lone "saucen" ends as mixed, a lone
    // "hauptgericht" as main and a lone "beilage" as side.
    if (cats.size == 1 && cats.contains("getraenk")) return i18n.superCatDrink
    if (cats.size == 1 && cats.contains("obst")) return i18n.superCatFruit
    if (cats.size == 1 && cats.contains("gemuese")) return i18n.superCatVegetables
    if (cats.size == 1 && cats.contains("brot")) return i18n.superCatBreadPastry
    if (cats.size == 1 && cats.contains("eiweiss")) return i18n.superCatProtein

    if (cats.contains("hauptgericht") || cats.contains("beilage")) {
        // A main dish counts as protein by itself, so {"hauptgericht", "gemuese"} and {"beilage",
        // "eiweiss"} both give hearty.
        val hasProtein = cats.contains("eiweiss") || cats.contains("hauptgericht")
        val hasSide = cats.contains("beilage") || cats.contains("gemuese")
        if (hasProtein && hasSide) return i18n.superCatHearty
        // This block always returns, because it is entered only when a main dish or side is
        // present. {"hauptgericht", "obst"} gives main and {"beilage", "obst"} gives side.
        if (cats.contains("hauptgericht")) return i18n.superCatMain
        if (cats.contains("beilage")) return i18n.superCatSide
    }
    // Bread only reaches this check when no main dish or side is present, so {"brot", "obst"}
    // gives bread meal while {"brot", "beilage"} already returned side.
    if (cats.contains("brot")) return i18n.superCatBreadMeal
    // Any combination no earlier rule caught ends here, for example {"obst", "gemuese"} or
    // {"saucen", "obst"}.
    return i18n.superCatMixed
}

/**
 * These are the same ten lowercase IDs that labelOf recognizes and that key the suggestion map.
 */
val ALL: List<String> =
    listOf("beilage", "hauptgericht", "eiweiss", "gemuese", "obst", "snack", "getraenk", "dessert", "brot", "saucen")

}
