/*
 * Builds a bottom sheet that shows the label and icon of the browser BrowserHelper resolves for
 * quick links. Its button opens the system app-details settings screen for the package given to
 * the constructor. After launching that screen, the sheet dismisses itself and then calls
 * listener.onConfirmed.
 */
package com.lanlazo.kohlrabi.record.sheet;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.main.MainApplication;
import com.lanlazo.kohlrabi.util.BrowserHelper;
import com.lanlazo.kohlrabi.util.base.BottomSheet;

public final class DefaultAppSheet extends BottomSheet {
    public interface Callback { void onConfirmed();}
    /**
     * The caller sets this after construction; the button handler calls it right after dismissing
     * the sheet.
     */
    public Callback listener = null;

    /**
     * The package whose settings page the button opens; it is passed in separately and can differ
     * from the package of the resolved browser shown in the sheet.
     */
    String packageName;

    public DefaultAppSheet(Context context, String browserPackageName) {
        super(context);

        this.packageName = browserPackageName;
    }

    @Override
    protected final View createView() {
        // 레이아웃 생성
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.bottom_sheet_default, null);

        // 기본 브라우저 텍스틀 바꾸기 (BrowserHelper 에서 지정된 브라우저를 얻어와서 바꾼다.)
        BrowserHelper br = BrowserHelper.getInstance();
        ResolveInfo info = br.resolveQuickLinkBrowser(context);

        // When no browser resolves, the name, icon and button stay as the layout defines them, and
        // the button gets no click handler.
        if (info != null) {
            ((TextView) view.findViewById(R.id.tv_default_name)).setText(info.loadLabel(MainApplication.getInstance().getPackageManager()).toString());
            ((ImageView) view.findViewById(R.id.iv_default_icon)).setImageDrawable(info.loadIcon(MainApplication.getInstance().getPackageManager()));

            // 버튼을 누르면 해당 앱의 상세 설정 화면을 연다.
            Button defBtn = (Button) view.findViewById(R.id.btn_next);
            defBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", packageName, null));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    context.startActivity(intent);

                    dismiss();
                    listener.onConfirmed();
                }
            });
        }

        return view;
    }
}
