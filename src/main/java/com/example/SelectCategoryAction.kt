/*
 * Click action that tells the view model to select this category.
 */
package com.example

class SelectCategoryAction(private val activity: MainActivity, private val category: String) : () -> Unit {
    override fun invoke() = activity.viewModel.selectCategory(category)
}
