package io.flutter.view;

import android.view.Surface;

/** Stand-in for Flutter's TextureRegistry: hands out surfaces that Flutter shows as textures. */
public interface TextureRegistry {
    /** A new producer with its own texture id. */
    SurfaceProducer createSurfaceProducer();

    /** A surface that an app draws into and Flutter shows as the texture id(). */
    interface SurfaceProducer {
        long id();

        void setSize(int width, int height);

        Surface getSurface();

        /** Frees the surface; the producer is unusable afterwards. */
        void release();
    }
}
