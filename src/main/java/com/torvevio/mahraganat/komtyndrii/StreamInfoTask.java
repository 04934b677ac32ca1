/*
 * Turns a stream URL into its server's status page URL, fetches that page over HTTP and parses the
 * body into a StreamStatus. Every failure surfaces as an exception, which deliver routes to the
 * listener. parse is static and works on a string alone, so the page text can be parsed without a
 * connection.
 */
package com.torvevio.mahraganat.komtyndrii;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's status: executed with the stream URL, it reads the SHOUTcast v1
 * status page scheme://host:port/7.html of that server. The page holds one line,
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle,
 * wrapped in HTML. A page that cannot be fetched or parsed goes to onException.
 */
final class StreamInfoTask extends PendingTask<String, StreamStatus> {
    private final CompletionListener<StreamStatus> listener;

    StreamInfoTask(CompletionListener<StreamStatus> listener) {
        this.listener = listener;
    }

    @Override
    StreamStatus lookup(String streamUrl) throws IOException {
        // A malformed URL throws MalformedURLException, which is an IOException, so it reaches
        // onException like a failed fetch.
        URL stream = new URL(streamUrl);
        // Only the scheme, host and port are kept; the stream's path and query are dropped.
        // getPort returns -1 when the URL names no port, and the new URL then uses the scheme's
        // default. For example, a stream on port 8000 with path /live gives port 8000 with path
        // /7.html.
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            // A SHOUTcast v1 server sends the stream itself, not the page, to a non-browser agent.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode sends the request; any status but 200, e.g. 404, is thrown as
            // IOException.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + page);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until -1, so the whole page is buffered before decoding.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            // Decoding only after buffering keeps the title's multi-byte characters intact across
            // buffer edges.
            return parse(body.toString("UTF-8"));
        } finally {
            // disconnect runs even when the status check or the read throws.
            connection.disconnect();
        }
    }

    /**
     * Parses the status page. The line is the text of the body with the tags removed; the song
     * title is everything after the sixth comma, so it may contain commas itself.
     */
    static StreamStatus parse(String page) throws IOException {
        // Searching a lowercased copy finds <BODY> and <body> alike; the indexes found are then
        // applied to the original text.
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body");
        int end = lower.indexOf("</body>");
        // Without a body tag, the whole page is used; without a closing tag after it, the text
        // runs to the end.
        if (start >= 0) {
            page = page.substring(page.indexOf('>', start) + 1, end > start ? end : page.length());
        }
        // With limit 7, the seventh field keeps the rest of the line, so "3,1,10,100,7,128,A, B"
        // yields the title "A, B". A line with fewer than six commas gives fewer than seven
        // fields.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            throw new IOException("Not a SHOUTcast status line: " + page);
        }
        try {
            return new StreamStatus(number(fields[0]), number(fields[1]), number(fields[2]),
                    number(fields[3]), number(fields[4]), number(fields[5]), fields[6].trim());
        } catch (NumberFormatException e) {
            throw new IOException("Not a SHOUTcast status line: " + page, e);
        }
    }

    private static int number(String field) {
        // Each field is trimmed first, so " 128" parses as 128.
        return Integer.parseInt(field.trim());
    }

    @Override
    void deliver(StreamStatus status, Exception exception) {
        // Exactly one callback runs per delivery, chosen by whether lookup threw.
        if (exception != null) {
            listener.onException(this, exception);
        } else {
            listener.onCompletion(this, status);
        }
    }
}
