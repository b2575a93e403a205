/*
 * Six constants that name audio outcomes, such as prepared or file not found.
 */
package org.renvaren.app.android.common.audio;

public enum AudioResult {
    NONE,
    PREPARED,
    FILE_NOT_FOUND,
    IO_ERROR,
    DOWNLOAD_NEEDED,
    ALREADY_PLAYING
}
