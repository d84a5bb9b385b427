/*
 * Shows the privacy policy page bundled in the app's assets inside a WebView, under a toolbar
 * whose back arrow closes the screen. Views are bound by ButterKnife in onCreate and unbound in
 * onDestroy.
 */
package cn.zenmerel.wchuart.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import cn.zenmerel.wchuart.R;

/**
 * 隐私政策界面
 */
public class PrivacyPolicyActivity extends AppCompatActivity {
    private Unbinder unbinder;

    @BindView(R.id.privacyPolicyToolbar)
    Toolbar privacyPolicyToolbar;
    @BindView(R.id.privacyPolicyWebView)
    WebView privacyPolicyWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        // Binding must come after setContentView, because the annotated fields are looked up in
        // the inflated layout. The returned Unbinder is kept so onDestroy can release the views.
        unbinder = ButterKnife.bind(this);

        privacyPolicyToolbar.setTitle(R.string.privacy_policy);
        setSupportActionBar(privacyPolicyToolbar);
        // getSupportActionBar is non-null here only because the toolbar was installed as the
        // action bar on the line before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        privacyPolicyToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        privacyPolicyWebView.loadUrl("file:///android_asset/privacy_policy.html");
    }

    @Override
    protected void onDestroy() {
        unbinder.unbind();
        super.onDestroy();
    }
}
