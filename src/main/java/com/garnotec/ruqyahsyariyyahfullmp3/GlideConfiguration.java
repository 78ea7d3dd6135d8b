/*
 * Assigns DecodeFormat.PREFER_ARGB_8888 to the builder's field g whenever the callback a runs.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 builder) {
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
