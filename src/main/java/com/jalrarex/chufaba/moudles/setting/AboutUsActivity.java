/*
 * Shows the about screen with the app's version name from the package manager, prefixed with V;
 * for example, a versionName of 2.3 is shown as V2.3.
 */
package com.jalrarex.chufaba.moudles.setting;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.base.BaseActivity;

/**
 * 关于出发吧：应用图标、名称和当前版本号
 */
public class AboutUsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_us_activity);
        setTitle("关于出发吧");

        TextView versionText = (TextView) findViewById(R.id.about_us_version_name);
        try {
            // Looks up this app's own package with flags 0, since only versionName is read.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionText.setText("V" + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // The label keeps its layout default.
        }
    }
}
