/*
 * PendingTask that reads the tags through the asset's file descriptor in lookup and passes the
 * result to one of two listener forms in deliver. Exactly one listener is non-null, chosen by the
 * constructor used. The static deliver is shared so that RemoteInfoTask reports in the same way.
 */
package com.torvevio.mahraganat.komtyndrii;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled asset, executed with the asset's descriptor, which it closes.
 * With an OnAssetInfoReceivedListener the tags are delivered (null when the file could not be
 * read). With a CompletionListener, a file that was read gives StreamStatus.empty() and one that
 * could not be read gives onException.
 */
final class AssetInfoTask extends PendingTask<AssetFileDescriptor, AssetInfo> {
    interface OnAssetInfoReceivedListener {
        void assetInfoReceived(AssetInfo assetInfo);
    }

    private final OnAssetInfoReceivedListener infoListener;
    private final CompletionListener<StreamStatus> completionListener;

    AssetInfoTask(OnAssetInfoReceivedListener listener) {
        this.infoListener = listener;
        this.completionListener = null;
    }

    AssetInfoTask(CompletionListener<StreamStatus> listener) {
        this.infoListener = null;
        this.completionListener = listener;
    }

    @Override
    AssetInfo lookup(AssetFileDescriptor descriptor) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because a bundled asset lies inside the APK and the
            // descriptor refers to the whole package; together they select only the asset's bytes.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return new AssetInfo(retriever);
        } finally {
            // Both are closed in finally, on success or failure, so the descriptor cannot be used
            // again after the task runs.
            retriever.release();
            descriptor.close();
        }
    }

    @Override
    void deliver(AssetInfo info, Exception exception) {
        deliver(this, infoListener, completionListener, info, exception);
    }

    /**
     * The delivery shared with RemoteInfoTask, which takes the same two listener forms.
     */
    static void deliver(Object owner, OnAssetInfoReceivedListener infoListener,
                        CompletionListener<StreamStatus> completionListener, AssetInfo info,
                        Exception exception) {
        if (infoListener != null) {
            infoListener.assetInfoReceived(info);
        } else if (exception == null) {
            // The tags themselves are dropped on this path; only success or failure reaches the
            // completion listener.
            completionListener.onCompletion(owner, StreamStatus.empty());
        } else {
            completionListener.onException(owner, exception);
        }
    }
}
