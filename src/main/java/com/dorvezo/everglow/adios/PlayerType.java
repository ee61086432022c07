package com.dorvezo.everglow.adios;

/**
 * How the player gets its audio; sent to AudioService as the PLAYER_TYPE extra (its ordinal).
 */
public enum PlayerType {
    STREAM
}
