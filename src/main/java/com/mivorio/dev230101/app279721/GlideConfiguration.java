package com.mivorio.dev230101.app279721;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Decoding prefers full ARGB_8888 colour over lower-memory formats.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
