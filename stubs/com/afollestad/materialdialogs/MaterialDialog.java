// Stand-in for the material-dialogs library (an AAR that needs appcompat, not usable here):
// only the Builder members that the app calls, showing a titled list with android.app.AlertDialog.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;

public class MaterialDialog {

    public static class Builder {
        private final AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        public Builder title(String title) {
            builder.setTitle(title);
            return this;
        }

        public Builder items(int arrayResId) {
            builder.setItems(arrayResId, null);
            return this;
        }

        /**
         * Returns the AlertDialog itself, whereas the library's show returns a MaterialDialog.
         */
        public AlertDialog show() {
            return builder.show();
        }
    }
}
