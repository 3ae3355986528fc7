package com.tormeren.bts_kpop_piano;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    public GlideConfiguration() {
    }

    @Override
    public final void a(f_2 builder) {
        // Prefers 32-bit ARGB bitmaps over smaller formats, trading memory for colour quality.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
