// Stand-in for the Alipay SDK's H5PayActivity, of which the project calls only the optimised static
// insets helper a(...): the payment page's handling of window insets. The stand-in applies nothing
// to either view and hands the insets back unchanged.
package com.alipay.sdk.app;

import android.view.View;

import unnamed.WindowInsetsCompat;

public class H5PayActivity {
    public static WindowInsetsCompat a(View target, View view, WindowInsetsCompat insets) {
        return insets;
    }
}
