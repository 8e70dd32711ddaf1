// Stand-in for com.google.android.gms.ads.AdActivity (Google Mobile Ads SDK; not served by any registry here):
// the SDK's own activity in which full-screen ads show. It shows the ad's headline over the whole screen; a
// tap or back closes it.
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class AdActivity extends Activity {
    public static final String EXTRA_HEADLINE = "headline";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView page = new TextView(this);
        page.setGravity(Gravity.CENTER);
        page.setText(getIntent().getStringExtra(EXTRA_HEADLINE));
        page.setOnClickListener(view -> finish());
        setContentView(page);
    }
}
