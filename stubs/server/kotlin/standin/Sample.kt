/*
 * Fills a data folder one area at a time and returns that same folder. Each library item gets an
 * item.json and cover images. Every episode goes through episode, which either copies a media file
 * and its peaks, or makes a six-second tone of unsigned 8-bit samples at 8000 per second. That
 * tone is wrapped in a 44-byte WAV header, and its OPK1 peaks come from the same samples. Each
 * episode gets the same three subtitle cues in ja and en, starting two seconds apart. Each news
 * ruby span points at the first place its base appears in the text.
 */
package standin

// Stand-in server, sample data folder for the start runner and tests: one user (mika / sakura),
// a series with two seasons, a film, a podcast, two news sources, a JLPT exam, a book, a series
// dictionary and an AI model. Everything is generated here; media files are short WAV tones
// unless stubs/server/media/ holds sample.mp4 (video) or sample.m4a (audio), which are copied
// with their peaks (sample.mp4.pk: OPK1 of the file's own audio). The film has its own, film.mp4,
// three minutes long, so that a position part-way through is far enough from the end to resume.

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

object Sample {
    const val USER = "mika"
    const val PASSWORD = "sakura"

    private val mediaDir = File("stubs/server/media")

    fun write(dir: File): File {
        dir.mkdirs()
        File(dir, "users.json").writeText(JSONObject().put(USER, PASSWORD).put("ren", "tsuki").toString())
        File(dir, "ai.json").writeText(JSONObject().put("provider", "stand-in").put("model", "explainer-1").toString())
        series(dir); film(dir); podcast(dir); news(dir); jlpt(dir); book(dir)
        Wiki.sample(dir)
        DictSourceFiles.sample(dir)
        return dir
    }

    // ------------------------------------------------------------ library

    private val lines = listOf(
        "今日はいい天気ですね。" to "Nice weather today.",
        "星がきれいに見えます。" to "The stars look beautiful.",
        "明日また会いましょう。" to "Let's meet again tomorrow.",
    )

    private fun series(dir: File) {
        val d = File(dir, "library/hoshi").apply { mkdirs() }
        val eps = JSONObject()
        val all = listOf(1 to 1, 1 to 2, 1 to 3, 2 to 1, 2 to 2)
        all.forEachIndexed { i, (s, e) ->
            val base = "S%02dE%02d".format(s, e)
            eps.put(base, JSONObject().put("titleEn", "Night ${i + 1}").put("titleJa", "第${i + 1}夜")
                .put("airDate", "2024-04-%02d".format(i + 1)).put("openingSec", 0).put("endingSec", 5)
                .put("locales", JSONObject().put("ja", JSONObject().put("title", "第${i + 1}夜"))))
            episode(d, base, video = true, seed = i)
            File(d, "$base.jpg").writeBytes(Images.placeholder(THUMB_W, THUMB_H, 0x203a6b + i * 0x101010, 0xf2c14e))
        }
        File(d, "item.json").writeText(JSONObject().put("type", "series").put("titleEn", "Star Journey").put("titleJa", "星の旅")
            .put("synopsis", "Two friends cross the night sky on a paper train.")
            .put("locales", JSONObject()
                .put("en", JSONObject().put("title", "Star Journey").put("synopsis", "Two friends cross the night sky on a paper train."))
                .put("ja", JSONObject().put("title", "星の旅").put("synopsis", "二人の友だちが紙の汽車で夜空をわたる。")))
            .put("episodes", eps).toString(1))
        File(d, "cover.jpg").writeBytes(Images.placeholder(320, 480, 0x1d3557, 0xf1faee))
        File(d, "banner.jpg").writeBytes(Images.placeholder(960, 360, 0x14213d, 0xfca311))
        File(dir, "dict").mkdirs()
        File(dir, "dict/hoshi.json").writeText(JSONArray()
            .put(JSONObject().put("term", "星").put("reading", "ほし").put("meaning", "star").put("pos", "noun"))
            .put(JSONObject().put("term", "汽車").put("reading", "きしゃ").put("meaning", "steam train").put("pos", "noun"))
            .put(JSONObject().put("term", "天気").put("reading", "てんき").put("meaning", "weather").put("pos", "noun"))
            .toString(1))
    }

    private fun film(dir: File) {
        val d = File(dir, "library/umi").apply { mkdirs() }
        episode(d, "S01E01", video = true, seed = 7, media = "film.mp4")
        File(d, "item.json").writeText(JSONObject().put("type", "MOVIE").put("titleEn", "Afternoon by the Sea").put("titleJa", "海辺の午後")
            .put("locales", JSONObject()
                .put("en", JSONObject().put("title", "Afternoon by the Sea").put("synopsis", "A girl spends one summer afternoon at her grandmother's seaside shop."))
                .put("ja", JSONObject().put("title", "海辺の午後").put("synopsis", "少女が祖母の海辺の店で夏の午後を過ごす。")))
            .toString(1))
        File(d, "cover.jpg").writeBytes(Images.placeholder(320, 480, 0x2a9d8f, 0xe9c46a))
    }

    private fun podcast(dir: File) {
        val d = File(dir, "library/kotoba").apply { mkdirs() }
        episode(d, "S01E01", video = false, seed = 11)
        episode(d, "S01E02", video = false, seed = 12)
        File(d, "item.json").writeText(JSONObject().put("type", "podcast").put("titleEn", "Word Time").put("titleJa", "ことばの時間")
            .put("synopsis", "Short talks about everyday Japanese words.").toString(1))
        File(d, "cover.jpg").writeBytes(Images.placeholder(320, 320, 0x6a4c93, 0xffca3a))
    }

    /** A media file with ja/en subtitles, plus its peaks. */
    private fun episode(d: File, base: String, video: Boolean, seed: Int, media: String = if (video) "sample.mp4" else "sample.m4a") {
        val real = File(mediaDir, media)
        if (real.isFile) {
            real.copyTo(File(d, "$base.${real.extension}"), true)
            // its peaks, made from its own audio beside it (sample.mp4.pk)
            File(mediaDir, "${real.name}.pk").takeIf { it.isFile }?.copyTo(File(d, "$base.pk"), true)
        } else {
            val pcm = tone(6, seed)
            File(d, "$base.wav").writeBytes(wav(pcm))
            File(d, "$base.pk").writeBytes(peaks(pcm))
        }
        File(d, "$base.ja.srt").writeText(srt(lines.map { it.first }))
        File(d, "$base.en.srt").writeText(srt(lines.map { it.second }))
    }

    private fun srt(texts: List<String>) = texts.mapIndexed { i, t ->
        "${i + 1}\n00:00:0${i * 2},100 --> 00:00:0${i * 2 + 1},900\n$t\n"
    }.joinToString("\n")

    private const val RATE = 8000

    /** 8-bit unsigned mono PCM: a tone spoken in 1.6 s bursts, one per subtitle cue. */
    private fun tone(seconds: Int, seed: Int) = ByteArray(RATE * seconds) { i ->
        val t = i.toDouble() / RATE
        val on = t % 2.0 in 0.1..1.7
        val amp = if (on) 60 + 10 * (seed % 5) + 30 * sin(PI * (t % 2.0) / 1.8) else 0.0
        (128 + amp * sin(2 * PI * (220 + 20 * seed) * t)).toInt().coerceIn(0, 255).toByte()
    }

    private fun wav(pcm: ByteArray): ByteArray {
        val b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(RATE).putInt(RATE).putShort(1).putShort(8)
        b.put("data".toByteArray()).putInt(pcm.size)
        return b.array() + pcm
    }

    /** OPK1: 50 ms buckets, the loudest sample of each as 0..255. */
    private fun peaks(pcm: ByteArray): ByteArray {
        val per = RATE / 20
        val values = ByteArray((pcm.size + per - 1) / per) { k ->
            var m = 0
            for (i in k * per until minOf(pcm.size, (k + 1) * per)) m = maxOf(m, abs((pcm[i].toInt() and 0xff) - 128))
            (m * 2).coerceAtMost(255).toByte()
        }
        val b = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN)
        b.put("OPK1".toByteArray()).putShort(50).putInt(values.size)
        return b.array() + values
    }

    // ------------------------------------------------------------ news

    private fun block(text: String, vararg ruby: Triple<String, String, Int>): JSONObject {
        // ruby: (base, reading, occurrence) -> [start, length, reading]
        val arr = JSONArray()
        ruby.forEach { (base, reading, _) -> val i = text.indexOf(base); if (i >= 0) arr.put(JSONArray().put(i).put(base.length).put(reading)) }
        return JSONObject().put("text", text).put("ruby", arr)
    }

    private fun news(dir: File) {
        val town = File(dir, "news/machi").apply { mkdirs() }
        File(town, "source.json").writeText(JSONObject().put("name", "まちのニュース").put("short", "まち")
            .put("url", "").put("attribution", "Sample articles written for the stand-in server").toString())
        File(town, "a001.json").writeText(JSONObject().put("published", "2026-07-09T09:30:00+09:00")
            .put("title", block("駅前に新しい図書館ができました", Triple("駅前", "えきまえ", 0), Triple("新", "あたら", 0), Triple("図書館", "としょかん", 0)))
            .put("paragraphs", JSONArray()
                .put(block("駅前に新しい図書館ができました。", Triple("駅前", "えきまえ", 0), Triple("図書館", "としょかん", 0)))
                .put(block("図書館には子どもの本がたくさんあります。", Triple("本", "ほん", 0)))
                .put(block("毎日午後八時まで開いています。", Triple("毎日", "まいにち", 0), Triple("午後", "ごご", 0))))
            .put("audioSec", 6).toString(1))
        File(town, "a001.jpg").writeBytes(Images.placeholder(640, 360, 0x457b9d, 0xa8dadc))
        File(town, "a001.wav").writeBytes(wav(tone(6, 3)))
        File(town, "a002.json").writeText(JSONObject().put("published", "2026-07-10T18:48:00+09:00")
            .put("title", block("夏祭りの花火", Triple("夏祭", "なつまつ", 0), Triple("花火", "はなび", 0)))
            .put("paragraphs", JSONArray()
                .put(block("土曜日の夜に川で花火があります。", Triple("土曜日", "どようび", 0), Triple("川", "かわ", 0), Triple("花火", "はなび", 0)))
                .put(block("雨の日は日曜日になります。", Triple("雨", "あめ", 0), Triple("日曜日", "にちようび", 0))))
            .toString(1))
        val sci = File(dir, "news/kagaku").apply { mkdirs() }
        File(sci, "source.json").writeText(JSONObject().put("name", "かがく新聞").put("short", "かがく")
            .put("url", "").put("attribution", "Sample articles written for the stand-in server").toString())
        File(sci, "b001.json").writeText(JSONObject().put("published", "2026-07-08T12:00:00+09:00")
            .put("title", block("月がいちばん大きく見える夜", Triple("月", "つき", 0), Triple("大", "おお", 0), Triple("夜", "よる", 0)))
            .put("paragraphs", JSONArray()
                .put(block("今夜は月が地球に近くなります。", Triple("今夜", "こんや", 0), Triple("地球", "ちきゅう", 0), Triple("近", "ちか", 0)))
                .put(block("いつもより少し大きく見えます。", Triple("少", "すこ", 0))))
            .toString(1))
        File(sci, "b001.jpg").writeBytes(Images.placeholder(640, 360, 0x0b132b, 0xfcefb4))
    }

    // ------------------------------------------------------------ JLPT

    private fun q(n: Int, stem: String, a: Int, vararg c: String) =
        JSONObject().put("n", n).put("stem", stem).put("c", JSONArray(c.toList())).put("a", a)

    private fun jlpt(dir: File) {
        val d = File(dir, "jlpt").apply { mkdirs() }
        fun group(vararg qs: JSONObject) = JSONObject().put("qs", JSONArray(qs.toList()))
        fun mondai(inst: String, vararg groups: JSONObject) =
            JSONArray().put(JSONObject().put("n", 1).put("inst", inst).put("groups", JSONArray(groups.toList())))
        fun section(id: String, title: String, time: Int, audio: Boolean, mondai: JSONArray) =
            JSONObject().put("id", id).put("title", title).put("time", time).put("audio", audio).put("mondai", mondai)
        val exam = JSONObject().put("id", "n5-sample").put("label", "N5 練習テスト")
            .put("sections", JSONArray()
                .put(section("moji", "もじ・ごい", 10, false, mondai("＿＿の ことばは ひらがなで どう かきますか。", group(
                    q(1, "＿山＿に のぼります。", 1, "やま", "かわ", "うみ", "そら"),
                    q(2, "＿水＿を のみます。", 3, "さけ", "ちゃ", "みず", "ゆ")))))
                .put(section("bunpo", "ぶんぽう・どっかい", 10, false, mondai("ちずを みて こたえて ください。", group(
                    q(1, "ゆうびんきょくは どこですか。", 2, "こうえんの まえ", "えきの となり", "がっこうの うしろ", "みせの なか"))
                    .put("passage", "えきの となりに ゆうびんきょくが あります。").put("img", "map.jpg"))))
                .put(section("chokai", "ちょうかい", 5, true, mondai("はなしを きいて こたえて ください。", group(
                    JSONObject().put("n", 1).put("stem", "").put("nc", 4).put("a", 2))))))
            .put("expl", JSONObject()
                .put("moji-m1-q1", JSONArray().put("山 is read やま (mountain)."))
                .put("moji-m1-q2", JSONArray().put("水 is read みず (water)."))
                .put("bunpo-m1-q1", JSONArray().put("となり means \"next to\": the post office is next to the station.")))
        File(d, "n5-sample.json").writeText(exam.toString(1))
        File(d, "n5-sample").mkdirs()
        File(d, "n5-sample/map.jpg").writeBytes(Images.placeholder(480, 320, 0xe0e1dd, 0x415a77))
    }

    // ------------------------------------------------------------ books

    private fun book(dir: File) {
        val d = File(dir, "books").apply { mkdirs() }
        val text = listOf(
            "小さな駅の猫", "青木はな", "",
            "［＃５字下げ］一［＃「一」は中見出し］", "",
            "　山の中に小さな駅《えき》があった。電車《でんしゃ》は一日に三回しか来ない。",
            "　駅にはいつも白い猫《ねこ》が一匹いて、ベンチの上でひなたぼっこをしていた。",
            "", "［＃５字下げ］二［＃「二」は中見出し］", "",
            "　ある朝、猫はいなかった。駅長《えきちょう》さんは心配《しんぱい》して、線路《せんろ》のそばを探した。",
            "　猫は花畑《はなばたけ》の中で、子猫を三匹つれて待っていた。",
            "", "底本：スタンドイン文庫", "2026年7月1日初版発行",
        ).joinToString("\r\n")
        File(d, "eki-no-neko.txt").writeText(text)
        File(d, "eki-no-neko.json").writeText(JSONObject().put("title", "小さな駅の猫").put("author", "青木はな").put("vertical", true).toString())
        File(d, "eki-no-neko.jpg").writeBytes(Images.placeholder(320, 480, 0xbc4749, 0xf2e8cf))
    }
}
