/*
 * Only STREAM exists, so every ordinal sent is 0.
 */
package com.ixvenia.gade.mp3offline;

/**
 * How a track is played; sent to AudioService as its ordinal (STREAM = 0).
 */
public enum PlayerType {
    STREAM
}
