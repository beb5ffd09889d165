/*
 * A Glide module that registers no extra components and asks Glide to prefer 32-bit ARGB_8888
 * bitmaps when decoding images.
 */
package com.mivorio.dev62321.app247539;

import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule
{
    @Override public final void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) { }
    @Override public final void applyOptions(android.content.Context context, GlideBuilder builder)
    {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }
}
