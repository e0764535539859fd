/*
 * Shares one set of untyped fields across several record shapes chosen by the constructor. Kind 0
 * holds an HTTP version, a code and a message and prints them as a status line. Kinds 3 and 4 hold
 * other pairings in the same fields. Kind 2 starts with an empty list and an insertion-ordered
 * set.
 */
package app.net;

import client.HttpVersion;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import meta.Descriptor;

// The kind field selects which shape of data this instance holds.
public final class StatusLine {
    public final int kind;
    public Object version;
    public Object message;
    public int code;

    public StatusLine(int code, String message, ArrayList version, ArrayList list) {
        this.kind = 3;
        this.code = code;
        this.message = message;
        this.version = version;
    }

    @Override
    public String toString() {
        switch (kind) {
            case 0:
                {
                    StringBuilder builder = new StringBuilder();
                    // Any version other than HTTP_1_0 prints as HTTP/1.1. For example, HTTP_1_1
                    // with 200 and "OK" gives "HTTP/1.1 200 OK".
                    if ((HttpVersion) version == HttpVersion.HTTP_1_0) {
                        builder.append("HTTP/1.0");
                    } else {
                        builder.append("HTTP/1.1");
                    }
                    return builder.append(' ').append(code).append(' ').append((String) message).toString();
                }
            // Kinds other than 0 print with Object's default class-and-hash form.
            default:
                return super.toString();
        }
    }

    public StatusLine(HttpVersion version, int code, String message) {
        this.kind = 0;
        this.version = version;
        this.code = code;
        this.message = message;
    }

    public StatusLine(Descriptor version, ArrayList message, int code) {
        this.kind = 4;
        this.version = version;
        this.message = message;
        this.code = code;
    }

    public StatusLine(int kind) {
        this.kind = kind;
        // Only kind 2 allocates containers. Every other kind leaves version and message null and
        // code 0.
        switch (kind) {
            case 2:
                version = new ArrayList<>();
                message = new LinkedHashSet<>();
                return;
            default:
                return;
        }
    }
}
