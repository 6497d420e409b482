// Stand-in for the in-house resource holder com.view.asim.resources (not served): the shared image is
// the app's placeholder logo (a bitmap drawable).
package com.view.asim.resources;

import app.R;

public final class ShareResources {
    public static final int shareImage = R.drawable.ic_logo_48x48;
}
