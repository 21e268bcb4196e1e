package com.ElriBex.TWICE;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {
    /**
     * Only the decode format changes; other builder settings stay untouched.
     */
    @Override
    public final void a(f_2 builder) {
        // Decode images as 32-bit ARGB
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
