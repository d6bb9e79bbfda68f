/*
 * Lets the signed-in user edit name, surname, birth date, gender, password and profile photo,
 * starting from the profile held in User.current. onCreate fills the form, wires the listeners,
 * and decides which password fields show from the companion flags fullEdit and googleSignIn, the
 * stored Google token and the stored password. Tapping register runs isValid and then
 * updateProfile, which sends a Profile through AuthViewModel and, on success, refreshes
 * User.current before leaving. The photo path runs openPicker, a permission check,
 * ImageSelectHelper cropping, the onImage upload and updatePp, which sends a second Profile
 * holding only the photo url and id.
 */
package com.torterix.app.ui.auth.register

import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.torterix.app.R
import com.torterix.app.databinding.ActivityEditProfileBinding
import com.torterix.app.model.auth.Profile
import com.torterix.app.model.auth.User
import com.torterix.app.tools.FileHelper
import com.torterix.app.tools.ImagePickerDialog
import com.torterix.app.tools.ImageSelectHelper
import com.torterix.app.tools.alertWarn
import com.torterix.app.tools.setPp
import com.torterix.app.ui.auth.AuthViewModel
import com.torterix.app.ui.base.LoadingActivity
import com.torterix.app.ui.base.OPEN_CAMERA_CODE
import com.torterix.app.ui.base.OPEN_GALLERY_CODE
import java.util.Calendar
import java.util.Date

class EditProfileActivity : LoadingActivity() {
    lateinit var binding : ActivityEditProfileBinding
    /**
     * updateProfile and updatePp call setup(this) on this instance before each request.
     */
    var viewModel = AuthViewModel()
    private var passwordVisible = false
    var selectedDate : Date? = null

    /**
     * These flags live on the class, not on an instance, so all instances share them; onCreate
     * only reads them, so they must be set before the activity is created.
     */
    companion object {
        var googleSignIn = false
        var fullEdit = false
    }

    lateinit var imageSelectHelper: ImageSelectHelper
    var imagePickerDialog: ImagePickerDialog? = null

    /**
     * 1 means woman and 2 means man, as set by the two listeners; updateProfile sends it and
     * select passes it to setPp.
     */
    var gender = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEditProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.name.setText(User.current?.profile()?.name)
        binding.surnName.setText(User.current?.profile()?.sur_name)
        selectedDate = User.current?.profile()?.birthday

        checkDate()

        // Falls back to 2 when there is no current user, no profile or no stored gender, so the
        // man button starts highlighted.
        gender = User.current?.profile()?.gender ?: 2

        binding.imageView2.setPp(User.current?.profile())

        binding.addImage.setOnClickListener {
            openPicker()
        }

        binding.back.setOnClickListener {
            onBackPressed()
        }

        binding.date.setOnClickListener {
            showDatePicker()
        }

        binding.eye.setOnClickListener {
            passwordVisible = !passwordVisible
            checkEye()
        }

        binding.eye2.setOnClickListener {
            passwordVisible = !passwordVisible
            checkEye()
        }

        binding.woman.setOnClickListener {
            gender = 1
            unSelect()
            select(it as TextView)
        }

        binding.man.setOnClickListener {
            gender = 2
            unSelect()
            select(it as TextView)
        }

        // Only 1 or 2 get a highlight; any other stored value leaves both buttons white.
        unSelect()
        if (gender == 1) {
            unSelect()
            select(binding.woman)
        } else if (gender == 2) {
            unSelect()
            select(binding.man)
        }

        if (!fullEdit) {
            if (User.current?.birthday == null) {
                binding.date.visibility = View.VISIBLE
            }

            if (googleSignIn) {
                binding.password.visibility = View.GONE
                binding.repeatPassword.visibility = View.GONE
                binding.eye.visibility = View.GONE
                binding.eye2.visibility = View.GONE
            }
        }else {
            if (User.current?.googleToken != null){
                binding.password.visibility = View.GONE
                binding.repeatPassword.visibility = View.GONE
                binding.eye.visibility = View.GONE
                binding.eye2.visibility = View.GONE
            }else {
                binding.password.visibility = View.VISIBLE
                binding.repeatPassword.visibility = View.VISIBLE
                binding.eye.visibility = View.VISIBLE
                binding.eye2.visibility = View.VISIBLE
            }
        }

        // Runs after both branches above, so a null stored password hides the fields even where
        // the fullEdit branch made them visible; isValid skips the password checks in the same
        // case.
        if (User.current?.password == null) {
            binding.password.visibility = View.GONE
            binding.repeatPassword.visibility = View.GONE
            binding.eye.visibility = View.GONE
            binding.eye2.visibility = View.GONE
        }

        binding.register.setOnClickListener {
            if (isValid()) {
                updateProfile()
            }
        }

        // Created last in onCreate; openCamera and openGallery use this lateinit field.
        imageSelectHelper = ImageSelectHelper(
            this,
            onCrop = { type, uri, path ->
                onImage(uri, path)
            }
        )

    }

    /**
     * Stops at the first failure and marks only that field: "abc" gives password_short on the
     * password field, while "abcdef" against "abcdeg" passes the length checks and gives
     * password_not_match on the repeat field. A birth date is required in every case.
     */
    fun isValid(): Boolean {
        if (User.current?.password != null) {
            if (binding.password.text.toString().isEmpty()) {
                binding.password.error = getString(R.string.password_empty)
                return false
            }
            if (binding.password.text.toString().length < 6) {
                binding.password.error = getString(R.string.password_short)
                return false
            }
            if (binding.repeatPassword.text.toString().isEmpty()) {
                binding.repeatPassword.error = getString(R.string.password_empty)
                return false
            }
            if (binding.repeatPassword.text.toString().length < 6) {
                binding.repeatPassword.error = getString(R.string.password_short)
                return false
            }
            if (binding.password.text.toString() != binding.repeatPassword.text.toString()) {
                binding.repeatPassword.error = getString(R.string.password_not_match)
                return false
            }
        }

        if(selectedDate == null){
            alertWarn(this, "Lütfen doğum tarihinizi girin")
            return false
        }

        return true
    }

    fun updateProfile() {
        viewModel.setup(this)
        showLoading()

        val profile = Profile()
        profile._id = User.current?.profile()?._id
        profile.name = binding.name.text.toString()
        profile.sur_name = binding.surnName.text.toString()
        profile.birthday = selectedDate
        // The password text is sent even when the fields are hidden, so it is then an empty
        // string.
        profile.password = binding.password.text.toString()
        profile.gender = gender

        // A non-null result refreshes User.current and goes back once that refresh calls back; a
        // null result hides the loading view and closes the screen.
        viewModel.updateProfile(profile){
            if (it != null){
                User.current?.update(this){
                    hideLoading()
                    onBackPressed()
                }
            }else {
                hideLoading()
                finish()
            }
        }
    }

    /**
     * Both fields and both eye icons always change together, so the two toggles stay in step.
     */
    fun checkEye() {
        if (!passwordVisible) {
            binding.password.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            binding.repeatPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

            // Setting a password input type makes TextView switch to a monospace typeface, so the
            // app font is applied again after each change.
            val typeface = ResourcesCompat.getFont(this, R.font.mont_regular)

            binding.password.typeface = typeface
            binding.repeatPassword.typeface = typeface

            binding.eye.setImageResource(R.drawable.ic_eye_close)
            binding.eye2.setImageResource(R.drawable.ic_eye_close)
        } else {
            // without an input class the field is no longer treated as a password, so the text shows
            binding.password.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD
            binding.repeatPassword.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD

            val typeface = ResourcesCompat.getFont(this, R.font.mont_regular)

            binding.password.typeface = typeface
            binding.repeatPassword.typeface = typeface

            binding.eye.setImageResource(R.drawable.ic_eye_open)
            binding.eye2.setImageResource(R.drawable.ic_eye_open)
        }
    }

    fun showDatePicker() {
        val calendar = Calendar.getInstance()

        // The dialog opens on the saved birth date, or on today when none is set.
        selectedDate?.let {
            calendar.time = it
        }

        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        // The Date constructor used in the callback counts years from 1900 and months from 0; a
        // pick of 1995, month 4, day 12 becomes Date(95, 4, 12), which is 12 May 1995, and
        // DatePicker months are 0-based too, so monthOfYear passes straight through.
        val datePickerDialog = android.app.DatePickerDialog(
            this,
            { _, year, monthOfYear, dayOfMonth ->
                selectedDate = Date(year - 1900, monthOfYear, dayOfMonth)
                checkDate()
            },
            year, month, day
        )

        // Days after this limit cannot be picked in the dialog.
        val maxDateMillis = 1072915200000L
        datePickerDialog.datePicker.maxDate = maxDateMillis

        datePickerDialog.show()
    }

    /**
     * Called once in onCreate and again after each pick, so the button text follows selectedDate.
     */
    fun checkDate(){
        if (selectedDate == null){
            binding.date.text = "Doğum Tarihi Ekle"
        }else {
            binding.date.text = selectedDate?.shortDate()
        }
    }

    fun unSelect(){
        binding.woman.setBackgroundResource(R.color.white)
        binding.man.setBackgroundResource(R.color.white)
        binding.woman.setTextColor(getColor(R.color.black))
        binding.man.setTextColor(getColor(R.color.black))
    }

    /**
     * Callers set gender before calling this, since setPp receives the current gender value.
     */
    fun select(view: TextView){
        view.setBackgroundResource(R.color.primary_color)
        view.setTextColor(getColor(R.color.white))
        binding.imageView2.setPp(User.current?.profile(), gender)
    }

    fun openCamera(){
        imageSelectHelper.startCrop(camera = true, gallery = false)
    }

    fun openGallery(){
        imageSelectHelper.startCrop(camera = false, gallery = true)
    }

    /**
     * Each tap builds a new dialog; the listener is attached right after show.
     */
    fun openPicker(){
        imagePickerDialog = ImagePickerDialog()
        imagePickerDialog?.show(supportFragmentManager, "ImagePickerDialog")

        imagePickerDialog?.setListener {
            // A choice of 0 opens the camera; null or any other value opens the gallery. When
            // permission is missing it is requested, and the picker opens only if the callback
            // reports it granted.
            if (it == null || it != 0) {
                if (isStoragePermissionGranted()) {
                    openGallery()
                } else {
                    this.requestStoragePermission {
                        if (it) openGallery()
                    }
                }
            } else {
                if (this.isCameraPermissionGranted()) {
                    openCamera()
                } else {
                    this.requestCameraPermission {
                        if (it) openCamera()
                    }
                }
            }
        }
    }

    /**
     * Uploads the cropped image under "pp"; if the upload gives no file or no url, nothing further
     * happens.
     */
    fun onImage(uri: Uri?, path: String?){
        FileHelper(this).uploadPhoto(uri, path, "pp"){ file ->
            file?.url?.let {
                updatePp(it)
            }
        }
    }

    /**
     * The cached profile gets the new url first so the photo shows at once; the request then
     * carries only pp and _id, and the image is set again once User.current has been refreshed.
     */
    fun updatePp(url: String){
        val current = User.current
        current?.profile()?.pp = url
        User.current = current
        binding.imageView2.setPp(User.current?.profile())

        viewModel.setup(this)
        showLoading()

        val profile = Profile()
        profile.pp = url
        profile._id = current?.profile()?._id
        viewModel.updateProfile(profile) {
            if (it != null) {
                User.current?.update(this) {
                    hideLoading()
                    binding.imageView2.setPp(User.current?.profile())
                }
            } else {
                hideLoading()
            }
        }
    }

    /**
     * Reads the current permission state again instead of grantResults, opens the matching source
     * for the camera or gallery code, and passes every request on to the superclass last.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if(requestCode == OPEN_CAMERA_CODE){
            // CAMERA
            if (isCameraPermissionGranted()){
                openCamera()
            }
        }else if(requestCode == OPEN_GALLERY_CODE){
            // GALLERY
            if (isStoragePermissionGranted()){
                openGallery()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
