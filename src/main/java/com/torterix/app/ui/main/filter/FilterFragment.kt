/*
 * Shows a bottom sheet where the user picks a gender code and an age range, then sends the choice
 * to a Listener as a FilterResult. onCreateView inflates the binding, wires the three gender
 * buttons and sets the seekbar and highlight from the companion's shared values. Each click calls
 * unSelect to paint all buttons white with black text, then select to mark one in the primary
 * color. The filter button sends the seekbar range and gender and dismisses, while clear resets to
 * 18–65 with gender 0 and wipes the shared values.
 */
package com.torterix.app.ui.main.filter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torterix.app.R
import com.torterix.app.databinding.FragmentFilterListDialogBinding
import com.torterix.app.interfaces.Listener
import com.torterix.app.model.FilterResult
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class FilterFragment : BottomSheetDialogFragment() {
    /**
     * Gender code sent with the result: the woman button sets 1, man 2, all 3, and clear sets 0;
     * it starts at 1.
     */
    var gender = 1
    var listener: Listener<FilterResult>? = null
    var binding: FragmentFilterListDialogBinding? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentFilterListDialogBinding.inflate(inflater)
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent);
        dialog?.apply {
            // Clear the default background of the bottom sheet container once it is shown
            setOnShowListener {
                val bottomSheet = findViewById<View>(R.id.design_bottom_sheet)
                bottomSheet?.setBackgroundResource(android.R.color.transparent)
            }
        }

        val woman = binding?.woman!!
        val man = binding?.man!!
        val all = binding?.all!!
        woman.setOnClickListener {
            gender = 1
            unSelect()
            select(it as TextView)
        }
        man.setOnClickListener {
            gender = 2
            unSelect()
            select(it as TextView)
        }
        all.setOnClickListener {
            gender = 3
            unSelect()
            select(it as TextView)
        }
        // Companion values outlive this instance, so a new sheet restores a range stored there,
        // and null keeps the seekbar's own value.
        minAge?.let {
            binding?.ageSeekbar?.currentMinValue = it
        }
        maxAge?.let {
            binding?.ageSeekbar?.currentMaxValue = it
        }
        // Codes 1, 2 and 3 pick a button to highlight here. Any other value just sets the field
        // after unSelect.
        Companion.gender?.let {
            gender = it
            unSelect()
            when (gender) {
                1 -> {
                    unSelect()
                    select(binding?.woman!!)
                }
                2 -> {
                    unSelect()
                    select(binding?.man!!)
                }
                3 -> {
                    unSelect()
                    select(binding?.all!!)
                }
            }
        }

        // Reports the default 18–65 range with any gender (0), shown with no button marked, and
        // leaves the sheet open.
        binding?.clear?.setOnClickListener {
            gender = 0
            unSelect()
            val filterResult = FilterResult()
            filterResult.minAge = 18
            filterResult.maxAge = 65
            filterResult.gender=0
            // Nulling the shared values means the next sheet opens with no stored range or gender
            // to restore.
            minAge = null
            maxAge = null
            Companion.gender=null
            binding?.ageSeekbar?.currentMinValue = 18
            binding?.ageSeekbar?.currentMaxValue = 65
            listener?.onDone(filterResult)
        }

        binding?.filter?.setOnClickListener {
            val filterResult = FilterResult()
            // The 18 and 65 fallbacks apply only when the binding or seekbar is null.
            filterResult.minAge = binding?.ageSeekbar?.currentMinValue ?: 18
            filterResult.maxAge = binding?.ageSeekbar?.currentMaxValue ?: 65
            filterResult.gender = gender
            listener?.onDone(filterResult)
            dismiss()
        }


        return binding?.root
    }

    /**
     * Uses requireActivity, so it throws if the fragment is not attached to an activity.
     */
    fun unSelect() {
        val woman = binding?.woman!!
        val man = binding?.man!!
        val all = binding?.all!!
        woman.setBackgroundResource(R.color.white)
        man.setBackgroundResource(R.color.white)
        all.setBackgroundResource(R.color.white)
        woman.setTextColor(requireActivity().getColor(R.color.black))
        man.setTextColor(requireActivity().getColor(R.color.black))
        all.setTextColor(requireActivity().getColor(R.color.black))
    }

    fun select(view: TextView) {
        view.setBackgroundResource(R.color.primary_color)
        view.setTextColor(requireActivity().getColor(R.color.white))
    }


    /**
     * Shared by every FilterFragment instance and read in onCreateView; the only writes here are
     * the clear button setting them to null.
     */
    companion object {
        var minAge: Int? = null
        var maxAge: Int? = null
        var gender: Int? = null
    }
}
