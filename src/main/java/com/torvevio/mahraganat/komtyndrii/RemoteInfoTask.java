/*
 * Runs a metadata read on a URL on the task's lookup side, then hands the result or exception to
 * AssetInfoTask.deliver. That call gets both listener fields, and one of them is always null,
 * since each constructor sets exactly one.
 */
package com.torvevio.mahraganat.komtyndrii;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, executed with its URL. Delivers like AssetInfoTask, with
 * the same two listener forms.
 */
final class RemoteInfoTask extends PendingTask<String, AssetInfo> {
    private final AssetInfoTask.OnAssetInfoReceivedListener infoListener;
    private final CompletionListener<StreamStatus> completionListener;

    RemoteInfoTask(AssetInfoTask.OnAssetInfoReceivedListener listener) {
        this.infoListener = listener;
        this.completionListener = null;
    }

    RemoteInfoTask(CompletionListener<StreamStatus> listener) {
        this.infoListener = null;
        this.completionListener = listener;
    }

    @Override
    AssetInfo lookup(String url) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The map-taking overload is the one for network sources; the map is empty, so no
            // extra request headers are sent.
            retriever.setDataSource(url, new HashMap<String, String>());
            return new AssetInfo(retriever);
        } finally {
            // Released in finally, after AssetInfo has read the tags, so the retriever is freed
            // even when setDataSource throws.
            retriever.release();
        }
    }

    @Override
    void deliver(AssetInfo info, Exception exception) {
        AssetInfoTask.deliver(this, infoListener, completionListener, info, exception);
    }
}
