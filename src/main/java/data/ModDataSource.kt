/*
 * Loads the mod from an asset properties file and derives the screen status from the downloaded
 * file and the GAME package. Every context use goes through the ServiceLocator, so a ModView must
 * be registered first.
 */
package data

import app.ui.actions.ModView
import model.ModInfo
import util.ServiceLocator
import java.io.File
import java.util.Properties

object Mods {
    val EMPTY_MOD = ModInfo("", "", null, "")
}

private val context get() = ServiceLocator.get(ModView::class.java).provideContext()

class ModDataSource {
    fun load() = Properties().run {
        context.assets.open("mod.properties").use { load(it) }
        // A missing title, description or link key fails here because those parameters are
        // non-null; image may be absent.
        ModInfo(getProperty("title"), getProperty("description"), getProperty("image"), getProperty("link"))
    }
}

enum class ModStatus(val show: (ModView) -> Unit) {
    INSTALL(ModView::showInstallButton), START(ModView::showStartButton), CHECK(ModView::showCheckButton)
}

const val GAME = "com.mojang.minecraftpe"

class ModStatusFactory {
    fun modFile(mod: ModInfo) = File(context.filesDir, mod.downloadLink.substringAfterLast('/'))

    /**
     * Checked in order: a missing file means INSTALL even when the game is present.
     */
    fun create(mod: ModInfo) = when {
        !modFile(mod).exists() -> ModStatus.INSTALL
        context.packageManager.getLaunchIntentForPackage(GAME) != null -> ModStatus.START
        else -> ModStatus.CHECK
    }
}
