package listener;

import dialog.MessageDialogFragment;

/**
 * Implemented by an activity that hosts a {@link MessageDialogFragment}; the dialog's buttons call it.
 */
public interface DialogButtonListener {
    void onNegativeButtonClicked(MessageDialogFragment dialog);

    void onPositiveButtonClicked(MessageDialogFragment dialog);
}
