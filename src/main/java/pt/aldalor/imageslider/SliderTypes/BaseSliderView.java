/*
 * Describes one slider page through chained setters that each return the same object, so a page
 * can be built in one expression. A subclass reads the stored URL, resource, scale type and click
 * listener when getView builds the page's view. The scale type starts as Fit.
 */
package pt.aldalor.imageslider.SliderTypes;

import android.content.Context;
import android.view.View;

/** One page of a slider: an image from a URL or a resource. */
public abstract class BaseSliderView {
    protected final Context context;
    /**
     * Null until image(String) is called; the resource id stays 0 until image(int) is called.
     */
    protected String url;
    protected int res;
    protected ScaleType scaleType = ScaleType.Fit;
    protected OnSliderClickListener onSliderClickListener;

    public enum ScaleType { CenterCrop, CenterInside, Fit }

    public interface OnSliderClickListener {
        void onSliderClick(BaseSliderView slider);
    }

    protected BaseSliderView(Context context) {
        this.context = context;
    }

    public BaseSliderView image(String url) {
        this.url = url;
        return this;
    }

    public BaseSliderView image(int res) {
        this.res = res;
        return this;
    }

    public BaseSliderView setScaleType(ScaleType type) {
        scaleType = type;
        return this;
    }

    public BaseSliderView setOnSliderClickListener(OnSliderClickListener listener) {
        onSliderClickListener = listener;
        return this;
    }

    public abstract View getView();
}
