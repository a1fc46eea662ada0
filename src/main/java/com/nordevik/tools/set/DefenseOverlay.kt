/*
 * Shows an emergency overlay that lists user apps: tapping a row freezes that app and a long press
 * uninstalls it, both through shell commands. DefenseOverlay holds at most one OverlayWindow. show
 * creates the window, and chooses its type from the overlay permission, and hide removes it.
 * Inside, the app list loads on IO. A row action runs its command, then writes a message code into
 * shared toast state, and each new code reloads the list and clears itself after 2 s.
 * OverlayWindow hosts a ComposeView outside any activity, so it supplies its own lifecycle and
 * saved-state owners.
 */
package com.nordevik.tools.set

import android.app.Activity
import android.content.Context
import android.graphics.PixelFormat
import android.provider.Settings
import android.view.WindowManager
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.nordevik.tools.currentPalette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Message codes the row actions put into the overlay's toast state.
private const val MSG_FROZEN = 1
private const val MSG_FREEZE_FAILED = 2
private const val MSG_UNINSTALLED = 3
private const val MSG_UNINSTALL_FAILED = 4

/**
 * The else branch covers MSG_UNINSTALL_FAILED and also any code not listed here.
 */
private fun messageText(code: Int): String = when (code) {
    MSG_FROZEN -> "已冻结"
    MSG_FREEZE_FAILED -> "冻结失败，请检查 Root / Shizuku 权限"
    MSG_UNINSTALLED -> "已卸载"
    else -> "卸载失败，请检查 Root / Shizuku 权限"
}

/**
 * 紧急防御弹窗：列出用户应用，点击冻结、长按卸载。
 * Above other apps when the overlay permission is granted; without it, only inside this app's
 * own activity (a window of that activity).
 */
object DefenseOverlay {
    /**
     * Non-null exactly while an overlay is on screen. show and hide both rely on this.
     */
    private var window: OverlayWindow? = null

    fun show(context: Context) {
        // A second show while the overlay is open does nothing, so only one window is ever added.
        if (window != null) return
        val overlayAllowed = Settings.canDrawOverlays(context)
        // Without the permission there is no window to put it in unless the press came from the
        // activity in front.
        if (!overlayAllowed && context !is Activity) return
        // With the permission, the application context lets the overlay outlive the activity.
        // Without it, the TYPE_APPLICATION window has to be added through the activity's own
        // window manager.
        val host = if (overlayAllowed) context.applicationContext else context
        // MATCH_PARENT in both directions covers the screen. Flags of 0 leave the window focusable
        // and touchable, so it takes the input. TRANSLUCENT keeps the dimmed backdrop see-through.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            if (overlayAllowed) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else WindowManager.LayoutParams.TYPE_APPLICATION,
            0,
            PixelFormat.TRANSLUCENT
        )
        // OverlayWindow adds its view as it is built, so this assignment marks the overlay as
        // shown. Close calls hide on this same object.
        window = OverlayWindow(host, params) { DefenseOverlayContent(host, onClose = { hide() }) }
    }

    fun hide() {
        // Removes the window before clearing the field. When no overlay is shown, hide does
        // nothing.
        window?.remove()
        window = null
    }
}

@Composable
private fun DefenseOverlayContent(context: Context, onClose: () -> Unit) {
    val palette = currentPalette()
    val scope = rememberCoroutineScope()
    // Holds a message code while a result is on display, and null otherwise.
    val toast = remember { mutableStateOf<Int?>(null) }
    var apps by remember { mutableStateOf<List<AppBrief>>(emptyList()) }
    // Read once when the overlay opens.
    val hasRoot = remember { checkRoot() }
    val hasShizuku = remember { shizukuOk() }

    LaunchedEffect(Unit) {
        // The first load runs on IO. Until it finishes the list is empty and shows no rows.
        apps = withContext(Dispatchers.IO) { loadUserAppBriefs(context) }
    }
    // Each message reloads the list (an uninstalled app leaves it) and clears after 2 s.
    LaunchedEffect(toast.value) {
        // Skips null, so clearing the message after 2 s does not trigger a second reload. A new
        // code set within the 2 s restarts the effect, and with it the timer.
        if (toast.value == null) return@LaunchedEffect
        apps = withContext(Dispatchers.IO) { loadUserAppBriefs(context) }
        delay(2000)
        toast.value = null
    }

    // 0x99 is the alpha of the black scrim, so the app behind stays faintly visible.
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0x99000000)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .clip(RoundedCornerShape(20.dp))
                .background(palette.cardColor)
                .padding(16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Warning, null, Modifier.size(20.dp), tint = Color(0xFFFF5252))
                Spacer(Modifier.width(8.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text("紧急防御", color = palette.primaryText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text("点击冻结应用，长按卸载应用", color = palette.secondaryText, fontSize = 12.sp)
                }
                TextButton(onClick = onClose) {
                    with(CloseButtonLabel(palette)) { invoke() }
                }
            }
            // The list is read once here, so the item count and the rows always come from the same
            // list (the LazyColumn's builder would otherwise read the state again on its own).
            val list = apps
            // Rebuilt only when the list, the scope or a permission flag changes. toast is a state
            // object that keeps one identity, so it needs no key.
            val itemContent = remember(list, scope, hasRoot, hasShizuku) {
                DefenseOverlayItemContent(list, scope, hasRoot, hasShizuku, toast)
            }
            // The height is capped at 420 dp, so a long app list scrolls inside the card instead
            // of pushing the message line off screen.
            LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp).padding(top = 8.dp)) {
                items(list.size) { with(itemContent) { invoke(it) } }
            }
            // Green for the two success codes, red for any other code.
            toast.value?.let {
                Text(
                    messageText(it),
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    color = if (it == MSG_FROZEN || it == MSG_UNINSTALLED) Color(0xFF4CAF50) else Color(0xFFFF5252),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun DefenseAppRow(app: AppBrief, onClick: () -> Unit, onLongClick: () -> Unit) {
    val palette = currentPalette()
    // clip comes before combinedClickable, so the press ripple keeps the 10 dp rounded corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (app.icon != null) {
            // The drawable is rasterised to 64×64 each time the row is composed, then shown at 36
            // dp.
            Image(bitmap = app.icon.toBitmap(64, 64).asImageBitmap(), contentDescription = null, modifier = Modifier.size(36.dp).clip(RoundedCornerShape(8.dp)))
        } else {
            // Apps without an icon get a blank accent tile of the same size, which keeps the rows
            // aligned.
            Box(modifier = Modifier.size(36.dp).clip(RoundedCornerShape(8.dp)).background(palette.accentColor.copy(alpha = 0.15f)))
        }
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(app.appName, color = palette.primaryText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Text(app.packageName, color = palette.secondaryText, fontSize = 10.sp, fontFamily = FontFamily.Monospace, maxLines = 1)
        }
    }
}

/** 点击：冻结（pm disable-user） */
fun defenseFreezeAction(
    scope: CoroutineScope,
    app: AppBrief,
    hasRoot: Boolean,
    hasShizuku: Boolean,
    toast: MutableState<Int?>
): () -> Unit = shellAction(scope, "pm disable-user --user 0 " + app.packageName, hasRoot, hasShizuku, toast, MSG_FROZEN, MSG_FREEZE_FAILED)

/** 长按：卸载（pm uninstall --user 0） */
fun defenseUninstallAction(
    scope: CoroutineScope,
    app: AppBrief,
    hasRoot: Boolean,
    hasShizuku: Boolean,
    toast: MutableState<Int?>
): () -> Unit = shellAction(scope, "pm uninstall --user 0 " + app.packageName, hasRoot, hasShizuku, toast, MSG_UNINSTALLED, MSG_UNINSTALL_FAILED)

/** Runs the command on IO and reports its outcome as one of two message codes. */
private fun shellAction(
    scope: CoroutineScope,
    cmd: String,
    hasRoot: Boolean,
    hasShizuku: Boolean,
    toast: MutableState<Int?>,
    okMessage: Int,
    failMessage: Int
): () -> Unit = {
    scope.launch {
        // The Boolean from execShell picks which of the two message codes is shown.
        val ok = withContext(Dispatchers.IO) { execShell(cmd, hasRoot, hasShizuku) }
        // Writing the code restarts the content's toast effect, which reloads the list and then
        // clears the message.
        toast.value = if (ok) okMessage else failMessage
    }
}

/**
 * A ComposeView in a window of its own (the defence overlay and the floating monitor), with the
 * lifecycle and saved-state owner that no Activity provides there. The window is added at once.
 */
internal class OverlayWindow(
    context: Context,
    val params: WindowManager.LayoutParams,
    content: @Composable () -> Unit
) : LifecycleOwner, SavedStateRegistryOwner {
    /**
     * The registry starts INITIALIZED, and init moves it forward. remove marks it DESTROYED.
     */
    private val lifecycleRegistry = LifecycleRegistry(this)
    private val savedStateController = SavedStateRegistryController.create(this)
    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    /**
     * setContent only records the content. Composition starts when the view is attached by
     * addView, after the owners below are set.
     */
    private val view = ComposeView(context).apply { setContent(content) }

    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val savedStateRegistry: SavedStateRegistry get() = savedStateController.savedStateRegistry

    init {
        // The restore has to happen before the lifecycle moves past INITIALIZED. null means there
        // is no earlier state to restore.
        savedStateController.performRestore(null)
        // The lifecycle jumps straight to RESUMED, so the composition runs as soon as the view is
        // attached.
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
        // Both owners are set on the view tree before addView, because ComposeView looks them up
        // when it is attached.
        view.setViewTreeLifecycleOwner(this)
        view.setViewTreeSavedStateRegistryOwner(this)
        windowManager.addView(view, params)
    }

    /** Applies changed params, e.g. a new position. */
    fun update() = windowManager.updateViewLayout(view, params)

    fun remove() {
        // removeView throws for a view that is not attached, for example on a second remove, and
        // that exception is discarded. The lifecycle is then marked DESTROYED either way.
        try { windowManager.removeView(view) } catch (_: Exception) {}
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
    }
}
