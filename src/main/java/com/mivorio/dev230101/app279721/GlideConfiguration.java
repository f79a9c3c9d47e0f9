/*
 * Glide module that sets the preferred decode format to ARGB_8888, four bytes per pixel with
 * alpha; registerComponents adds nothing, so Glide keeps its default components.
 */
package com.mivorio.dev230101.app279721;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
