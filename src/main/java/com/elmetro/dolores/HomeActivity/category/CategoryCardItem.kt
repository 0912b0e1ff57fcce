/*
 * Mutable holder for one category card's image URL, name and playlist id.
 */
package com.elmetro.dolores.HomeActivity.category

class CategoryCardItem {
    var imageURL : String = ""
    var category : String = ""
    var playListId : String = ""
}
