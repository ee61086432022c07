package com.dorvezo.everglow.adios;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Only builder.g is assigned here. Every other builder field keeps its value.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
