/*
 * Declares only a nested listener interface; the private constructor keeps the class from being
 * created.
 */
package com.torvevio.mahraganat.komtyndrii;

/**
 * Holds the listener of a live-stream status lookup.
 */
final class StreamResolver {
    private StreamResolver() {
    }

    interface ResultListener {
        void onResult(StreamStatus streamStatus);

        /**
         * Reports the lookup's response with its code.
         */
        void onResponse(String trackHtml, int responseCode);
    }
}
