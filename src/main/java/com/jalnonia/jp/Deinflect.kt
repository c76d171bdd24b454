/*
 * Maps an inflected Japanese word back to dictionary base forms by repeatedly stripping suffixes
 * and rebuilding endings. RULES is a fixed list of suffix rewrites built once when the object
 * initializes, through helpers that attach a word-class gate chosen from the rebuilt ending.
 * deinflect runs a depth-first search from the input, applies every matching rule to every form it
 * reaches, and looks each form up in Dict, recording a Candidate for every entry found. Tags build
 * up along each path, and the gate of the most recently applied rule travels with the form into
 * the Candidate.
 */
package com.jalnonia.jp

import kotlin.collections.ArrayDeque

/**
 * Suffix-rule de-inflection: strips verb/adjective inflections back to
 * candidate base forms, up to a depth limit, and keeps only the candidates
 * that exist in the dictionary.
 */
object Deinflect {

    /**
     * One de-inflection step: a form ending in [from] (and not in one of
     * [notAfter] before it) becomes the stem plus [to]. [classes] are the word
     * classes the resulting base must belong to (null = no constraint).
     */
    data class Rule(
        val from: String, val to: String, val tag: String,
        val notAfter: Set<String> = emptySet(),
        val classes: Set<String>? = null,
    )

    /**
     * Maps a godan dictionary-form ending to its word classes; addV falls back to this map when
     * the rebuilt ending is not one of its special cases.
     */
    val GODAN: Map<String, Set<String>> = mapOf(
        "う" to setOf("v5u", "v5u-s"), "く" to setOf("v5k", "v5k-s"),
        "ぐ" to setOf("v5g"), "す" to setOf("v5s"), "つ" to setOf("v5t"),
        "ぬ" to setOf("v5n"), "ぶ" to setOf("v5b"), "む" to setOf("v5m"),
        "る" to setOf("v5r", "v5r-i", "v5aru"),
    )

    val ICHIDAN: Set<String> = setOf("v1", "v1-s", "vk")
    val ADJ: Set<String> = setOf("adj-i", "adj-ix")
    val SURU: Set<String> = setOf("vs-i", "vs-s", "vs-c", "vs")
    /**
     * "vk" is also in ICHIDAN, so rules gated by either set admit that class.
     */
    val KURU: Set<String> = setOf("vk")
    // ない as a base: adjective or auxiliary adjective
    val NAI: Set<String> = setOf("adj-i", "aux-adj")
    // 行く / いく, whose te and past forms are irregular
    val IKU: Set<String> = setOf("v5k-s")

    /**
     * Built once at object initialization; if an addV call uses an ending with no class mapping,
     * error() throws and Deinflect fails to initialize.
     */
    val RULES: List<Rule> = buildList {
        // polite: ます/ました/ません/ませんでした/たい/たかった/たくない
        for ((i, u) in listOf("き" to "く", "ぎ" to "ぐ", "し" to "す", "ち" to "つ",
            "に" to "ぬ", "び" to "ぶ", "み" to "む", "り" to "る", "い" to "う")) {
            // Example: "き" + "ます" = "きます" → "く" with the v5k classes, so 書きます becomes 書く.
            addV(i + "ます", u, "polite")
            addV(i + "ました", u, "polite+past")
            addV(i + "ません", u, "polite+negative")
            addV(i + "ませんでした", u, "polite+negative+past")
            addV(i + "たい", u, "desiderative")
            addV(i + "たかった", u, "desiderative+past")
            addV(i + "たくない", u, "desiderative+negative")
        }
        for ((s, tag) in listOf("ます" to "polite", "ました" to "polite+past",
            "ません" to "polite+negative", "たい" to "desiderative",
            "たかった" to "desiderative+past", "たくない" to "desiderative+negative")) {
            // The ichidan masu-stem is the bare stem, so the suffix is simply replaced with る:
            // 食べます → 食べる.
            addIchidanRule(s, "る", tag)                                 // 食べます / 起きました
        }

        // past: った/いた/いだ/した/んだ -> godan; た after the ichidan stem -> る
        addV("った", "う", "past"); addV("った", "つ", "past"); addV("った", "る", "past")
        addV("いた", "く", "past"); addV("いだ", "ぐ", "past")
        addV("した", "す", "past")
        addV("んだ", "ぬ", "past"); addV("んだ", "ぶ", "past"); addV("んだ", "む", "past")
        /**
         * Any form ending in た matches this rule, so 書いた also produces 書いる, gated to ICHIDAN.
         */
        add(Rule("た", "る", "past", classes = ICHIDAN))   // 食べた
        // te: って/いて/いで/して/んで
        addV("って", "う", "te"); addV("って", "つ", "te"); addV("って", "る", "te")
        addV("いて", "く", "te"); addV("いで", "ぐ", "te"); addV("して", "す", "te")
        addV("んで", "ぬ", "te"); addV("んで", "ぶ", "te"); addV("んで", "む", "te")
        add(Rule("て", "る", "te", classes = ICHIDAN))             // 食べて
        // 行く: irregular te/past
        addV("行って", "行く", "te")
        addV("行った", "行く", "past")
        addV("いって", "いく", "te")
        addV("いった", "いく", "past")

        // negative, passive, causative on the あ-row stem
        for (i in listOf("わ" to "う", "か" to "く", "が" to "ぐ", "さ" to "す", "た" to "つ",
            "な" to "ぬ", "ば" to "ぶ", "ま" to "む", "ら" to "る")) {
            // The わ row serves う-verbs: 買わない → 買う.
            addV(i.first + "ない", i.second, "negative")
            addV(i.first + "なかった", i.second, "negative+past")
            addV(i.first + "なくて", i.second, "negative+te")
            addV(i.first + "ず", i.second, "negative")
            addV(i.first + "れる", i.second, "passive")             // 書かれる
            addV(i.first + "れた", i.second, "passive+past")
            addV(i.first + "れ", i.second, "passive")
            addV(i.first + "せる", i.second, "causative")          // 書かせる
            addV(i.first + "せた", i.second, "causative+past")
        }
        addIchidanRule("ない", "る", "negative")                   // 食べない
        addIchidanRule("なかった", "る", "negative+past")
        /**
         * Lets a past negative go to its ない form and continue from there, so 書かなかった is reached
         * both directly and through 書かない; both paths are kept because their tags differ.
         */
        addV("なかった", "ない", "past")
        addV("なくて", "ない", "te")
        addIchidanRule("られる", "る", "passive")
        addIchidanRule("られた", "る", "passive+past")
        addIchidanRule("られ", "る", "passive")
        addIchidanRule("させる", "る", "causative")

        // potential, conditional and imperative on the え-row stem
        for (i in listOf("え" to "う", "け" to "く", "げ" to "ぐ", "せ" to "す", "て" to "つ",
            "ね" to "ぬ", "べ" to "ぶ", "め" to "む", "れ" to "る")) {
            // 〜てくれる / 〜でくれる are not potential forms of 〜てくる
            val teKuru = if (i.first == "れ") setOf("てく", "でく") else emptySet()
            // With the notAfter set, 来てくれる ends in れる but leaves the stem 来てく, which ends in てく,
            // so it is not turned into 来てくる.
            addV(i.first + "る", i.second, "potential", teKuru)               // 書ける
            addV(i.first + "た", i.second, "potential+past", teKuru)
            addV(i.first + "ない", i.second, "potential+negative", teKuru)
            addV(i.first + "ば", i.second, "conditional")
            // The imperative rule is the bare え-row kana, so it fires on every form ending in that
            // kana: 書け → 書く.
            addV(i.first, i.second, "imperative", teKuru)                    // 書け
        }
        /**
         * Only forms ending in くれ are rebuilt as くれる, gated to ICHIDAN.
         */
        addIchidanRule("くれ", "くれる", "imperative")
        for (i in listOf("お" to "う", "こ" to "く", "ご" to "ぐ", "そ" to "す", "と" to "つ",
            "の" to "ぬ", "ぼ" to "ぶ", "も" to "む", "ろ" to "る")) {
            addV(i.first + "う", i.second, "volitional")                 // 書こう
        }
        addIchidanRule("よう", "る", "volitional")
        addIchidanRule("ろ", "る", "imperative")
        addIchidanRule("よ", "る", "imperative")
        addIchidanRule("れば", "る", "conditional")

        // い-adjective
        addV("かった", "い", "past"); addV("くない", "い", "negative")
        addV("くなかった", "い", "negative+past")
        addV("くて", "い", "te")                                 // 高くて
        addV("く", "い", "adv")                                  // 高く
        addV("ければ", "い", "conditional")

        // する / 来る
        for ((s, tag) in listOf("します" to "polite", "しました" to "polite+past",
            "した" to "past", "して" to "te", "しない" to "negative",
            "しなかった" to "negative+past", "しよう" to "volitional", "しろ" to "imperative",
            "すれば" to "conditional", "される" to "passive", "させる" to "causative",
            "しません" to "polite+negative", "したい" to "desiderative")) addV(s, "する", tag)
        /**
         * Kana forms of 来る are rebuilt with the kanji spelling: きた → 来る.
         */
        for ((s, tag) in listOf("きた" to "past", "きて" to "te", "こない" to "negative",
            "きます" to "polite", "きました" to "polite+past",
            "こよう" to "volitional")) addV(s, "来る", tag)
        // auxiliaries after the te-form
        for (s in listOf("いる" to "ている", "いた" to "ていた",
            "ある" to "てある", "おく" to "ておく", "しまう" to "てしまう", "しまった" to "てしまった",
            "くる" to "てくる", "いく" to "ていく",
            "みる" to "てみる", "もらう" to "てもらう", "くれる" to "てくれる", "あげる" to "てあげる",
            "る" to "てる")) {                                             // 食べてる
            // These strip only the auxiliary and leave the て or で, so the te rules continue the
            // chain: 食べている → 食べて → 食べる. These rules carry no class gate.
            add(Rule("て" + s.first, "て", s.second)); add(Rule("で" + s.first, "で", s.second))
        }
        /**
         * Contracted てしまう and ておく forms return to a bare て or で for the te rules to handle: 食べちゃう
         * → 食べて.
         */
        add(Rule("ちゃう", "て", "てしまう")); add(Rule("ちゃった", "て", "てしまう+past"))
        add(Rule("ちまう", "て", "てしまう")); add(Rule("ちまっ", "て", "てしまう"))
        add(Rule("じゃう", "で", "てしまう")); add(Rule("じゃった", "で", "てしまう+past"))
        add(Rule("じまう", "で", "てしまう"))
        add(Rule("とく", "て", "ておく")); add(Rule("といた", "て", "ておく+past"))
        add(Rule("どく", "で", "ておく"))
        /**
         * Obligation and colloquial negatives rebuild ない, which the negative rules can then reduce
         * further: 食べなきゃ → 食べない → 食べる.
         */
        addV("なきゃ", "ない", "obligation"); addV("なくちゃ", "ない", "obligation")   // 食べなきゃ
        addV("ねば", "ない", "obligation"); addV("なくては", "ない", "obligation")
        addV("ねえ", "ない", ""); addV("ねー", "ない", "")                     // 食べねえ
        addV("き", "い", "attributive")                                    // 高き
        // spoken contractions of the conditional: 〜りゃ < 〜れば etc.
        for (i in listOf("りゃ" to "れば", "きゃ" to "けば", "しゃ" to "せば",
            "ぎゃ" to "げば", "にゃ" to "ねば", "びゃ" to "べば", "みゃ" to "めば",
            "ちゃ" to "てば")) add(Rule(i.first, i.second, "conditional"))

        // conditional and listing built on the past forms: 書いたら, 書いたり
        for ((past, base) in listOf("った" to "う", "った" to "つ", "った" to "る",
            "いた" to "く", "いだ" to "ぐ", "んだ" to "ぬ", "んだ" to "ぶ", "んだ" to "む",
            "た" to "る", "行った" to "行く", "いった" to "いく", "かった" to "い",
            "きた" to "来る", "した" to "する", "した" to "す")) {
            // For "んだ", the stem is "ん" and voiced is true, giving "んだら"; for "た" the stem is
            // empty, so the rules are just "たら" and "たり".
            val stem = past.dropLast(1)
            val voiced = past.endsWith("だ")
            // A bare た past is the ichidan one, so that case gets the ICHIDAN gate.
            if (past == "た") {
                addIchidanRule(stem + "たら", base, "conditional+past")
                addIchidanRule(stem + "たり", base, "listing")
            } else {
                addV(stem + (if (voiced) "だら" else "たら"), base, "conditional+past")
                addV(stem + (if (voiced) "だり" else "たり"), base, "listing")
            }
        }
        /**
         * Each あ-row kana is prefixed to なかった: "か" gives "かなかった" to "く". The loop below drops the
         * final た and appends たら or たり, so 書かなかったら → 書く.
         */
        val negativePasts = listOf("なかった" to "ない", "なかった" to "る") +
            listOf("わ" to "う", "か" to "く", "が" to "ぐ", "さ" to "す",
                "た" to "つ", "な" to "ぬ", "ば" to "ぶ", "ま" to "む", "ら" to "る")
                .map { (a, u) -> a + "なかった" to u }
        for ((past, base) in negativePasts) {
            if (base == "る") {
                addIchidanRule(past.dropLast(1) + "たら", base, "conditional+negative+past")
                addIchidanRule(past.dropLast(1) + "たり", base, "negative+listing")
            } else {
                addV(past.dropLast(1) + "たら", base, "conditional+negative+past")
                addV(past.dropLast(1) + "たり", base, "negative+listing")
            }
        }
        for ((a, u) in listOf("わ" to "う", "か" to "く", "が" to "ぐ", "さ" to "す",
            "た" to "つ", "な" to "ぬ", "ば" to "ぶ", "ま" to "む", "ら" to "る")) {
            // Short causative-passive: 書かされる → 書く.
            addV(a + "される", u, "causative+passive")
            addV(a + "された", u, "causative+passive+past")
        }

        // compound auxiliaries on the masu-stem
        for ((word, tag) in listOf(
            "すぎる" to "excess", "すぎ" to "excess",
            "やすい" to "easy", "にくい" to "difficult",
            "はじめる" to "start", "はじめた" to "start+past", "だす" to "start",
            "つづける" to "continue",
            "おわる" to "finish", "なおす" to "redo",
            "あう" to "each-other", "かける" to "partway",
            "そう" to "appearance")) {
            for ((i, u) in listOf("き" to "く", "ぎ" to "ぐ", "し" to "す", "ち" to "つ",
                "に" to "ぬ", "び" to "ぶ", "み" to "む", "り" to "る", "い" to "う")) {
                // Each auxiliary gets nine godan masu-stem variants plus one ichidan rule: 書きすぎる →
                // 書く, 食べすぎる → 食べる.
                addV(i + word, u, tag)
            }
            addIchidanRule(word, "る", tag)
        }
        addV("すぎる", "い", "excess"); addV("すぎ", "い", "excess")               // 高すぎる
        addV("そう", "い", "appearance")             // 高そう
        addRule("じまった", "で", "てしまう+past")     // 飛んじまった
        /**
         * Ungated and rebuilt with nothing: 勉強する → 勉強. The length check in deinflect stops a bare
         * する from being reduced to an empty form.
         */
        addRule("する", "", "する")               // 勉強する
        /**
         * Strips べき and leaves the dictionary form before it: 食べるべき → 食べる.
         */
        addRule("べき", "", "should")                  // 食べるべき
        addV("すべき", "する", "should")
        for ((i, u) in listOf("わ" to "う", "か" to "く", "が" to "ぐ", "さ" to "す",
            "た" to "つ", "な" to "ぬ", "ば" to "ぶ", "ま" to "む", "ら" to "る")) {
            // Contracted negative: 書かん → 書く.
            addV(i + "ん", u, "negative")                              // 書かん
        }
        addV("せん", "する", "negative")                                       // せん
        addV("こん", "来る", "negative")                                         // こん
        for ((i, u) in listOf("き" to "く", "ぎ" to "ぐ", "ち" to "つ", "に" to "ぬ",
            "び" to "ぶ", "み" to "む", "り" to "る")) {
            addV(i + "て", u, "te")                                // 聞きて
        }
        addIchidanRule("ず", "る", "negative")                       // 食べず
        addV("せず", "する", "negative")
        addV("こず", "来る", "negative")
        addV("来ず", "来る", "negative")
        /**
         * Restores the ら that was contracted to ん: 分かんなきゃ → 分からない, which the あ-row negative rule
         * then takes to 分かる.
         */
        add(Rule("んなきゃ", "らない", "obligation"))                      // 分かんなきゃ
        add(Rule("んなくちゃ", "らない", "obligation"))
        // causative + humble auxiliary
        addV("させていただく", "する", "causative+humble")
        addIchidanRule("させていただく", "る", "causative+humble")
        for ((i, u) in listOf("わ" to "う", "か" to "く", "が" to "ぐ", "さ" to "す",
            "た" to "つ", "な" to "ぬ", "ば" to "ぶ", "ま" to "む", "ら" to "る")) {
            addV(i + "せていただく", u, "causative+humble")
        }
    }

    /**
     * Adds a rule with an explicit gate, or with no gate when classes is omitted.
     */
    private fun MutableList<Rule>.addRule(from: String, to: String, tag: String,
        notAfter: Set<String> = emptySet(), classes: Set<String>? = null) =
        add(Rule(from, to, tag, notAfter, classes))

    // The word classes of the base follow from the ending it is rebuilt with.
    private fun MutableList<Rule>.addV(from: String, to: String, tag: String,
        notAfter: Set<String> = emptySet()) = add(Rule(from, to, tag, notAfter,
        when (to) {
            "い" -> ADJ
            "いく", "行く" -> IKU
            "する" -> SURU
            "ない" -> NAI
            "来る" -> KURU
            else -> GODAN[to] ?: error("no class for $to")
        }))

    /**
     * Gates the result to ICHIDAN whatever the rebuilt ending is.
     */
    private fun MutableList<Rule>.addIchidanRule(from: String, to: String,
        tag: String, notAfter: Set<String> = emptySet()) = add(Rule(from, to, tag, notAfter, ICHIDAN))

    /**
     * One dictionary hit. tags list the rule steps in order from the surface form inward; classes
     * comes from the last rule applied, not from an intersection along the path.
     */
    data class Candidate(
        val base: String,
        val tags: List<String>,
        val entry: DictEntry,
        /** Word-class gate from the final rule that produced this base
         *  (null = no constraint). */
        val classes: Set<String>? = null,
    )

    /**
     * A pending form on the search stack, with the path tags and the gate that the step producing
     * it imposed.
     */
    private data class Node(val form: String, val tags: List<String>, val classes: Set<String>?)

    /**
     * All dictionary-backed base forms reachable from [word] in at most
     * [maxDepth] rule steps, each with the tags of the path that produced it.
     */
    fun deinflect(word: String, dict: Dict, maxDepth: Int = 8): List<Candidate> {
        // All hits are collected, so the same entry can appear several times when different tag
        // paths reach it.
        val results = ArrayList<Candidate>()
        // dedup key: form, tag history and class gate
        val seen = HashSet<String>()
        // Used as a stack through addLast and removeLast, so the search is depth-first and the
        // order of results follows the order of RULES.
        val stack = ArrayDeque<Node>()
        // The start node has no tags and no gate, so a word that is already in the dictionary
        // comes back with an empty tag list.
        stack.addLast(Node(word, emptyList(), null))
        while (stack.isNotEmpty()) {
            val (form, tags, c) = stack.removeLast()
            // The gate is represented by its hash code, with 0 for null; the same form reached by
            // a different tag path is still explored.
            if (!seen.add("$form$SEP${tags.joinToString(TAG_SEP)}$SEP${c?.hashCode() ?: 0}")) continue
            // Nodes with exactly maxDepth tags are still looked up and expanded; their children
            // are pushed but dropped here when they are popped, so with the default of 8 at most 8
            // steps apply.
            if (tags.size > maxDepth) continue
            // The class gate is not checked here; it is only carried on the Candidate.
            for (entry in dict.candidates(form)) {
                results.add(Candidate(form, tags, entry, c))
            }
            for (r in RULES) {
                // The rebuilt form must keep at least one character: "ます" → "る" leaves length 1
                // and passes, while "する" → "" leaves 0 and is skipped.
                if (!form.endsWith(r.from) ||
                            form.length - r.from.length + r.to.length < 1) continue
                val stem = form.dropLast(r.from.length)
                // Example: for 来てくれる and the potential れる rule, the stem 来てく ends with てく, so the
                // rule is skipped.
                if (r.notAfter.any { stem.endsWith(it) }) continue
                // The new gate replaces the previous one rather than combining with it.
                stack.addLast(Node(stem + r.to, tags + r.tag, r.classes))
            }
        }
        return results
    }

    private const val SEP = "\u0000"
    /**
     * Separate field and tag separators mean that tag lists ["a","b"] and ["ab"] produce different
     * dedup keys.
     */
    private const val TAG_SEP = "\u0001"
}
