package com.jalnonia.local

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ExtractorsFactory

/**
 * Shared playback plumbing for the local players.
 *
 * `withoutTextTracks` switches a player's text-track type off.
 *
 * `mediaSource` selects the data source based on URI scheme:
 *   - `http(s)://` -> [DefaultHttpDataSource] with a retrying load-error policy.
 *   - `content://` / `file://` -> [DefaultDataSource].
 *   - anything else (`smb://`) -> [SmbDataSource].
 * Without explicit extractors, a [DefaultExtractorsFactory] with text-track transcoding
 * turned off is used.
 */
@OptIn(UnstableApi::class)
object LocalPlayback {
    fun withoutTextTracks(player: ExoPlayer): ExoPlayer = player.apply {
        trackSelectionParameters = trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
    }

    fun mediaSource(uri: Uri, extractors: ExtractorsFactory? = null): MediaSource {
        val factory = extractors ?: DefaultExtractorsFactory()
            .setTextTrackTranscodingEnabled(false)
        return when (uri.scheme?.lowercase()) {
            "http", "https" -> ProgressiveMediaSource.Factory(
                DefaultHttpDataSource.Factory()
                    .setUserAgent("")
                    .setAllowCrossProtocolRedirects(true)
                    .setConnectTimeoutMs(30_000)
                    .setReadTimeoutMs(30_000),
                factory,
            )
                // Retry failed loads up to 8 times.
                .setLoadErrorHandlingPolicy(androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy(8))
                .createMediaSource(MediaItem.fromUri(uri))
            // Local `content://` / `file://` — opened through DefaultDataSource.
            "content", "file" -> ProgressiveMediaSource.Factory(
                DefaultDataSource.Factory(LibraryFs.context),
                factory,
            ).createMediaSource(MediaItem.fromUri(uri))
            // smb:// and any other scheme.
            else -> ProgressiveMediaSource.Factory(SmbDataSource.Factory(), factory)
                .createMediaSource(MediaItem.fromUri(uri))
        }
    }
}
