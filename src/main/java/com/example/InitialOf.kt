/*
 * Returns the first character of each word it is given.
 */
package com.example

class InitialOf : (String) -> CharSequence {
    override fun invoke(word: String) = word.take(1)
}
