package com.BrimeVik.munroe;

/**
 * How the activity plays its tracks; only streaming exists.
 */
enum PlayerType {
    STREAM
}
