/*
 * Immutable edit value stamped with its creation time in milliseconds, compared to pick the newest
 * edit.
 */
package com.ixsaren.filegui.explorer;

public class Modification {

    final Object value;
    final long timestamp;

    Modification(Object value) {
        this.value = value;
        this.timestamp = System.currentTimeMillis();
    }
}
