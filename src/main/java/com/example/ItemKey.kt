/*
 * Builds a lazy-list key by passing the index and its channel to keyFn.
 */
package com.example

class ItemKey(
    private val keyFn: (Int, Channel) -> Any,
    private val items: List<Channel>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return keyFn(index, items[index])
    }
}
