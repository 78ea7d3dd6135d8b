package com.garnotec.ruqyahsyariyyahfullmp3;

/**
 * The largest bitmap a hardware accelerated canvas accepts, as MaxTextureSizeLinearLayout reads it on
 * its first draw; 0 until then.
 */
public final class MaxTextureSize {
    /**
     * Both stay 0 until that first draw, so treat 0 as not known yet.
     */
    public static int width;
    public static int height;
}
