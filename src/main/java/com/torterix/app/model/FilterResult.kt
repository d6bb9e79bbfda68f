package com.torterix.app.model

/**
 * gender: 1 woman, 2 man, 0 or 3 any.
 */
class FilterResult {
    var gender: Int = 0
    var minAge: Int = 18
    var maxAge: Int = 65
}
