/*
 * One entry of the hobby list, with a selection flag that starts false.
 */
package com.torterix.app.model.profile

class Hobby {
    var _id: String? = null
    var name: String? = null
    var icon: String? = null
    var image: String? = null
    var isSelected: Boolean = false
}
