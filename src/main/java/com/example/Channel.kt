/*
 * Holds one playlist entry; its logo and group stay null when absent.
 */
package com.example

data class Channel(
    val id: String,
    val name: String,
    val url: String,
    val logoUrl: String? = null,
    val group: String? = null
)
