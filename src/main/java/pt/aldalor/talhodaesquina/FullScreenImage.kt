/*
 * Builds its only view in code: a black, fit-centered ImageView that closes the screen when
 * tapped. Glide loads the image into it from the ImagePath extra, with the not-found placeholder.
 */
package pt.aldalor.talhodaesquina

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

/** An image on the whole screen (extra ImagePath, its URL); a tap closes it. */
class FullScreenImage : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val image = ImageView(this)
        image.id = R.id.image
        image.setBackgroundColor(Color.BLACK)
        image.scaleType = ImageView.ScaleType.FIT_CENTER
        image.setOnClickListener { finish() }
        setContentView(image)
        Glide.with(this).load(intent.getStringExtra("ImagePath")).apply(RequestOptions().placeholder(R.drawable.image_not_found)).into(image)
    }
}
