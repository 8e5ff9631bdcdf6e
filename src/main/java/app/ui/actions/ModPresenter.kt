/*
 * Drives the mod screen: it loads the mod on a worker thread, shows it, and derives a status from
 * the mod file and the GAME package. Tap codes 1 and 0 mean back and image; any other code acts on
 * the current status, downloading, launching or rechecking, and then refreshes it.
 */
package app.ui.actions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.core.content.FileProvider
import androidx.navigation.NavController
import data.*
import dev.calvemex.hooroon.screen.mod.ModFragment
import model.ModInfo
import pocket.edition.squid.game.R
import tasks.ModTaskRunner

interface ModView {
    fun showSnackbar(message: String)
    fun showModDetails(mod: ModInfo)
    fun findNavController(): NavController
    fun provideContext(): Context
    fun showInstallButton()
    fun showProgress(progress: Int)
    fun showStartButton()
    fun showCheckButton()
}

interface ModComponent

/**
 * Forwards a click to the fragment's presenter with a fixed code, so one class serves every
 * button.
 */
class ActionClickListener(private val fragment: ModFragment, private val code: Int) : View.OnClickListener {
    override fun onClick(view: View) = fragment.presenter.onAction(code)
}

class ModPresenter(val view: ModView, dataSource: ModDataSource, private val taskRunner: ModTaskRunner, private val statusFactory: ModStatusFactory) {
    private var mod = Mods.EMPTY_MOD
    private var status = ModStatus.INSTALL

    init {
        taskRunner.run(dataSource::load) {
            mod = it.getOrThrow()
            view.showModDetails(mod)
            // With no download link the status stays INSTALL and no button state is shown.
            if (mod.downloadLink.isNotEmpty()) showStatus()
        }
    }

    private fun showStatus() = statusFactory.create(mod).also { status = it }.show(view)

    private fun show(message: Int) = view.showSnackbar(view.provideContext().getString(message))

    fun onAction(code: Int) {
        val context = view.provideContext()
        val file = statusFactory.modFile(mod)
        when {
            // Back leaves the activity when the navigation stack has nothing to pop.
            code == 1 -> if (!view.findNavController().navigateUp()) (context as Activity).finish()
            // Requires the view to be a ModFragment, or the cast throws; a description without an
            // img src does nothing.
            code == 0 -> (view as ModFragment).htmlManager.extractImageUrls(mod.htmlDescription).firstOrNull()
                ?.let { context.startActivity(Intent.parseUri(it, 0)) }
            status == ModStatus.INSTALL -> {
                view.showProgress(ModFragment.DEFAULT_PROGRESS)
                taskRunner.download(mod.downloadLink, file, view::showProgress) {
                    if (it.isFailure) show(R.string.download_failed)
                    showStatus()
                }
            }
            status == ModStatus.START -> context.startActivity(
                Intent(Intent.ACTION_VIEW, FileProvider.getUriForFile(context, context.packageName + ".files", file))
                    .setPackage(GAME).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
            else -> {
                showStatus()
                // Rechecks first, so once the game becomes launchable this tap turns the button to
                // Start instead of repeating the message.
                if (status == ModStatus.CHECK) show(R.string.game_not_installed)
            }
        }
    }

    /**
     * Interrupts only the task started last, since each run overwrites the runner's task.
     */
    fun progressError() = taskRunner.cancel()
}
