package com.torterix.app.ui.auth.register

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.torterix.app.MainActivity
import com.torterix.app.R
import com.torterix.app.databinding.ActivityRegisterBinding
import com.torterix.app.model.auth.User
import com.torterix.app.model.auth.request.LoginRequest
import com.torterix.app.model.auth.request.RegisterRequest
import com.torterix.app.service.MessageService
import com.torterix.app.tools.alertError
import com.torterix.app.tools.alertWarn
import com.torterix.app.tools.getUser
import com.torterix.app.tools.saveAuth
import com.torterix.app.ui.auth.AuthViewModel
import com.torterix.app.ui.auth.terms.TermsActivity
import com.torterix.app.ui.base.LoadingActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class RegisterActivity : LoadingActivity() {

    // Binding for the activity's layout
    lateinit var binding: ActivityRegisterBinding

    // ViewModel for handling authentication logic
    private val authViewModel = AuthViewModel()

    // Selected gender and date for registration
    var gender: Int = 0
    var selectedDate: Date? = null

    // Timer for OTP resend functionality
    private var timer: CountDownTimer? = null
    private var time: Long = 0
    private var canRestart = false
    private var restartMax = (59 * 1000).toLong()

    // Stored OTP code and whether the OTP view is shown
    var code: String? = null
    var otp = false

    // Password visibility state
    private var passwordVisible = false

    // Google sign-In
    lateinit var googleSignInClient: GoogleSignInClient
    lateinit var googleSignInOptions: GoogleSignInOptions

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize ViewBinding
        binding = ActivityRegisterBinding.inflate(layoutInflater)
        authViewModel.setup(this)
        setContentView(binding.root)

        // Google Sign-In configuration
        googleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestIdToken(getString(R.string.default_web_client_id))
            .build()
        googleSignInClient = GoogleSignIn.getClient(this, googleSignInOptions)

        // Button to sign in using Google (terms are shown first)
        binding.google.setOnClickListener {
            openTerms(true)
        }

        // Button to navigate back to the previous screen
        binding.back.setOnClickListener { onBackPressed() }

        // Button to toggle password visibility
        binding.eye.setOnClickListener {
            passwordVisible = !passwordVisible
            checkEye() // Update the password visibility toggle
        }

        // Button to toggle password visibility (for the second password field)
        binding.eye2.setOnClickListener {
            passwordVisible = !passwordVisible
            checkEye()
        }

        // Button to open the terms screen
        binding.terms.setOnClickListener {
            openTerms()
        }

        // Button to open the terms screen (for the terms container)
        binding.termsContainer.setOnClickListener {
            openTerms()
        }

        binding.termsText.setText(Html.fromHtml(getString(R.string.terms_text)))

        binding.termsRoot.setOnClickListener {
            openTerms()
        }
        // Button to show a date picker for selecting a birthdate
        binding.date.setOnClickListener {
            showDatePicker()
        }

        // Button to start the registration process when clicked
        binding.register.setOnClickListener {
            if (!isValid()) return@setOnClickListener

            // Send OTP to validate the registration
            sendOtp()
        }

        // Complete registration from the OTP screen
        binding.send2.setOnClickListener {
            if (!isValid()) return@setOnClickListener
            if (binding.otpView.otp != code) {
                alertWarn(this, "Doğrulama kodu hatalı")
                return@setOnClickListener
            }
            register()
        }

        // Resend the OTP once the timer has expired
        binding.restart.setOnClickListener {
            if (canRestart)
                sendOtp()
        }

        // Gender selection: Set gender based on button click
        binding.woman.setOnClickListener {
            gender = 1 // Female
            unSelect() // Reset gender selection
            select(it as TextView) // Select the tapped button (woman)
        }

        // Gender selection: Set gender based on button click
        binding.man.setOnClickListener {
            gender = 2 // Male
            unSelect() // Reset gender selection
            select(it as TextView) // Select the tapped button (man)
        }


        val cities = resources.getStringArray(R.array.cities)
        val adapter = ArrayAdapter(this, R.layout.item_spinner, cities)
        binding.city.setAdapter(adapter)

    }

    // Reset the appearance of the gender selection buttons to unselected state
    fun unSelect() {
        val women = binding.woman
        val man = binding.man
        women.setBackgroundResource(R.color.white)
        man.setBackgroundResource(R.color.white)
        women.setTextColor(getColor(R.color.black))
        man.setTextColor(getColor(R.color.black))
    }

    // Highlight the selected gender button
    fun select(view: TextView) {
        view.setBackgroundResource(R.color.primary_color)
        view.setTextColor(getColor(R.color.white))
    }

    // Show date picker dialog to select a birthdate
    fun showDatePicker() {
        val birthdayCal = Calendar.getInstance()

        if (selectedDate != null)
            birthdayCal.time = selectedDate!!

        val currentYear = birthdayCal.get(Calendar.YEAR)
        val currentMonth = birthdayCal.get(Calendar.MONTH)
        val currentDay = birthdayCal.get(Calendar.DATE)

        val datePickerDialog =
            DatePickerDialog(this, { view, year, month, dayOfMonth ->
                selectedDate = Date(year - 1900, month, dayOfMonth)
                checkDate()

            }, currentYear, currentMonth, currentDay)
        datePickerDialog.datePicker.maxDate = 1072915200 * 1000L  // 2004-01-01 UTC
        datePickerDialog.show()
    }

    // Update the UI to reflect the selected date
    fun checkDate() {
        if (selectedDate == null)
            binding.date.text = "Doğum Tarihi Ekle"
        else
            binding.date.text = selectedDate?.shortDate()
    }

    // Start Google Sign-In process
    fun makeGoogleSignInIntent() {
        val intent = googleSignInClient.signInIntent
        startActivityForResult(intent, 100)
    }

    // Handle the result from Google Sign-In
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 100) {
            try {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                val account = task.getResult(Exception::class.java)
                if (account != null) {
                    val token = account.idToken
                    val name = account.displayName
                    val surName = account.familyName
                    val email = account.email
                    val photo = account.photoUrl?.toString()
                    // Log in with the Google account details
                    val loginRequest = LoginRequest(email, null)
                    loginRequest.name = name
                    loginRequest.sur_name = surName
                    loginRequest.googleToken = token
                    loginRequest.photo = photo
                    showLoading()

                    authViewModel.loginWithGoogle(
                        loginRequest,
                        { user ->
                            hideLoading()
                            if (user != null) {
                                saveUser(user)
                                navigateMain()
                            } else {
                                alertError(this, getString(R.string.invalid_login))
                            }
                        },
                        {
                            hideLoading()
                            alertError(this, it)
                        })
                }
            } catch (e: Exception) {
                e.printStackTrace()
                alertError(this, getString(R.string.default_error))
            }
        }
    }

    // Switch both password fields between hidden and visible input
    fun checkEye() {
        if (!passwordVisible) {
            binding.password.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
            binding.repeatPassword.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT

            val typeface = ResourcesCompat.getFont(this, R.font.mont_regular)
            binding.password.typeface = typeface
            binding.repeatPassword.typeface = typeface
            binding.eye.setImageResource(R.drawable.ic_eye_close)
            binding.eye2.setImageResource(R.drawable.ic_eye_close)
        } else {
            binding.password.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or InputType.TYPE_CLASS_TEXT
            binding.repeatPassword.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or InputType.TYPE_CLASS_TEXT

            val typeface = ResourcesCompat.getFont(this, R.font.mont_regular)
            binding.password.typeface = typeface
            binding.repeatPassword.typeface = typeface
            binding.eye.setImageResource(R.drawable.ic_eye_open)
            binding.eye2.setImageResource(R.drawable.ic_eye_open)
        }
    }

    // Register the user with the entered data
    private fun register() {
        showLoading()

        val registerRequest = RegisterRequest()
        registerRequest.password = binding.password.text?.toString()
        registerRequest.phone = binding.email.unMaskedText?.toString()
        registerRequest.name = binding.name.text?.toString()
        registerRequest.city = binding.city.selectedItem as? String
        registerRequest.birthday = selectedDate
        registerRequest.gender = gender

        val birth = Calendar.getInstance()
        birth.time = selectedDate ?: Date()
        val today = Calendar.getInstance()
        var age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR)
        // One year less while this year's birthday is still to come
        birth.add(Calendar.YEAR, age)
        if (birth.after(today)) age--
        registerRequest.age = age

        // Submit the registration request
        authViewModel.register(registerRequest) { user ->
            hideLoading()
            if (user != null) {
                saveUser(user)
                navigateMain() // Navigate to the main screen after successful registration
            } else {
                binding.register.isClickable = true
                val message = getString(R.string.default_error)
                alertError(this, message)
                otp = false
                time = 0
                checkOtp()
            }
        }
    }

    // Save the authenticated user and set it as the current user
    private fun saveUser(user: User) {
        saveAuth(this, user)
        User.current = getUser(this)!!
    }

    // Navigate to the main screen
    private fun navigateMain() {
        // Start the message service in the background and wait for a brief moment before navigating to main screen
        startService(Intent().setClass(this, MessageService::class.java))

        showLoading()
        delay(1000) {
            hideLoading()
            startActivity(Intent(this, MainActivity::class.java)) // Navigate to MainActivity
            finishAffinity() // Close all previous activities
        }
    }

    private fun isValid(): Boolean {
        return if (binding.city.selectedItem == null) {
            alertWarn(this, "Lütfen şehir seçiniz")
            false
        } else if (binding.city.selectedItemPosition == 0) {
            alertWarn(this, "Lütfen şehir seçiniz")
            false
        } else if (TextUtils.isEmpty(binding.name.text)) {
            val message = getString(R.string.invalid_full_name)
            alertWarn(this, message)
            false
        } else if (TextUtils.isEmpty(binding.email.text)) {
            val message = getString(R.string.invalid_email)
            alertWarn(this, message)
            false
        } else if (binding.password.text.length < 6) {
            val message = getString(R.string.invalid_password)
            alertWarn(this, message)
            false
        } else if (binding.password.text.toString() != binding.repeatPassword.text.toString()) {
            val message = getString(R.string.invalid_password_correct)
            alertWarn(this, message)
            false
        } else if (selectedDate == null) {
            alertWarn(this, "Doğum tarihi seçiniz")
            false
        } else if (!binding.ageCb.isChecked) {
            alertWarn(this, "Yaşınızı onaylayınız")
            false
        } else if (!binding.termCb.isChecked) {
            alertWarn(this, "Kullanım şartları ve gizlilik sözleşmesini onaylayınız")
            false
        } else true
    }

    private fun openTerms(forGoogle: Boolean = false) {
        TermsActivity.forGoogle = forGoogle
        startActivity(Intent(this, TermsActivity::class.java))
    }

    override fun onResume() {
        super.onResume()
        if (TermsActivity.forGoogle) {
            TermsActivity.forGoogle = false
            if (TermsActivity.accepted) {
                TermsActivity.accepted = false
                makeGoogleSignInIntent()
            } else {
                binding.termCb.isChecked = false
            }
        }
    }

    private fun sendOtp() {
        val phone = binding.email.unMaskedText ?: return
        showLoading()
        authViewModel.sendOtp(phone) { it ->
            hideLoading()
            if (it != null) {
                if (it.code != null) {
                    code = it.code
                    binding.otpView.setOTP("")
                    showOtpView()
                    startTimer()
                } else
                    alertError(this, "Doğrulama kodu gönderilemedi.")
            } else
                alertError(this, "Bir hata oluştu.")
        }
    }

    fun checkOtp() {
        if (otp) {
            binding.otpContainer.visibility = View.VISIBLE
            binding.registerContainer.visibility = View.GONE
        } else {
            binding.otpContainer.visibility = View.GONE
            binding.registerContainer.visibility = View.VISIBLE
        }
    }

    fun showOtpView() {
        otp = true
        checkOtp()
        binding.otpView.requestFocusOTP()
    }

    fun hideOtpView() {
        otp = false
        time = 0
        checkOtp()
    }

    private fun startTimer() {
        timer?.cancel()
        time = restartMax
        canRestart = false
        timer = object : CountDownTimer(restartMax, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                time = millisUntilFinished / 1000
                canRestart = false
                checkTime()
            }

            override fun onFinish() {
                canRestart = true
                checkTime()
            }
        }
        timer?.start()
    }

    private fun restartTimer() {
        startTimer()
    }

    private fun checkTime() {
        if (!canRestart) {
            if (time == 0L)
                binding.timeLabel.text = ""
            else
                binding.timeLabel.text = "0:$time"
            binding.restart.setClickable(false)
        } else {
            binding.timeLabel.text = ""
            binding.restart.setClickable(true)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        timer?.cancel()
        timer = null
    }
}

/**
 * Runs block on the main thread after ms milliseconds.
 */
fun delay(ms: Long, block: () -> Unit) {
    Handler(Looper.getMainLooper()).postDelayed(block, ms)
}

@JvmName("delayThis")
fun Long.delay(block: () -> Unit) = delay(this, block)

/**
 * Day, month and year, e.g. 02.01.2004.
 */
fun Date.shortDate(): String = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(this)
