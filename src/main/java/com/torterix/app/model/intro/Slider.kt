/*
 * One intro slide: its title text, description and image.
 */
package com.torterix.app.model.intro

class Slider {
    var name: String? = null
    var desc: String? = null
    var image: String? = null
    var tem_image: Int? = null
}
