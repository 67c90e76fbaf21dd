/*
 * Stacks a ViewPager, a hidden gradient view and a dot indicator in one FrameLayout, in that order
 * from back to front. The sliders list feeds the adapter, the indicator and the auto-cycle;
 * addSlider and removeAllSliders change it, notify the adapter and redraw the dots. Auto-cycling
 * posts a runnable on the main thread every four seconds until it is stopped. Listeners added
 * through addOnPageChangeListener are tracked apart from the internal one that moves the
 * indicator, so they can be cleared on their own.
 */
package pt.aldalor.imageslider;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import pt.aldalor.imageslider.Indicators.PagerIndicator;
import pt.aldalor.imageslider.SliderTypes.BaseSliderView;
import pt.aldalor.imageslider.Tricks.ViewPagerEx;
import pt.aldalor.talhodaesquina.R;

/**
 * Pages of images that turn by themselves, with a gradient over them and a dot a page. Views
 * declared inside it in a layout lie over the pages.
 */
public class SliderLayout extends FrameLayout {
    private static final long CYCLE_MILLIS = 4000L;
    private final List<BaseSliderView> sliders = new ArrayList<>();
    private final List<ViewPager.OnPageChangeListener> pageChangeListeners = new ArrayList<>();
    private final ViewPagerEx pager;
    private final PagerIndicator pagerIndicator;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PagerIndicator.IndicatorVisibility indicatorVisibility = PagerIndicator.IndicatorVisibility.Visible;
    private boolean cycling;
    private final Runnable cycle = new Runnable() {
        @Override
        public void run() {
            // Wraps around: with three slides on the last page, (2 + 1) % 3 gives page 0. With one
            // slide or none, no page turns, but the runnable keeps reposting itself until
            // stopAutoCycle removes it.
            if (sliders.size() > 1) pager.setCurrentItem((pager.getCurrentItem() + 1) % sliders.size());
            handler.postDelayed(this, CYCLE_MILLIS);
        }
    };

    private final PagerAdapter adapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return sliders.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object item) {
            // instantiateItem returns the page view itself, so a view belongs to a page object
            // only when the two are the same instance.
            return view == item;
        }

        @Override
        public int getItemPosition(@NonNull Object item) {
            // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged,
            // so pages don't linger after removeAllSliders.
            return POSITION_NONE;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View view = sliders.get(position).getView();
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object item) {
            container.removeView((View) item);
        }
    };

    public SliderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPagerEx(context);
        pager.setAdapter(adapter);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        View gradient = new View(context);
        // The id lets the gradient be found by R.id.gradient. It starts hidden.
        gradient.setId(R.id.gradient);
        gradient.setVisibility(View.GONE);
        addView(gradient, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pagerIndicator = new PagerIndicator(context);
        // Added last of the three, so it draws over the pager and the gradient. Children declared
        // in a layout are added after the constructor and lie over all of these.
        addView(pagerIndicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the filled dot in step with the page, whether the user swiped or the cycle
                // turned it.
                pagerIndicator.setPages(sliders.size(), position);
            }
        });
    }

    public PagerIndicator getPagerIndicator() {
        return pagerIndicator;
    }

    public int getSliderCount() {
        return sliders.size();
    }

    public int getCurrentPosition() {
        return pager.getCurrentItem();
    }

    public PagerIndicator.IndicatorVisibility getIndicatorVisibility() {
        return indicatorVisibility;
    }

    public void setIndicatorVisibility(PagerIndicator.IndicatorVisibility visibility) {
        indicatorVisibility = visibility;
        pagerIndicator.setVisibility(visibility == PagerIndicator.IndicatorVisibility.Visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void addSlider(BaseSliderView slider) {
        sliders.add(slider);
        adapter.notifyDataSetChanged();
        // The current page is kept, so adding a slide doesn't move the filled dot.
        pagerIndicator.setPages(sliders.size(), pager.getCurrentItem());
    }

    public void removeAllSliders() {
        sliders.clear();
        adapter.notifyDataSetChanged();
        pagerIndicator.setPages(0, 0);
    }

    public void startAutoCycle() {
        // The flag stops a second post of the runnable, which would turn the pages twice per
        // period.
        if (cycling) return;
        cycling = true;
        handler.postDelayed(cycle, CYCLE_MILLIS);
    }

    public void stopAutoCycle() {
        cycling = false;
        // Removes the pending post, so the cycle stops before its next turn.
        handler.removeCallbacks(cycle);
    }

    /** The user can't turn the pages. */
    public void disableInteractions() {
        pager.setInteractive(false);
    }

    /** The user can turn the pages again. */
    public void enableInteractions() {
        pager.setInteractive(true);
    }

    public void addOnPageChangeListener(final ViewPagerEx.OnPageChangeListener listener) {
        ViewPager.OnPageChangeListener added = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                listener.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                listener.onPageScrollStateChanged(state);
            }
        };
        // The wrapper is remembered so that clearOnPageChangeListeners removes only these wrappers
        // and leaves the constructor's indicator listener in place.
        pageChangeListeners.add(added);
        pager.addOnPageChangeListener(added);
    }

    /** Removes the listeners that addOnPageChangeListener added. */
    public void clearOnPageChangeListeners() {
        for (ViewPager.OnPageChangeListener listener : pageChangeListeners) pager.removeOnPageChangeListener(listener);
        pageChangeListeners.clear();
    }
}
