/*
 * Picks the on-screen readout: NONE hides it, and other names head the percent text.
 */
package com.example

enum class OsdType {
    NONE, VOLUME, BRIGHTNESS
}
