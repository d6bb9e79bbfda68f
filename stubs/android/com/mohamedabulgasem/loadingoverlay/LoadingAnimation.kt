// Stand-in for com.mohamedabulgasem:loadingoverlay's LoadingAnimation: a Lottie raw resource and its size in dp.
package com.mohamedabulgasem.loadingoverlay

import androidx.annotation.RawRes

class LoadingAnimation(@RawRes val rawRes: Int, val dimens: Int)
