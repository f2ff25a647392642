// Stand-in for the surface the window system gives a SurfaceView, which Robolectric's fake holder
// leaves null: the holder hands out a Surface of the view's laid-out size, made on first use.
package standin;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class SurfaceViewStandIn extends ShadowSurfaceView {
    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }

    /** Robolectric's fake holder, with a surface. */
    public class Holder extends FakeSurfaceHolder {
        private Surface surface;

        @Override
        public Surface getSurface() {
            if (surface == null) {
                SurfaceTexture texture = new SurfaceTexture(false);
                texture.setDefaultBufferSize(realView.getWidth(), realView.getHeight());
                surface = new Surface(texture);
            }
            return surface;
        }
    }
}
