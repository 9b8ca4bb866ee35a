/*
 * Scores how alike food and meal names are and guesses a food category from a name, using only
 * string logic. Each name is lowercased, stripped of bracketed text, split on spaces and
 * punctuation, and cleared of short words and stopwords. Each remaining token becomes a
 * synonym-group marker when it equals or starts with a known group token. Food similarity counts
 * the tokens of one name that match tokens of the other, and meal similarity averages the best
 * food matches in both directions. Callers can tokenize once with tokenizeFoods and then call
 * mealNameSimTokens repeatedly.
 */
package de.be10.carbcam.shared.util

// =============================================================================
// Pure deterministic logic for food / meal name similarity.
// No Android-specific APIs.
// =============================================================================

object SharedMealSim {

    // =========================================================================
    // Multilingual synonym normalization (stopwords / groups / canonical
    // tokens).
    // =========================================================================

    private val STOPWORDS: Set<String> = setOf(
        // German
        "mit", "und", "oder", "ohne", "der", "die", "das", "den", "dem", "des",
        "ein", "eine", "einen", "einer", "einem", "eines",
        "vom", "zum", "zur", "ins", "ans", "beim", "aus", "auf", "bei",
        "fuer", "für", "als", "auch", "sowie", "nach", "von", "vor",
        // English
        "and", "with", "the", "from", "for"
    )

    /**
     * Each member token maps back to its key in TOKEN_TO_GROUP, and that key is then emitted as
     * "_grp_<key>". A token listed in two groups would keep only the later group, because put
     * overwrites.
     */
    private val SYNONYM_GROUPS: Map<String, Set<String>> = mapOf(
        "pancake" to setOf(
            "pfannkuchen", "pfannekuchen", "crepe", "crepes",
            "palatschinken", "palatschinke", "pancake", "pancakes", "eierkuchen"
        ),
        "pizza" to setOf(
            "pizza", "calzone", "flammkuchen"
        ),
        "burger" to setOf(
            "burger", "hamburger", "cheeseburger", "bigmac"
        ),
        "pasta" to setOf(
            "nudeln", "pasta", "spaghetti", "penne", "fusilli", "rigatoni",
            "tagliatelle", "linguine", "macaroni", "makkaroni"
        ),
        "rice" to setOf(
            "reis", "basmati", "jasmin", "risotto"
        ),
        "potato" to setOf(
            "kartoffel", "kartoffeln", "pommes", "fries", "kartoffelpueree",
            "bratkartoffel", "bratkartoffeln", "rosti"
        ),
        "bread" to setOf(
            "brot", "broetchen", "brötchen", "semmel", "weckle",
            "weck", "weckchen", "baguette", "ciabatta", "toast"
        ),
        "yogurt" to setOf(
            "joghurt", "yoghurt", "yogurt", "skyr", "kefir"
        ),
        "icecream" to setOf(
            "eis", "icecream", "speiseeis", "softeis", "gelato"
        ),
        "cake" to setOf(
            "kuchen", "torte", "tortchen", "tortelette", "muffin",
            "cupcake", "donut", "doughnut"
        ),
        "chocolate" to setOf(
            "schoko", "schokolade", "schokoriegel", "snickers", "twix",
            "kitkat", "mars", "bounty"
        ),
        "schnitzel" to setOf(
            "schnitzel", "wiener", "cordonbleu"
        ),
        "kebab" to setOf(
            "doener", "döner", "kebab", "duerum", "dürum", "yufka", "lahmacun"
        ),
        "soup" to setOf(
            "suppe", "soup", "bruehe", "brühe", "bouillon", "consomme", "consommé"
        ),
        "salad" to setOf(
            "salat", "salad", "bowl", "buddha-bowl"
        ),
        "wrap" to setOf(
            "wrap", "burrito", "tortilla", "fajita"
        ),
        "fish" to setOf(
            "fisch", "lachs", "thunfisch", "forelle", "kabeljau",
            "seelachs", "scholle", "hering"
        ),
        "cookie" to setOf(
            "keks", "kekse", "cookie", "cookies", "biscuit", "biscuits",
            "plaetzchen", "plätzchen"
        )
    )

    // Fast lookup: token → group (insertion order kept for the prefix scan).
    private val TOKEN_TO_GROUP: Map<String, String> =
        buildMap {
            // buildMap keeps insertion order, so the prefix scan tries groups in the order they
            // are declared above, and within a group tries its tokens in their set order.
            for ((group, tokens) in SYNONYM_GROUPS) {
                for (t in tokens) put(t.lowercase(), group)
            }
        }

    // Maps a normalised token to its canonical form.
    // "nudeln", "spaghetti", "pasta" → "_grp_pasta"  etc.
    private fun canonicalize(token: String): String {
        // Direct lookup first (O(1) hash map)
        TOKEN_TO_GROUP[token]?.let { return "_grp_$it" }
        // Prefix lookup: compounds like "kartoffelsalat" reach the group of their first known token
        for ((tok, grp) in TOKEN_TO_GROUP) {
            // "kartoffelsalat" has no direct entry, and "kartoffel" is its first prefix hit, so it
            // becomes "_grp_potato". "eisbergsalat" hits "eis" and becomes "_grp_icecream". When
            // there is no direct hit, this loop checks every known token.
            if (token.length >= tok.length && token.startsWith(tok)) return "_grp_$grp"
        }
        // Tokens with no group pass through unchanged, so plain words are still compared
        // literally.
        return token
    }

    /**
     * The score is not guaranteed to be symmetric, because matches are counted only over ta. For
     * example, ta=[x,x] against tb=[x,y] gives 2/2=1.0, but the reverse gives 1/2=0.5.
     */
    fun foodTokenSim(fa: String, fb: String): Double {
        val ta = tokenize(fa); val tb = tokenize(fb)
        // A name whose words are all shorter than 3 letters or are stopwords, such as "Ei",
        // tokenizes to nothing and scores 0.0.
        if (ta.isEmpty() || tb.isEmpty()) return 0.0
        // Marker tokens also match raw group names by suffix. "rice" is not a group member, so it
        // stays raw, and "_grp_rice".endsWith("rice") makes "rice" match "reis".
        val matches = ta.count { t -> tb.any { s ->
            s == t || t.startsWith(s) || s.startsWith(t) ||
            t.endsWith(s) || s.endsWith(t)
        }}
        // "Spaghetti Bolognese" against "Nudeln" gives [_grp_pasta, bolognese] and [_grp_pasta],
        // so 1 match / min(2,1) = 1.0. The cap applies when more tokens match than the shorter
        // list holds.
        return (matches.toDouble() / minOf(ta.size, tb.size)).coerceAtMost(1.0)
    }

    /**
     * Removes each "(...)" group without nesting, so "Reis (gekocht)" keeps only "reis". A "("
     * with no closing bracket stays in the name.
     */
    private val PAREN_REGEX = Regex("\\([^)]*\\)")
    /**
     * The separators are whitespace, comma, semicolon, slash, middle dot and hyphen, so
     * "Kartoffel-Salat" yields "kartoffel" and "salat".
     */
    private val SPLIT_REGEX = Regex("[\\s,;/·\\-]+")

    /**
     * Stopwords are checked before canonicalizing. Empty pieces from leading or trailing
     * separators drop out through the length filter.
     */
    private fun tokenize(name: String): List<String> {
        val normalized = name.lowercase()
            .replace(PAREN_REGEX, "")
            .split(SPLIT_REGEX)
            .map { it.trim() }
            .filter { it.length >= 3 && it !in STOPWORDS }
        return normalized.map { canonicalize(it) }
    }

    // ── Category inference from food name ────────────────────────────────────
    // Returns a best-guess category based on what the food IS (semantically).
    // Returns null when nothing matches.

    fun inferCategory(foodName: String): String? {
        // The first token that belongs to a listed group decides the category, so word order
        // matters. "Pizza Salat" returns "hauptgericht", not "gemuese".
        val tokens = tokenize(foodName)          // stopwords & short words stripped
        // Check token set (already canonicalized to synonym groups)
        for (t in tokens) {
            // The when has no else branch, so tokens without a listed marker fall through to the
            // next token.
            when (t) {
                "_grp_pasta", "_grp_pizza", "_grp_schnitzel", "_grp_burger",
                "_grp_soup", "_grp_wrap", "_grp_kebab"                    -> return "hauptgericht"
                "_grp_rice", "_grp_potato"                                -> return "beilage"
                "_grp_bread"                                              -> return "brot"
                "_grp_salad"                                             -> return "gemuese"
                "_grp_cake", "_grp_chocolate", "_grp_cookie",
                "_grp_icecream", "_grp_pancake"                              -> return "dessert"
                "_grp_fish", "_grp_yogurt"                                -> return "eiweiss"
            }
        }
        // Substring fallback for names without a known group token
        val raw = foodName.lowercase()
        // The fallbacks use substrings of the whole lowercased name, including bracketed text and
        // short words. Earlier checks win, so "Apfelsaft" returns "obst" rather than "getraenk".
        if (raw.contains("apfel") || raw.contains("birne") || raw.contains("banane") ||
            raw.contains("orange") || raw.contains("beere") || raw.contains("trauben") ||
            raw.contains("mango") || raw.contains("kirsch") || raw.contains("melone") ||
            raw.contains("pfirsich") || raw.contains("pflaume") ||
            raw.contains("ananas") || raw.contains("kiwi"))            return "obst"
        if (raw.contains("saft") || raw.contains("cola") || raw.contains("limo") ||
            raw.contains("bier") || raw.contains("wein") || raw.contains("milch") ||
            raw.contains("smoothie") || raw.contains("schorle"))       return "getraenk"
        if (raw.contains("chips") || raw.contains("nuesse") || raw.contains("nüsse") ||
            raw.contains("nuss") || raw.contains("riegel") || raw.contains("popcorn") ||
            raw.contains("waffel"))                                     return "snack"
        if (raw.contains("ketchup") || raw.contains("mayo") || raw.contains("senf") ||
            raw.contains("dressing") || raw.contains("sauce") ||
            raw.contains("sosse") || raw.contains("soße") || raw.contains("honig"))
                                                                        return "saucen"
        if (raw.contains("karotte") || raw.contains("tomate") || raw.contains("gurke") ||
            raw.contains("paprika") || raw.contains("brokkoli") ||
            raw.contains("blumenkohl") || raw.contains("spinat") || raw.contains("zucchini"))
                                                                        return "gemuese"
        // "ei" counts only when it is followed by a space or is the entire name, so "eis" on its
        // own does not reach "eiweiss" here.
        if (raw.contains("ei ") || raw == "ei" || raw.contains("eier") ||
            raw.contains("quark") || raw.contains("käse") || raw.contains("kaese") ||
            raw.contains("hähnchen") || raw.contains("haehnchen") || raw.contains("pute") ||
            raw.contains("rind") || raw.contains("schwein") || raw.contains("tofu"))
                                                                        return "eiweiss"
        // This is reached when no group token and no substring matches.
        return null
    }

    // ── Meal-level name similarity ─────────────────────────────────────────
    // Returns a symmetric score:
    //   for each food in A, find the *best* matching food in B (via token overlap).
    //   Symmetric average → robust to missing extra/optional items.

    fun mealNameSim(namesA: List<String>, namesB: List<String>): Double {
        // Example: A=[Nudeln, Salat], B=[Spaghetti]. matchA = 1.0 + 0.0 = 1.0, which is 0.5 per
        // food. matchB = 1.0 per food. The result is (0.5 + 1.0) / 2 = 0.75.
        if (namesA.isEmpty() || namesB.isEmpty()) return 0.0
        val matchA = namesA.sumOf { fa -> namesB.maxOf { fb -> foodTokenSim(fa, fb) } }
        // The argument order is reversed so each food in B is scored from its own side, because
        // foodTokenSim is not symmetric.
        val matchB = namesB.sumOf { fb -> namesA.maxOf { fa -> foodTokenSim(fb, fa) } }
        return (matchA / namesA.size + matchB / namesB.size) / 2.0
    }

    // Cache-friendly variants: tokenize each food name ONCE, then reuse the
    // token lists. mealNameSim() above tokenizes on every call; these work on
    // pre-tokenized lists instead.

    fun tokenizeFoods(foodNames: List<String>): List<List<String>> =
        foodNames.map { tokenize(it) }

    /**
     * This applies the same matching rule as foodTokenSim to lists that are already tokenized, so
     * for the same names it gives the same score.
     */
    private fun foodTokenSimTokens(ta: List<String>, tb: List<String>): Double {
        if (ta.isEmpty() || tb.isEmpty()) return 0.0
        val matches = ta.count { t -> tb.any { s ->
            s == t || t.startsWith(s) || s.startsWith(t) ||
            t.endsWith(s) || s.endsWith(t)
        }}
        return (matches.toDouble() / minOf(ta.size, tb.size)).coerceAtMost(1.0)
    }

    /**
     * Expects the lists from tokenizeFoods and gives the same result as mealNameSim on the
     * matching raw names, without tokenizing again.
     */
    fun mealNameSimTokens(a: List<List<String>>, b: List<List<String>>): Double {
        if (a.isEmpty() || b.isEmpty()) return 0.0
        val matchA = a.sumOf { ta -> b.maxOf { tb -> foodTokenSimTokens(ta, tb) } }
        val matchB = b.sumOf { tb -> a.maxOf { ta -> foodTokenSimTokens(tb, ta) } }
        return (matchA / a.size + matchB / b.size) / 2.0
    }

}
