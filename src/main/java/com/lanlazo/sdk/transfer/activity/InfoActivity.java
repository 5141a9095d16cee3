/*
 * Adds a toolbar menu to transfer screens. The home button finishes the activity, and the info
 * action opens a dialog explaining how the transfer works. Every other item goes to the
 * superclass.
 */
package com.lanlazo.sdk.transfer.activity;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;

import com.lanlazo.android.flipbrowser.R;

public class InfoActivity extends BaseActivity {
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;

        } else if (id == R.id.action_info) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(InfoActivity.this);
            // dialog title
            dialog.setTitle(R.string.title_how_it_works);
            dialog.setMessage(R.string.how_it_works);
            dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            dialog.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void applyTheme() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflating menu_transfer supplies the action_info item that onOptionsItemSelected
        // handles.
        getMenuInflater().inflate(R.menu.menu_transfer, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
