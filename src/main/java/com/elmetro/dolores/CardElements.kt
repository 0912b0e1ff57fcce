/*
 * A mutable holder whose two fields start as empty strings until assigned.
 */
package com.elmetro.dolores

/**
 * ### Title and image URL shown on a card
 */
class CardElements {
    var title: String=""
    var imageUrl: String=""
}
