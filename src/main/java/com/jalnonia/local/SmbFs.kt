/*
 * Maps library file operations onto one SMB share, resolving each relative path under root before
 * calling the shared SmbSource; walk alone is handed root itself, and media extractors and
 * metadata retrievers read through an SmbMediaDataSource over the same full path.
 */
package com.jalnonia.local

import android.media.MediaExtractor
import android.media.MediaMetadataRetriever

// Library access over an SMB share; every path is resolved under root.
class SmbFs(
    val smb: SmbSource,
    private val root: String,
) : LibraryFs {
    private fun full(path: String) = LocalMedia.joinPath(root, path)
    override fun walk(maxDepth: Int) = smb.walk(root, maxDepth)
    override fun exists(path: String) = smb.exists(full(path))
    override fun size(path: String) = smb.size(full(path))
    override fun openAt(path: String, offset: Long) = smb.openAt(full(path), offset)
    override fun readText(path: String) = smb.readText(full(path))
    override fun writeText(path: String, text: String) = smb.writeText(full(path), text)
    /**
     * The URI is built from the source's host and share plus the root-joined path.
     */
    override fun uri(path: String) = SmbSources.uri(smb.host, smb.share, full(path))
    override fun openExtractor(extractor: MediaExtractor, path: String) =
        extractor.setDataSource(SmbMediaDataSource(smb, full(path)))
    override fun openRetriever(retriever: MediaMetadataRetriever, path: String) =
        retriever.setDataSource(SmbMediaDataSource(smb, full(path)))
}
