package dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import app.geo.config.BeaconConfig
import jp.co.cylalix.chuun.R
import listener.DialogButtonListener
import model.DialogStyle

/**
 * A message dialog built from its arguments (BeaconConfig's dialog title, message and style keys).
 * NORMAL shows a positive and a negative button, POPUP a close (negative) button only. The buttons
 * call the hosting activity's DialogButtonListener.
 */
class MessageDialogFragment : AppCompatDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val accessor = BeaconConfig.accessor
        val style = args.getSerializable(accessor.dialogStyleKey) as? DialogStyle ?: DialogStyle.NORMAL

        val builder = AlertDialog.Builder(requireContext())
            .setTitle(args.getString(accessor.dialogTitleKey))
            .setMessage(args.getString(accessor.dialogMessageKey))
        when (style) {
            DialogStyle.NORMAL -> {
                builder.setPositiveButton(R.string.bb_dialog_ok) { _, _ -> listener()?.onPositiveButtonClicked(this) }
                builder.setNegativeButton(R.string.bb_dialog_cancel) { _, _ -> listener()?.onNegativeButtonClicked(this) }
            }
            DialogStyle.POPUP -> {
                builder.setNegativeButton(R.string.bb_dialog_close) { _, _ -> listener()?.onNegativeButtonClicked(this) }
            }
        }
        return builder.create()
    }

    private fun listener(): DialogButtonListener? = activity as? DialogButtonListener

    companion object {
        fun newInstance(args: Bundle): MessageDialogFragment {
            val fragment = MessageDialogFragment()
            fragment.arguments = args
            // Only the buttons close it, so the host always hears the answer.
            fragment.isCancelable = false
            return fragment
        }
    }
}
