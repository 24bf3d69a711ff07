/*
 * Shows a bottom sheet with a title and one button per action string, both read from the fragment
 * arguments that newInstance fills in. Tapping a button closes the sheet and passes the action
 * text, with the same arguments bundle, to MainActivity.sheetAction when the host activity is a
 * MainActivity.
 */
package com.dorbevia.launcher

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** Properties bottom sheet for generic actions */
class PropertiesSheet : BottomSheetDialogFragment() {

    companion object {
        const val ARG_TITLE   = "title"
        const val ARG_ACTIONS = "actions"

        /**
         * Storing the values in the arguments Bundle lets the fragment read them again after the
         * system recreates it.
         */
        fun newInstance(title: String, actions: List<String>): PropertiesSheet {
            val f = PropertiesSheet()
            f.arguments = Bundle().apply {
                putString(ARG_TITLE, title)
                putStringArrayList(ARG_ACTIONS, ArrayList(actions))
            }
            return f
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.sheet_properties, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val title   = arguments?.getString(ARG_TITLE, "Properties") ?: "Properties"
        // A missing list gives an empty sheet with no buttons.
        val actions = arguments?.getStringArrayList(ARG_ACTIONS) ?: arrayListOf()

        view.findViewById<android.widget.TextView>(R.id.sheetTitle).text = title

        val ctn = view.findViewById<android.widget.LinearLayout>(R.id.sheetBtns)
        // Removes any children the layout already has so that only the action buttons are shown.
        ctn.removeAllViews() // Clear existing buttons
        
        actions.forEach { action ->
            val b = com.google.android.material.button.MaterialButton(requireContext())
            b.text = action
            b.setOnClickListener {
                dismiss()
                (activity as? MainActivity)?.sheetAction(action, arguments)
            }
            ctn.addView(b)
        }
    }
}
