package com.lannerel.lilxan;

/**
 * How tracks reach the player. The app streams them.
 */
public enum PlayerType {
    STREAM
}
