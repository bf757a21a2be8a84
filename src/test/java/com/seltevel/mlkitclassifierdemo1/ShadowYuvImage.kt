package com.seltevel.mlkitclassifierdemo1

import android.graphics.YuvImage
import org.robolectric.annotation.Implements

/** The host's missing piece: Robolectric has no YuvImage shadow, so android-all's own native code encodes the JPEG. */
@Implements(value = YuvImage::class, callNativeMethodsByDefault = true)
class ShadowYuvImage
