/*
 * Overflow view group that serves as a sticky header. It keeps its placement data: offsets, sticky
 * top, translations, z-order, section, parent container and original scroll view. It also keeps
 * the headers linked to it for push-up, and by default names itself as its own sticky view. Touch
 * events go both to normal child dispatch and to a gesture detector driven by
 * StickyHeaderGestureListener. destroy drops the links to section, container and scroll view. The
 * header manager accessors hold nothing: the getter returns null and the setter ignores its
 * argument.
 */
package io.dcloud.uniappxv;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;

import io.dcloud.uniappxv.ui.OverflowViewGroup;

public final class StickyHeaderView extends OverflowViewGroup implements StickyViewProvider {
    public StickyViewProvider expectPushUpStickyHeader;
    public OverflowViewGroup stickyView;

    public boolean attachSticky;
    public int offsetTop;
    public ViewGroup originalScrollView;
    public StickySection stickySection;
    public int stickyTop;
    public float stickyTranslationX;
    public float stickyTranslationY;
    public boolean translation;
    public int zIndex;
    public String identifier;
    public StickyHeaderContainer parentContainer;
    public StickyViewProvider pushUpStickyHeader;
    /**
     * Created once in the constructor and fed every event from dispatchTouchEvent.
     */
    public final GestureDetector gestureDetector;

    public StickyHeaderView(Context context) {
        super(context);
        context.getClass();
        // The default id is the view's toString text, until setId replaces it.
        this.identifier = toString();
        // Starts as its own sticky view. setStickyView can swap in another group.
        this.stickyView = this;
        this.gestureDetector = new GestureDetector(getContext(), new StickyHeaderGestureListener(this));
    }

    @Override
    public void destroy() {
        super.destroy();
        getHeaderManager();
        setHeaderManager(null);
        setStickySection(null);
        setParentContainer(null);
        setOriginalScrollView(null);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        event.getClass();
        // The non-short-circuit | lets the gesture detector see every event even after children
        // handled it. The event counts as consumed if either side took it.
        return super.dispatchTouchEvent(event) | this.gestureDetector.onTouchEvent(event);
    }

    public StickyViewProvider getExpectPushUpStickyHeader() {
        return this.expectPushUpStickyHeader;
    }

    public String getId_2() {
        return this.identifier;
    }

    public int getOffsetTop() {
        return this.offsetTop;
    }

    public ViewGroup getOriginalScrollView() {
        return this.originalScrollView;
    }

    public StickyHeaderContainer getParentContainer() {
        return this.parentContainer;
    }

    public StickyViewProvider getPushUpStickyHeader() {
        return this.pushUpStickyHeader;
    }

    public StickySection getStickySection() {
        return this.stickySection;
    }

    public int getStickyTop() {
        return this.stickyTop;
    }

    public float getStickyTranslationX() {
        return this.stickyTranslationX;
    }

    public float getStickyTranslationY() {
        return this.stickyTranslationY;
    }

    @Override
    public OverflowViewGroup getStickyView() {
        return this.stickyView;
    }

    // Inside a section the stacking order follows the section index
    @Override
    public int getZIndex() {
        // Negating the index puts earlier sections higher: index 0 gives 0 and index 3 gives -3. A
        // value set through setZIndex only takes effect while there is no section.
        return getStickySection() != null ? -getStickySection().getIndex() : this.zIndex;
    }

    public StickyHeaderHelper getHeaderManager() {
        return null;
    }

    public void setAttachSticky(boolean z) {
        this.attachSticky = z;
    }

    public void setExpectPushUpStickyHeader(StickyViewProvider header) {
        this.expectPushUpStickyHeader = header;
    }

    public void setHeaderManager(StickyHeaderHelper headerManager) {
    }

    public void setId(String str) {
        // A null id throws here, so identifier never becomes null.
        str.getClass();
        this.identifier = str;
    }

    public void setOffsetTop(int i) {
        this.offsetTop = i;
    }

    public void setOriginalScrollView(ViewGroup viewGroup) {
        this.originalScrollView = viewGroup;
    }

    public void setParentContainer(StickyHeaderContainer stickyHeaderContainer) {
        this.parentContainer = stickyHeaderContainer;
    }

    public void setPushUpStickyHeader(StickyViewProvider header) {
        this.pushUpStickyHeader = header;
    }

    public void setSectionFirstHeader(boolean z) {
    }

    public void setSectionLastHeader(boolean z) {
    }

    public void setStickySection(StickySection section) {
        this.stickySection = section;
    }

    public void setStickyTop(int i) {
        this.stickyTop = i;
    }

    public void setStickyTranslationX(float f) {
        this.stickyTranslationX = f;
    }

    public void setStickyTranslationY(float f) {
        this.stickyTranslationY = f;
    }

    public void setStickyView(OverflowViewGroup view) {
        // A null view throws here, which keeps stickyView non-null.
        view.getClass();
        this.stickyView = view;
    }

    public void setTranslation(boolean z) {
        this.translation = z;
    }

    @Override
    public void setZIndex(int i) {
        this.zIndex = i;
    }
}
