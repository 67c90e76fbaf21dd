/*
 * Builds a new ImageView on each getView call. It maps the slider's scale type to the platform's,
 * loads the image through Glide with the not-found placeholder, and makes a tap report this page
 * to its click listener, if one is set.
 */
package pt.aldalor.imageslider.SliderTypes

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import pt.aldalor.talhodaesquina.R

/** A page that is just its image. */
class DefaultSliderView(context: Context) : BaseSliderView(context) {
    override fun getView(): View {
        val imageView = ImageView(context)
        imageView.scaleType = when (scaleType) {
            ScaleType.CenterCrop -> ImageView.ScaleType.CENTER_CROP
            ScaleType.CenterInside -> ImageView.ScaleType.CENTER_INSIDE
            ScaleType.Fit -> ImageView.ScaleType.FIT_XY
        }
        val options = RequestOptions().placeholder(R.drawable.image_not_found)
        if (url != null) Glide.with(context).load(url).apply(options).into(imageView)
        else Glide.with(context).load(if (res != 0) res else R.drawable.image_not_found).apply(options).into(imageView)
        imageView.setOnClickListener { onSliderClickListener?.onSliderClick(this) }
        return imageView
    }
}
