/*
 * Names each screen the app can navigate between.
 */
package com.jalnonia.v2

enum class Screen { HOME, SERIES, MOVIE, SETTINGS, PLAYER, DOWNLOADS, ANKI_SETUP, DICTIONARIES, SOURCES, JLPT, JLPT_EXAM, NEWS, NEWS_FEED, NEWS_ARTICLE, BOOK, READER, CREDITS, ADD_CONTENT }
