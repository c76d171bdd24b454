/*
 * Turns exam JSON into a tree of Exam, Section, Mondai, Group and Question, and scores answers
 * against a map of qkey to correct choice. It also groups sections into timed blocks and keeps
 * local answer and attempt state in Progress. Question keys come from qkey and link every part:
 * writtenQuestions and Block.qkeys build them from the tree, and score looks them up in the
 * answers that Progress.answersFor returns. Progress keeps the newest row per key by comparing
 * `t`. set and setAttempt also queue rows as pending until acknowledge or acknowledgeAttempts
 * drops them. toJson and fromJson persist all four maps, and parseServer, parseServerAttempts,
 * rowsToJson and attemptsToJson convert to and from the server's JSON shapes.
 */
package com.jalnonia

import org.json.JSONArray
import org.json.JSONObject

/** Model, parsing and scoring for JLPT mock exams, plus local answer and
 *  attempt state. */
object Jlpt {

    /** Key of one question: "<sectionId>-m<mondai>-q<n>". */
    fun qkey(sectionId: String, mondai: Int, n: Int): String =
        "$sectionId-m$mondai-q$n"

    // ---------------------------------------------------------------- model

    data class ExamMeta(
        val id: String,
        val label: String,
        val hasExpl: Boolean,
        /** qkey -> correct choice; empty when the manifest has no `key`. */
        val key: Map<String, Int> = emptyMap(),
    )

    /**
     * The `expl` map is keyed by the same qkey strings that writtenQuestions produces, so a
     * question's explanations are found with qkey(section, mondai, question).
     */
    data class Exam(
        val id: String,
        val label: String,
        val sections: List<Section>,
        val expl: Map<String, List<String>>,   // qkey -> explanations
    ) {
        /**
         * Delegates to the top-level qkey, using the mondai's `n` and the question's `n`, not
         * their list positions.
         */
        fun qkey(section: Section, mondai: Mondai, q: Question) =
            Jlpt.qkey(section.id, mondai.n, q.n)

        /** All non-audio questions in order, paired with their key. */
        fun writtenQuestions(): List<Pair<String, Question>> =
            sections.filter { !it.audio }.flatMap { s ->
                s.mondai.flatMap { m -> m.groups.flatMap { g -> g.qs.map { qkey(s, m, it) to it } } }
            }
    }

    /**
     * A `timeMin` of 0 or less makes the section untimed, and blocks() then folds it into the
     * previous block. Sections with `audio` set are left out of writtenQuestions, so score(exam,
     * ...) never counts them.
     */
    data class Section(
        val id: String,
        val title: String,
        val timeMin: Int,
        val audio: Boolean,
        val mondai: List<Mondai>,
    )

    data class Mondai(
        val n: Int,
        val inst: String,
        val groups: List<Group>,
    )

    data class Group(
        val intro: String?,
        val passage: String?,
        val img: String?,
        val qs: List<Question>,
    )

    /**
     * `a` is the correct choice. When the JSON has no `a` it parses as 0, and since score treats
     * an answer of 0 as unanswered, no answer can ever match such a question.
     */
    data class Question(
        val n: Int,
        val stem: String,
        val choices: List<String>,
        val nc: Int,    // declared choice count, from `nc`
        val a: Int,
        val img: String?,
    ) {
        /** Number of choices: the choices list when present, otherwise `nc`. */
        val choiceCount: Int get() = if (choices.isNotEmpty()) choices.size else nc
    }

    // ----------------------------------------------------------------- parse

    fun parseManifest(json: String): List<ExamMeta> {
        // Throws if the text is not a JSON array or if an element lacks `id`; `label` falls back
        // to the id.
        val arr = JSONArray(json)
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val key = HashMap<String, Int>()
            o.optJSONObject("key")?.let { ko ->
                val keys = ko.keys()
                // A non-numeric key value becomes 0 through the optInt default; that entry still
                // counts toward the total but can never be answered correctly.
                while (keys.hasNext()) { val k = keys.next(); key[k] = ko.optInt(k, 0) }
            }
            ExamMeta(o.getString("id"), o.optString("label", o.getString("id")),
                o.optBoolean("expl", false), key)
        }
    }

    /**
     * Only the root `id`, each section `id`, each mondai `n` and each question `n` are required,
     * and a missing one throws. Any absent array (`sections`, `mondai`, `groups`, `qs`, `c`)
     * becomes an empty list.
     */
    fun parseExam(json: String): Exam {
        val root = JSONObject(json)
        val sections = root.optJSONArray("sections")?.let { sa ->
            (0 until sa.length()).map { si ->
                val s = sa.getJSONObject(si)
                val mondai = s.optJSONArray("mondai")?.let { ma ->
                    (0 until ma.length()).map { mi ->
                        val m = ma.getJSONObject(mi)
                        val groups = m.optJSONArray("groups")?.let { ga ->
                            (0 until ga.length()).map { gi ->
                                val g = ga.getJSONObject(gi)
                                val qs = g.optJSONArray("qs")?.let { qa ->
                                    (0 until qa.length()).map { qi ->
                                        val q = qa.getJSONObject(qi)
                                        // An empty list here makes choiceCount fall back to `nc`,
                                        // for questions whose choices are not printed as text.
                                        val choices = q.optJSONArray("c")?.let { ca ->
                                            (0 until ca.length()).map { ci -> ca.getString(ci) }
                                        } ?: emptyList()
                                        Question(
                                            n = q.getInt("n"),
                                            stem = q.optString("stem", ""),
                                            choices = choices,
                                            nc = q.optInt("nc", 0),
                                            a = q.optInt("a", 0),
                                            img = q.optString("img", "").ifEmpty { null },
                                        )
                                    }
                                } ?: emptyList()
                                // Optional strings go through ifEmpty, so an absent field and an
                                // empty string both end up as null.
                                Group(
                                    intro = g.optString("intro", "").ifEmpty { null },
                                    passage = g.optString("passage", "").ifEmpty { null },
                                    img = g.optString("img", "").ifEmpty { null },
                                    qs = qs,
                                )
                            }
                        } ?: emptyList()
                        Mondai(m.getInt("n"), m.optString("inst", ""), groups)
                    }
                } ?: emptyList()
                // A missing `time` gives 0, which marks the section as untimed for blocks().
                Section(s.getString("id"), s.optString("title", s.getString("id")),
                    s.optInt("time", 0), s.optBoolean("audio", false), mondai)
            }
        } ?: emptyList()

        val expl = HashMap<String, List<String>>()
        root.optJSONObject("expl")?.let { eo ->
            val keys = eo.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                // Values under `expl` that are not arrays are skipped; non-string items inside an
                // array are read with optString.
                val arr = eo.optJSONArray(k) ?: continue
                expl[k] = (0 until arr.length()).map { arr.optString(it, "") }
            }
        }
        return Exam(root.getString("id"), root.optString("label", root.getString("id")), sections, expl)
    }

    // ----------------------------------------------------------------- score

    data class Score(val answered: Int, val correct: Int, val total: Int)

    /**
     * Builds the key from the written questions only. If two questions produce the same qkey,
     * associate keeps the later one, so that question is counted once.
     */
    fun score(exam: Exam, answers: Map<String, Int>): Score =
        score(exam.writtenQuestions().associate { (key, q) -> key to q.a }, answers)

    /** Score answers against a qkey -> correct choice map; 0 counts as unanswered. */
    fun score(key: Map<String, Int>, answers: Map<String, Int>): Score {
        // Walks the key, not the answers: answers whose keys are not in the key are ignored, and
        // total is always key.size. Example: key {A:2, B:3, C:1} with answers {A:2, B:1, D:4}
        // gives answered 2, correct 1, total 3.
        var answered = 0; var correct = 0
        for ((k, a) in key) {
            val given = answers[k] ?: 0
            if (given != 0) { answered++; if (given == a) correct++ }
        }
        return Score(answered, correct, key.size)
    }

    // ------------------------------------------------------------- attempts

    /** Start/end state of one block of an exam, keyed by exam and block id. */
    data class Attempt(
        val exam: String,
        val block: String,
        val s: Long,   // start, epoch ms; 0 = never started
        val e: Long,   // end, epoch ms; 0 = not submitted
        val t: Long,   // update time, wins merges
    ) {
        /**
         * Running needs a start and no end. Any positive `e` counts as submitted whatever `s` is,
         * and used() then measures up to `e`, not up to now.
         */
        val running get() = s > 0 && e == 0L
        val submitted get() = e > 0

        /** Deadline computed from the start time. */
        fun deadline(minutes: Int) = s + minutes * 60_000L

        /** Elapsed ms, frozen at submission. */
        fun used(now: Long) = (if (e > 0) e else now) - s
    }

    /** A group of sections taken together under one time limit. */
    data class Block(
        val id: String,
        val title: String,
        val minutes: Int,
        val sections: List<Section>,
    ) {
        /**
         * Computed once on first use. Unlike writtenQuestions it includes audio sections, and the
         * keys follow section, mondai, group and question order.
         */
        val qkeys: List<String> by lazy {
            sections.flatMap { s -> s.mondai.flatMap { m ->
                m.groups.flatMap { g -> g.qs.map { qkey(s.id, m.n, it.n) } } } }
        }
        /**
         * Membership is checked by section id only, not by whole-object equality.
         */
        fun contains(s: Section) = sections.any { it.id == s.id }
    }

    // ---------------------------------------------------------------- state

    /** One row of answer state; `a == 0` means no answer. */
    data class Row(val exam: String, val qkey: String, val a: Int, val t: Long)

    /** Answers and attempts, with pending changes not yet acknowledged. */
    class Progress {
        /**
         * Maps exam to qkey to the pair (choice, t). Rows with choice 0 stay stored, so a cleared
         * answer keeps its timestamp for later merges; answersFor filters them out.
         */
        private val answers = HashMap<String, HashMap<String, Pair<Int, Long>>>()
        /**
         * Keyed "exam|qkey". In a LinkedHashMap, writing a key again replaces the row but keeps
         * the key's first insertion position.
         */
        private val pending = LinkedHashMap<String, Row>()   // answered, not yet acknowledged
        private val attempts = HashMap<String, Attempt>()
        /**
         * Keyed "exam|block" and kept in the same way as `pending`.
         */
        private val pendingAtt = LinkedHashMap<String, Attempt>()

        /**
         * Returns 0 for an unknown exam or question, the same value that a cleared answer has.
         */
        fun answer(exam: String, qkey: String) = answers[exam]?.get(qkey)?.first ?: 0

        fun answersFor(exam: String): Map<String, Int> =
            answers[exam].orEmpty().filterValues { it.first != 0 }.mapValues { it.value.first }

        /** Record an answer locally and queue it as pending. */
        fun set(exam: String, qkey: String, a: Int, now: Long): Row {
            val row = Row(exam, qkey, a, now)
            // merge can keep an existing entry whose `t` is equal or newer, but the row below is
            // queued as pending either way.
            merge(row)
            pending["$exam|$qkey"] = row
            return row
        }

        /** Merge one row trusting its `t`; a row only replaces an older one
         *  (strictly greater `t`). */
        fun merge(row: Row) {
            val qs = answers.getOrPut(row.exam) { HashMap() }
            val current = qs[row.qkey]
            // The comparison is strict, so replaying the same row does nothing. With a stored
            // t=100, an incoming t=100 is ignored and t=101 replaces it.
            if (current != null && row.t <= current.second) return
            qs[row.qkey] = Pair(row.a, row.t)
        }

        fun pendingRows(): List<Row> = pending.values.toList()

        fun attempt(exam: String, block: String) = attempts["$exam|$block"]
        fun attemptsFor(exam: String) = attempts.values.filter { it.exam == exam }

        fun setAttempt(a: Attempt) {
            mergeAttempt(a)
            pendingAtt["${a.exam}|${a.block}"] = a
        }

        fun mergeAttempt(a: Attempt) {
            val k = "${a.exam}|${a.block}"
            val current = attempts[k]
            // The same strict newest-`t` rule as merge, applied per exam and block.
            if (current != null && a.t <= current.t) return
            attempts[k] = a
        }

        fun pendingAttempts(): List<Attempt> = pendingAtt.values.toList()

        fun acknowledgeAttempts(rows: List<Attempt>) {
            for (r in rows) {
                val k = "${r.exam}|${r.block}"
                val current = pendingAtt[k] ?: continue
                // Removed only when the acknowledged version is at least as new as the queued one,
                // so an attempt updated after it was sent stays pending.
                if (current.t <= r.t) pendingAtt.remove(k)
            }
        }

        /** Drop pending rows acknowledged at the same or a newer version. A row
         *  re-answered since keeps its newer one. */
        fun acknowledge(rows: List<Row>) {
            for (r in rows) {
                val k = "${r.exam}|${r.qkey}"
                val current = pending[k] ?: continue
                // Example: a pending row with t=200 stays after an acknowledgement with t=150, and
                // is removed by one with t=200 or later.
                if (current.t <= r.t) pending.remove(k)
            }
        }

        /**
         * Writes the object {answers:{exam:{qkey:{a,t}}}, pending:[...], attempts:[...],
         * pendingAttempts:[...]}, which is the shape fromJson reads back.
         */
        fun toJson(): String {
            val o = JSONObject()
            val a = JSONObject()
            for ((exam, qs) in answers) {
                val e = JSONObject()
                for ((k, v) in qs) e.put(k, JSONObject().put("a", v.first).put("t", v.second))
                a.put(exam, e)
            }
            o.put("answers", a)
            val p = JSONArray()
            for (r in pending.values) p.put(JSONObject().put("exam", r.exam).put("qkey", r.qkey)
                .put("a", r.a).put("t", r.t))
            o.put("pending", p)
            o.put("attempts", attemptsJsonArray(attempts.values))
            o.put("pendingAttempts", attemptsJsonArray(pendingAtt.values))
            return o.toString()
        }

        companion object {
            /**
             * Writes each attempt as {exam, block, s, e, t}; both toJson and attemptsToJson use
             * it.
             */
            private fun attemptsJsonArray(rows: Collection<Attempt>): JSONArray =
                JSONArray().apply {
                    for (r in rows) put(JSONObject().put("exam", r.exam).put("block", r.block)
                        .put("s", r.s).put("e", r.e).put("t", r.t))
                }

            private fun parseAttemptArray(arr: JSONArray): List<Attempt> =
                (0 until arr.length()).mapNotNull { i ->
                    val o = arr.optJSONObject(i) ?: return@mapNotNull null
                    // optString defaults to "", so entries missing `exam` or `block` are dropped
                    // by takeIf; missing times become 0.
                    Attempt(o.optString("exam"), o.optString("block"),
                        o.optLong("s"), o.optLong("e"), o.optLong("t"))
                        .takeIf { it.exam.isNotEmpty() && it.block.isNotEmpty() }
                }

            /** Server attempts shape: {exam: {block: {s,e,t}}}. */
            fun parseServerAttempts(json: String): List<Attempt> {
                // Malformed JSON throws here, because unlike fromJson there is no catch.
                val o = JSONObject(json)
                val out = ArrayList<Attempt>()
                for (exam in o.keys()) {
                    val blocks = o.optJSONObject(exam) ?: continue
                    for (block in blocks.keys()) {
                        val d = blocks.optJSONObject(block) ?: continue
                        // Missing times become 0, and an attempt with t=0 loses to any attempt
                        // already stored in mergeAttempt.
                        out += Attempt(exam, block, d.optLong("s"), d.optLong("e"), d.optLong("t"))
                    }
                }
                return out
            }

            fun attemptsToJson(rows: List<Attempt>): String =
                JSONObject().put("rows", attemptsJsonArray(rows)).toString()

            /** Server answers shape: {exam: {qkey: {a,t}}}. */
            fun parseServer(json: String): List<Row> {
                val o = JSONObject(json)
                val out = ArrayList<Row>()
                for (exam in o.keys()) {
                    val qs = o.optJSONObject(exam) ?: continue
                    for (k in qs.keys()) {
                        val d = qs.optJSONObject(k) ?: continue
                        // Missing fields become a=0 and t=0. Such a row reads as unanswered and
                        // loses to any row already stored.
                        out += Row(exam, k, d.optInt("a"), d.optLong("t"))
                    }
                }
                return out
            }

            /** Body: {rows:[{exam,qkey,a,t}]}. */
            fun rowsToJson(rows: List<Row>): String {
                val arr = JSONArray()
                for (r in rows) arr.put(JSONObject().put("exam", r.exam).put("qkey", r.qkey)
                    .put("a", r.a).put("t", r.t))
                return JSONObject().put("rows", arr).toString()
            }

            /**
             * Null, empty or unparseable input gives an empty Progress instead of an exception.
             */
            fun fromJson(json: String?): Progress {
                val p = Progress()
                if (json.isNullOrEmpty()) return p
                val o = try { JSONObject(json) } catch (_: Exception) { return p }
                o.optJSONObject("answers")?.let { a ->
                    for (exam in a.keys()) {
                        val qs = a.optJSONObject(exam) ?: continue
                        for (k in qs.keys()) {
                            val d = qs.optJSONObject(k) ?: continue
                            // Stored answers go through merge, so if an exam and qkey appeared
                            // twice the newer `t` would win.
                            p.merge(Row(exam, k, d.optInt("a"), d.optLong("t")))
                        }
                    }
                }
                o.optJSONArray("pending")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val d = arr.optJSONObject(i) ?: continue
                        val r = Row(d.optString("exam"), d.optString("qkey"), d.optInt("a"), d.optLong("t"))
                        // Pending rows are written straight into the queue without merging, and
                        // any row with an empty exam or qkey is discarded.
                        if (r.exam.isNotEmpty() && r.qkey.isNotEmpty()) p.pending["${r.exam}|${r.qkey}"] = r
                    }
                }
                o.optJSONArray("attempts")?.let { for (a in parseAttemptArray(it)) p.mergeAttempt(a) }
                // Pending attempts are also restored straight into the queue; parseAttemptArray
                // has already removed entries with no exam or block.
                o.optJSONArray("pendingAttempts")?.let { for (a in parseAttemptArray(it)) p.pendingAtt["${a.exam}|${a.block}"] = a }
                return p
            }
        }
    }

    /** Groups sections into blocks: the first section and every section with a
     *  time limit start a new block; untimed sections join the preceding one. */
    fun blocks(sections: List<Section>): List<Block> {
        val groups = ArrayList<ArrayList<Section>>()
        for (s in sections) {
            // Example: vocab(30), grammar(0), reading(0), listening(40) gives two blocks,
            // vocab・grammar・reading with 30 minutes and listening with 40. The first section
            // always opens a block, even when it is untimed.
            if (groups.isNotEmpty() && s.timeMin <= 0) groups.last().add(s)
            else groups.add(arrayListOf(s))
        }
        // The block takes its id and minutes from its first section only; its title joins the
        // short titles of all its sections with "・".
        return groups.map { g ->
            Block(g.first().id, g.joinToString("・") { shortTitle(it) },
                g.first().timeMin, g)
        }
    }

    /** Short title of a section, by its id. */
    fun shortTitle(s: Section): String = when (s.id) {
        "listening" -> "聴解"
        "vocab" -> "文字・語彙"
        "grammar" -> "文法"
        "reading" -> "読解"
        else -> s.title
    }
}
