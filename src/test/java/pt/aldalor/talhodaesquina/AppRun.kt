package pt.aldalor.talhodaesquina

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * Not a test (its name matches no Surefire pattern): the start. It runs the back-office
 * stand-in, launches the app from LoadingScreen under Robolectric, passes the download dialog,
 * prints MainActivity's view tree with its texts and saves target/home.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    @Test
    fun run() {
        val server = startBackOffice()
        val main = launchToMain()
        waitUntil("the categories") { main.texts().size > 10 }
        dump(main.window.decorView, 0)
        try {
            val root = main.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen saved to target/home.png")
        } catch (e: Throwable) {
            println("no screenshot: $e")
        }
        server.stop()
    }

    private fun dump(v: View, depth: Int) {
        if (v.visibility != View.VISIBLE) return
        val text = (v as? TextView)?.text?.let { " \"$it\"" } ?: ""
        val id = if (v.id != View.NO_ID) try { " #" + v.resources.getResourceEntryName(v.id) } catch (e: Exception) { "" } else ""
        println("  ".repeat(depth) + v.javaClass.simpleName + id + text)
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(Request.aClass(AppRun::class.java))
            result.failures.forEach { println(it.trace) }
            println(if (result.wasSuccessful()) "app ran" else "app failed")
            // Robolectric leaves non-daemon threads behind: end the JVM explicitly
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
