package com.example

class InitialOf : (String) -> CharSequence {
    /**
     * Returns the first character, or an empty string for empty input.
     */
    override fun invoke(it: String) = it.take(1)
}
