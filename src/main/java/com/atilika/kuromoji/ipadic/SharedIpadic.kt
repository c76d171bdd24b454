/*
 * Keeps one set of IPADIC dictionary objects for the whole process, so that each Tokenizer after
 * the first skips loading them. tokenizer() creates a SharingBuilder. Its loadDictionaries
 * override either copies the six references from the cached Loaded holder or runs the normal load
 * and then publishes the result. The shared field is read and written only under lock. Loading
 * itself runs outside the lock, so two first callers may both load, and only the first one to
 * publish is kept.
 */
package com.atilika.kuromoji.ipadic

import com.atilika.kuromoji.dict.CharacterDefinitions
import com.atilika.kuromoji.dict.ConnectionCosts
import com.atilika.kuromoji.dict.InsertedDictionary
import com.atilika.kuromoji.dict.TokenInfoDictionary
import com.atilika.kuromoji.dict.UnknownDictionary
import com.atilika.kuromoji.trie.DoubleArrayTrie

import java.io.InputStream

/** IPADIC dictionaries loaded once, then handed to every later [Tokenizer] by reference. */
object SharedIpadic {

    private class Loaded(
        val trie: DoubleArrayTrie,
        val connectionCosts: ConnectionCosts,
        val tokenInfo: TokenInfoDictionary,
        val unknown: UnknownDictionary,
        val characters: CharacterDefinitions,
        val inserted: InsertedDictionary,
    )

    private class SharingBuilder : Tokenizer.Builder() {
        override fun loadDictionaries() {
            val hit = synchronized(lock) { shared }
            if (hit != null) {
                // Reuse the dictionaries an earlier builder already loaded
                doubleArrayTrie = hit.trie
                connectionCosts = hit.connectionCosts
                tokenInfoDictionary = hit.tokenInfo
                unknownDictionary = hit.unknown
                characterDefinitions = hit.characters
                insertedDictionary = hit.inserted
                return
            }
            // Runs outside the lock, so other threads can still read shared while the load runs.
            // Concurrent first calls each load their own copy.
            super.loadDictionaries()
            synchronized(lock) {
                // Keeps the first published set. A builder that finished later keeps its own copy
                // for its own tokenizer only.
                if (shared == null) {
                    shared = Loaded(
                        doubleArrayTrie,
                        connectionCosts,
                        tokenInfoDictionary,
                        unknownDictionary,
                        characterDefinitions,
                        insertedDictionary,
                    )
                }
            }
        }
    }

    private val lock = Any()
    /**
     * Null until the first full load publishes, and never reset after that.
     */
    private var shared: Loaded? = null

    /** True once dictionary data is held. */
    val loaded: Boolean
        get() = synchronized(lock) { shared != null }

    fun tokenizer(userDictionary: InputStream? = null): Tokenizer {
        val builder = SharingBuilder()
        if (userDictionary != null) builder.userDictionary(userDictionary)
        return builder.build()
    }
}
