/*
 * Gives every item the content type null; the lookup throws for indexes past the list's end.
 */
package com.example

class ItemContentType(private val items: List<Channel>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
