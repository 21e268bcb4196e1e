/*
 * Glide module that makes decoded images prefer full 32-bit ARGB quality and adds no components of
 * its own.
 */
package com.ElriBex.TWICE;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Decode images as 32-bit ARGB
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /** {@inheritDoc} */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
