/*
 * Builds a dialog with a radio group for choosing where videos are saved, either the public Movies
 * folder or the app's private folder, and keeps that choice as a boolean preference. createDialog
 * preselects the button from the stored value. isSystemFolderChosen reads the group after the user
 * picks, and the caller stores the result with setPublicFolder. getFolderPath resolves the path
 * for the stored choice. All of these need Prefs.init to have run.
 */
package com.evritec.vidn.fb.util;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import com.evritec.vidn.fb.R;
import com.evritec.vidn.fb.receiver.AppState;

public class FolderDialog {
    private RadioGroup folderGroup;

    public Builder createDialog(Context c) {
        LayoutInflater inflater = LayoutInflater.from(c);
        View mainView = inflater.inflate(R.layout.tvideofolder, null);
        mainView.setPadding(20, 20, 20, 20);

        folderGroup = (RadioGroup) mainView.findViewById(R.id.radioFolder);
        folderGroup.check(isPublicFolder(c) ? R.id.radioFolderSystem : R.id.radioFolderPrivate);

        Builder dialog = new AlertDialog.Builder(c);
        dialog.setView(mainView);
        return dialog;
    }

    public boolean isSystemFolderChosen() {
        // Returns false when createDialog has not been called yet.
        if (folderGroup != null && folderGroup.getCheckedRadioButtonId() == R.id.radioFolderSystem) {
            return true;
        }
        return false;
    }

    public static boolean isPublicFolder(Context c) {
        return Prefs.getBoolean("Key_PublicFolder", false);
    }

    public static void setPublicFolder(Context c, boolean pub) {
        Prefs.putBoolean("Key_PublicFolder", pub);
    }

    public static String getFolderPath(Context c) {
        if (isPublicFolder(c))
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
        return AppState.getPrivateFolderPath(c);
    }

}
