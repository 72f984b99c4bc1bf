/** Every test draws for real, so pictures keep their pixels and all tests share one sandbox. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.prireren.android_camera_module.solver;

import org.robolectric.annotation.GraphicsMode;
