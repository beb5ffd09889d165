package com.mivorio.dev62321.app247539;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a
{
    @Override
    public final void a(f_2 builder)
    {
        // Decodes images as 32-bit ARGB instead of the library's default format.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
