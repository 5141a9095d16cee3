/*
 * Builds the login prompt row, which holds a single button. Each button click goes to the Callback
 * passed to the constructor. bind ignores its item because the row shows no bookmark data.
 */
package com.lanlazo.kohlrabi.record.bookmark;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.util.base.ItemBinder;
import com.lanlazo.kohlrabi.util.base.ItemPredicate;

public final class GoogleLoginViewHolder
        extends ItemBinder {

    public GoogleLoginViewHolder(ViewGroup viewGroup, Callback callback) {
        this.callback = callback;
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_google_login, viewGroup, false);
        ((Button)view.findViewById(R.id.btn_google_login)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                GoogleLoginViewHolder.this.callback.onLoginClick();
            }
        });
        this.view = view;
    }

    @Override
    public final void bind(ItemPredicate itemPredicate) {

    }

    public interface Callback {
         void onLoginClick();
    }

    /**
     * Assigned at the start of the constructor, before the button listener can run.
     */
    Callback callback = null;


}
