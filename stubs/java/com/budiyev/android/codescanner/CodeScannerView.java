// Stand-in for the code-scanner library's preview view (com.budiyev.android.codescanner), which
// is not served here. No camera here, so it shows no preview: a plain layout the scanner is
// bound to.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CodeScannerView extends FrameLayout {

    public CodeScannerView(Context context) {
        super(context);
    }

    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
