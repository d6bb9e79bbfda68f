// Stand-in for in.aabhasjindal:otptextview's OtpTextView: one numeric field for a 6-digit code.
package `in`.aabhasjindal.otptextview

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout

class OtpTextView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val edit = EditText(context)

    // The typed code.
    val otp: String?
        get() = edit.text?.toString()

    init {
        edit.inputType = InputType.TYPE_CLASS_NUMBER
        // The code length is fixed at 6 and the layout attributes are not read, whereas the
        // library's OtpTextView takes its length from those attributes and draws one box per
        // digit.
        edit.filters = arrayOf(InputFilter.LengthFilter(6))
        edit.gravity = Gravity.CENTER
        edit.letterSpacing = 0.5f
        addView(edit, LinearLayout.LayoutParams(-1, -2))
    }

    fun setOTP(otp: String) = edit.setText(otp)

    fun requestFocusOTP() {
        edit.requestFocus()
    }
}
