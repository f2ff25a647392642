package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import io.flutter.view.TextureRegistry;

/**
 * Stand-in for Flutter's FlutterRenderer as a TextureRegistry: each producer is backed by a real
 * SurfaceTexture and a Surface drawing into it, with texture ids counting up from 0.
 */
public class FlutterRenderer implements TextureRegistry {
    private long nextTextureId = 0;

    @Override
    public SurfaceProducer createSurfaceProducer() {
        long id;
        synchronized (this) {
            id = nextTextureId++;
        }
        return new TextureSurfaceProducer(id);
    }

    private static final class TextureSurfaceProducer implements SurfaceProducer {
        private final long id;
        private final SurfaceTexture surfaceTexture;
        private final Surface surface;

        TextureSurfaceProducer(long id) {
            this.id = id;
            // Detached: no GL context is needed until a consumer attaches one.
            surfaceTexture = new SurfaceTexture(false);
            surface = new Surface(surfaceTexture);
        }

        @Override
        public long id() {
            return id;
        }

        @Override
        public void setSize(int width, int height) {
            surfaceTexture.setDefaultBufferSize(width, height);
        }

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public void release() {
            surface.release();
            surfaceTexture.release();
        }
    }
}
