// The start: `mvn -B -ntp test -Dtest=StartApp` launches MainActivity under Robolectric on the
// stand-in device (sample apps installed, the Shizuku stand-in handed in, the cloud stand-in up and
// the app pointed at it), prints the texts of the first screen and draws it to target/screen.png.
// Kept out of the normal test run (surefire's includes in pom.xml name only the app's tests).
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.nordevik.tools.MainActivity
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun tearDown() {
        ShizukuStandIn.uninstall()
        CloudStandIn.stop()
    }

    @Test fun start() {
        DeviceStandIn.install()
        ShizukuStandIn.install()
        CloudStandIn.start()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            println(compose.onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE))
            scenario.onActivity { activity ->
                val screen = draw(activity.window.decorView)
                ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { dialog ->
                    val top = draw(dialog)
                    Canvas(screen).drawBitmap(top, ((screen.width - top.width) / 2).toFloat(), ((screen.height - top.height) / 2).toFloat(), null)
                }
                File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screen drawn to target/screen.png")
            }
        }
    }

    private fun draw(view: View): Bitmap =
        Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}
