/*
 * Shows the launching intent's extras as a popup dialog, and closes the activity when that
 * dialog's negative button is pressed. onCreate hands the intent to showPopup, which forces the
 * style extra to POPUP and passes the whole bundle to MessageDialogFragment under the tag "POPUP".
 * DialogExtra names the keys that callers use for title, message and style.
 */
package jp.valnerio.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import dialog.MessageDialogFragment;
import jp.valnerio.activity.BbPopupActivity.Companion.DialogExtra;
import listener.DialogButtonListener;
import model.DialogStyle;

public final class BbPopupActivity extends AppCompatActivity implements DialogButtonListener {

    public static final Companion Companion = new Companion();

    /**
     * Dialog extra keys.
     */
    public static final class Companion {
        /**
         * Callers put the title and message under these keys; showPopup always overwrites whatever
         * is stored under the style key.
         */
        public enum DialogExtra {
            DIALOG_TITLE("key.bb.dialog.title"),

            DIALOG_MESSAGE("key.bb.dialog.message"),

            DIALOG_STYLE("key.bb.dialog.style");

            private final String key;

            DialogExtra(String key) {
                this.key = key;
            }

            public String getKey() {
                return key;
            }
        }

        private Companion() {
        }
    }

    @Override
    public void onNegativeButtonClicked(MessageDialogFragment dialog) {
        dialog.dismiss();
        // Finishing after the dismiss closes this activity as well, since it sets no layout of its
        // own and shows nothing but the dialog.
        finish();
    }

    @Override
    public void onPositiveButtonClicked(MessageDialogFragment dialog) {
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        showPopup(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Show popup dialog.
     *
     * @param intent the activity's intent
     */
    private void showPopup(Intent intent) {
        Bundle extras = intent.getExtras();
        // Without extras there is nothing to show, so the activity closes at once and no dialog is
        // created.
        if (extras == null) {
            finish();
            return;
        }

        extras.putSerializable(DialogExtra.DIALOG_STYLE.getKey(), DialogStyle.POPUP);
        MessageDialogFragment.Companion.newInstance(extras).show(getSupportFragmentManager(), "POPUP");
    }
}
