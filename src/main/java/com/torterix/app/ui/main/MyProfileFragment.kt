/*
 * Shows and edits the signed-in user's profile screen from User.current: name, title, description,
 * coin balance, profile picture, hobbies and photo gallery. Each edit builds a Profile holding the
 * profile _id plus the changed field and sends it through AuthViewModel.updateProfile. On success,
 * User.current.update reloads the user and its callback redraws the affected view and hides the
 * host's loading indicator. Image changes go through openPicker, then camera or gallery via
 * MainActivity.imageSelectHelper; onImage uploads the result and photoForPp routes the URL to
 * updatePp or updateGallery. The host must be a LoadingActivity, and a MainActivity for picking,
 * because both casts are made unchecked.
 */
package com.torterix.app.ui.main

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import com.torterix.app.MainActivity
import com.torterix.app.R
import com.torterix.app.adapters.hobby.HobbyAdapter
import com.torterix.app.adapters.profile.GalleryAdapter
import com.torterix.app.databinding.FragmentMyProfileBinding
import com.torterix.app.interfaces.Listener
import com.torterix.app.model.auth.Profile
import com.torterix.app.model.auth.User
import com.torterix.app.tools.FileHelper
import com.torterix.app.tools.ImagePickerDialog
import com.torterix.app.tools.removeAuth
import com.torterix.app.tools.setPp
import com.torterix.app.ui.auth.AuthViewModel
import com.torterix.app.ui.auth.account_select.AccountSelectActivity
import com.torterix.app.ui.auth.login.LoginActivity
import com.torterix.app.ui.auth.register.AddHobbyActivity
import com.torterix.app.ui.auth.register.EditProfileActivity
import com.torterix.app.ui.base.LoadingActivity
import com.torterix.app.ui.base.OPEN_CAMERA_CODE
import com.torterix.app.ui.base.OPEN_GALLERY_CODE
import com.torterix.app.ui.main.message.BuyTokenActivity
import com.torterix.app.ui.main.profile.GalleryActivity

class MyProfileFragment : Fragment() {

    var binding: FragmentMyProfileBinding? = null
    /**
     * The current decoration is kept so initHobbies can remove it before adding a new one; without
     * that, each onResume would stack another spacing decoration on the same list.
     */
    var itemDecoration: HobbyItemDecoration? = null
    var galleryItemDecoration: HobbyItemDecoration? = null
    var imagePickerDialog: ImagePickerDialog? = null
    /**
     * Set by the addPhoto and changePp buttons before the picker opens: true sends the uploaded
     * URL to updatePp, false to updateGallery.
     */
    var photoForPp = true
    /**
     * Each update method calls setup with the host activity before calling updateProfile.
     */
    var viewModel: AuthViewModel = AuthViewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        binding = FragmentMyProfileBinding.inflate(inflater)
        val user = User.current

        binding?.name?.setText(user?.fullName())
        // The fallback texts are shown when there is no current user or the field is null.
        binding?.desc?.setText(user?.desc ?: "Tanışmak istediğiniz kişileri buraya yazabilirsiniz.")
        binding?.title?.setText(user?.title ?: "Profesyonel Model")

        binding?.imageView?.setPp(User.current?.profile())

        binding?.options?.setOnClickListener { openOptions() }

        binding?.editHobbies?.setOnClickListener {
            startActivity(Intent(requireContext(), AddHobbyActivity::class.java))
        }
        binding?.editProfile?.setOnClickListener {
            startActivity(Intent(requireContext(), EditProfileActivity::class.java))
        }
        binding?.addPhoto?.setOnClickListener {
            photoForPp = false
            MainActivity.imageFor = 3
            openPicker()
        }
        binding?.changePp?.setOnClickListener {
            photoForPp = true
            MainActivity.imageFor = 2
            openPicker()
        }
        binding?.editDesc?.setOnClickListener {
            // The switcher toggles between the read-only desc view and the descEdit editor. In
            // view mode it copies the text into the editor and switches. In edit mode it starts
            // the save and switches back at once, before the server replies.
            if (binding?.descSwicther?.currentView == binding?.desc) {
                binding?.descEdit?.setText(binding?.desc?.text ?: "")
                binding?.descSwicther?.showNext()
                // Called after showNext so it reads the newly shown view and sets the check icon.
                checkDescEdit()
            } else {
                updateDesc()
                binding?.descSwicther?.showNext()
            }
        }

        // Shows the cached balance first, then refreshes it once User.current.update completes.
        binding?.coin?.setText(User.current?.coins.toString())
        User.current?.update(requireActivity()){
            binding?.coin?.setText(User.current?.coins.toString())
        }

        binding?.buyCoin?.setOnClickListener {
            startActivity(Intent(requireContext(), BuyTokenActivity::class.java))
        }

        return binding?.root
    }

    fun checkDescEdit() {
        if (binding?.descSwicther?.currentView == binding?.desc) {
            binding?.editDesc?.setImageResource(R.drawable.ic_edit)
        } else {
            binding?.editDesc?.setImageResource(R.drawable.ic_baseline_check_24)
        }
    }

    /**
     * Uploads the chosen image and passes its returned URL to updatePp or updateGallery according
     * to photoForPp; nothing happens if the result or its url is null.
     */
    fun onImage(uri: Uri?, path: String?) {
        val fileHelper = FileHelper(requireActivity() as LoadingActivity)
        fileHelper.uploadPhoto(uri, path, "pp") {
            if (photoForPp) {
                it?.url?.let { url -> updatePp(url) }
            } else {
                it?.url?.let { url -> updateGallery(url) }
            }
        }
    }

    /**
     * Puts the URL on the cached profile and redraws the picture before the request, so the new
     * image shows at once. On success it reloads the user and redraws again. hideLoading runs on
     * both outcomes.
     */
    fun updatePp(url: String) {
        val user = User.current
        val profile = user?.profile()
        profile?.pp = url
        User.current = user

        binding?.imageView?.setPp(User.current?.profile())

        val activity = requireActivity() as LoadingActivity
        viewModel.setup(activity)
        activity.showLoading()

        // A new Profile with only pp and _id set; its other fields keep their defaults.
        val profileData = Profile()
        profileData.pp = url
        profileData._id = user?.profile()?._id
        viewModel.updateProfile(profileData) {
            if (it != null) {
                User.current?.update(activity) {
                    activity.hideLoading()
                    binding?.imageView?.setPp(User.current?.profile())
                }
            } else {
                activity.hideLoading()

            }
        }
    }

    fun updateGallery(url: String) {
        val activity = requireActivity() as LoadingActivity
        viewModel.setup(activity)
        activity.showLoading()

        val profileData = Profile()
        profileData._id = User.current?.profile()?._id
        // A fresh Profile, so the list is created here and ends up holding just the new URL.
        if(profileData.images==null){
            profileData.images = arrayListOf()
        }
        profileData.images?.add(url)
        viewModel.updateProfile(profileData) {
            if (it != null) {
                User.current?.update(activity) {
                    activity.hideLoading()
                    // Rebuilds the gallery grid from the reloaded User.current images.
                    initGallery()
                }
            } else {
                activity.hideLoading()

            }
        }
    }

    fun updateDesc() {
        val activity = requireActivity() as LoadingActivity
        viewModel.setup(activity)
        activity.showLoading()

        val profileData = Profile()
        profileData._id = User.current?.profile()?._id
        // The editor's text is sent; after the reload the read-only view shows the server's copy
        // rather than the editor text.
        profileData.desc = binding?.descEdit?.text.toString()

        viewModel.updateProfile(profileData) {
            if (it != null) {
                User.current?.update(activity) {
                    activity.hideLoading()
                    binding?.desc?.text = User.current?.profile()?.desc
                    checkDescEdit()
                }
            } else {
                activity.hideLoading()

            }
        }

    }

    fun openOptions() {
        val popupMenu= PopupMenu(context, binding?.options)
        popupMenu.menu.add("Profili Düzenle")
        popupMenu.menu.add("Hesabımı Sil")
        popupMenu.menu.add("Çıkış Yap")
        // Items are matched by comparing the title with the same literals added above, so a
        // changed label must be changed in both places. Returning true marks every click as
        // handled.
        popupMenu.setOnMenuItemClickListener{ menuItem ->
            if(menuItem.title=="Profili Düzenle"){
                startActivity(Intent(requireContext(), EditProfileActivity::class.java))
            }
            else if(menuItem.title=="Hesabımı Sil"){
                var alert=AlertDialog.Builder(requireContext())
                alert.setTitle("Hesabınızı silmek istediğinize emin misiniz?")
                alert.setMessage("Silmek için bir istek gönderilecek. Hesabınız incelendikten sonra silinecektir. Bu işlem geri alınamaz.")
                alert.setNegativeButton("Vazgeç") { dialog, which ->
                    dialog.dismiss()
                }
                // On confirm, clears the Google-login flag and the stored auth, then opens
                // AccountSelectActivity. showLoading and hideLoading run back to back in the same
                // call.
                alert.setPositiveButton("Evet") { dialog, which ->
                    viewModel.setup(requireActivity() as LoadingActivity)
                    (requireActivity() as LoadingActivity).showLoading()

                    LoginActivity.login_with_google = false
                    removeAuth(requireContext())

                    (requireActivity() as LoadingActivity).hideLoading()
                    startActivity(Intent(requireContext(), AccountSelectActivity::class.java))
                    // finishAffinity closes this task's activities, so Back cannot return to the
                    // signed-in screens.
                    requireActivity().finishAffinity()
                }
                alert.create().show()
            }
            else if(menuItem.title=="Çıkış Yap"){
                // Logging out follows the same sequence as the delete confirmation, without a
                // dialog.
                LoginActivity.login_with_google = false
                removeAuth(requireContext())
                startActivity(Intent(requireContext(), AccountSelectActivity::class.java))
                requireActivity().finishAffinity()
            }
            return@setOnMenuItemClickListener true
        }
        popupMenu.show()
    }

    override fun onResume() {
        super.onResume()
        // Re-reads the picture, hobbies and gallery here so changes made in the edit, hobby or
        // gallery activities show when this screen returns.
        binding?.imageView?.setPp(User.current?.profile())
        binding?.root?.invalidate()
        binding?.rvInterests?.setAdapter(null)
        initHobbies()
        initGallery()

        User.current?.update(requireActivity()){
            binding?.coin?.setText(User.current?.coins.toString())
        }
    }

    fun openCamera() {
        (requireActivity() as MainActivity).imageSelectHelper.startCrop(true, false)
    }

    fun openGallery() {
        (requireActivity() as MainActivity).imageSelectHelper.startCrop(false, true)
    }

    /**
     * Builds a new adapter on every call; a null hobby list is treated as empty, and the empty
     * view is shown then.
     */
    fun initHobbies() {
        val adapter = HobbyAdapter()
        adapter.data = listOf()
        val hobbies = User.current?.hobbies
        if (hobbies != null) {
            adapter.data = hobbies
        }
        if (adapter.data.isEmpty()) {
            binding?.emptyViewHobby?.visibility = View.VISIBLE
        } else {
            binding?.emptyViewHobby?.visibility = View.GONE
        }

        itemDecoration?.let { binding?.rvInterests?.removeItemDecoration(it) }
        binding?.rvInterests?.adapter = adapter
        binding?.rvInterests?.setHasFixedSize(true)


        // Three columns with a new HobbyItemDecoration(8), replacing the one removed above.
        val layoutManager = GridLayoutManager(context, 3)
        itemDecoration = HobbyItemDecoration(8)
        itemDecoration!!.let { binding?.rvInterests?.addItemDecoration(it) }
        binding?.rvInterests?.layoutManager = layoutManager

        // Posted so the redraw runs after the new adapter, decoration and layout manager are
        // applied.
        binding?.rvInterests?.post { binding?.rvInterests?.invalidate() }
    }

    /**
     * Rebuilds the gallery grid the same way as initHobbies, with spacing 12.
     */
    fun initGallery() {
        val adapter = GalleryAdapter()
        val images = User.current?.images
        if (images != null) {
            adapter.images = images
        }
        // The == true check means a null images list hides the empty view rather than showing it.
        if (adapter.images?.isEmpty()==true) {
            binding?.emptyViewGallery?.visibility = View.VISIBLE
        } else {
            binding?.emptyViewGallery?.visibility = View.GONE
        }

        galleryItemDecoration?.let { binding?.rvGallery?.removeItemDecoration(it) }
        binding?.rvGallery?.adapter = adapter
        binding?.rvGallery?.setHasFixedSize(true)


        val layoutManager = GridLayoutManager(context, 3)
        galleryItemDecoration = HobbyItemDecoration(12)
        galleryItemDecoration!!.let { binding?.rvGallery?.addItemDecoration(it) }
        binding?.rvGallery?.layoutManager = layoutManager

        // listener leaves GalleryActivity.selectedImage as it was. imageListener sets it first.
        adapter.listener = Listener {
            // GalleryActivity receives the profile through this static field, so it must be set
            // before the activity starts.
            GalleryActivity.profile = User.current?.profile()
            val intent = Intent(context, GalleryActivity::class.java)
            startActivity(intent)
        }

        adapter.imageListener = Listener {
            GalleryActivity.selectedImage = it
            GalleryActivity.profile = User.current?.profile()
            val intent = Intent(context, GalleryActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Opens a new ImagePickerDialog and acts on the choice it reports. If the needed permission is
     * missing it is requested first, and the callback opens the source only when the permission is
     * granted.
     */
    fun openPicker() {
        val activity = requireActivity() as LoadingActivity
        imagePickerDialog = ImagePickerDialog()
        imagePickerDialog?.show(childFragmentManager, "ImagePickerDialog")
        imagePickerDialog?.setListener {
            // 0 picks the camera, anything else the gallery
            if (it == 0) {
                if (activity.isCameraPermissionGranted()) {
                    openCamera()
                } else {
                    activity.requestCameraPermission {
                        if (it) {
                            openCamera()
                        }
                    }
                }
            } else {
                if (activity.isStoragePermissionGranted()) {
                    openGallery()
                } else {
                    activity.requestStoragePermission {
                        if (it) {
                            openGallery()
                        }
                    }
                }
            }
        }
    }


    /**
     * Handles the request codes shared with the base activity. It checks the current permission
     * state again rather than reading grantResults. A denied permission opens nothing.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        val activity = requireActivity() as LoadingActivity
        if (requestCode == OPEN_CAMERA_CODE) {
            if (activity.isCameraPermissionGranted()) {
                openCamera()
            }
        } else if (requestCode == OPEN_GALLERY_CODE) {
            if (activity.isStoragePermissionGranted()) {
                openGallery()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
