// Stand-in for the native side of io.dcloud.uniappxv.shareddata.UniSharedDataPage (libuniappx: the C++ DOM's half of a
// page render and the JS promises that it settles), as a Robolectric shadow. The engine is a renderer, so it stays
// plain: its DOM lane has nothing to do, and a settled promise has no JS side waiting here.
package shadows;

import io.dcloud.uniappxv.shareddata.UniSharedDataPage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UniSharedDataPage.class)
public class ShadowUniSharedDataPage {
    @Implementation
    protected void nativeRenderNative() {
    }

    @Implementation
    protected void nativeFlushJobsNative() {
    }

    @Implementation
    protected void nativeResolveRenderPromise(long promiseToken) {
    }

    @Implementation
    protected void nativeRejectRenderPromise(long promiseToken, String message) {
    }

    @Implementation
    protected void nativeResolveFlushJobsPromise(long promiseToken) {
    }

    @Implementation
    protected void nativeRejectFlushJobsPromise(long promiseToken, String message) {
    }
}
