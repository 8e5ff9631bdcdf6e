/*
 * Shows one mod's details screen and switches its action area between a labelled button and a
 * download-progress display. onCreate creates the presenter from the app component's builder after
 * setting this fragment as that builder's view. onCreateView inflates the layout and fills the
 * binding by looking up each child view, and onViewCreated shows an empty mod and wires three
 * click listeners. The presenter then drives the screen through the ModView methods:
 * showModDetails loads images and text, while the three show*Button methods and showProgress swap
 * texts and visibilities through the two state helpers.
 */
package dev.calvemex.hooroon.screen.mod

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.squareup.picasso.Picasso
import data.ModDataSource
import data.ModStatusFactory
import data.Mods
import databinding.FragmentModBinding
import dev.calvemex.hooroon.App
import html.HtmlManager
import model.ModInfo
import app.ui.actions.ActionClickListener
import app.ui.actions.ModComponent
import app.ui.actions.ModPresenter
import app.ui.actions.ModView
import pocket.edition.squid.game.R
import tasks.ModTaskRunner
import util.ServiceLocator

class ModFragment : Fragment(), ModView {

    companion object {
        const val DEFAULT_PROGRESS = 0
    }

    /**
     * Set only in onCreateView; any method that touches it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: FragmentModBinding
    /**
     * Created in onCreate, so it exists before the view callbacks that use it.
     */
    lateinit var presenter: ModPresenter

    lateinit var modComponent: ModComponent
    /**
     * Used to turn the mod's HTML description into styled text, strip its images and pull out
     * their URLs.
     */
    lateinit var htmlManager: HtmlManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Build the screen's component by hand and create the presenter from the view it holds
        val appComponent = (requireActivity().application as App).daggerComponent
        val builder = appComponent.AppModComponentBuilder()
        modComponent = builder
        htmlManager = HtmlManager(3)
        builder.view = this
        ServiceLocator.register(this, ModView::class.java)

        // builder.view is read here, so the assignment above has to come first or the presenter
        // receives whatever the builder held before.
        presenter = ModPresenter(builder.view, ModDataSource(), ModTaskRunner(), ModStatusFactory())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without a parent; the fragment manager attaches the returned root after
        // onCreateView.
        val view = inflater.inflate(R.layout.fragment_mod, null, false)

        // Id of the view being looked up; reported when the layout lacks it
        var id = R.id.buttonModMain
        run lookup@{
            // Each step stores the id before its lookup, so when a view is missing, return@lookup
            // leaves the run block with id naming that view and control falls through to the throw
            // below. For example, if only cardViewModPictureHolder is absent, the button is found,
            // id becomes the card's id and the exception names it. A view of the wrong type throws
            // ClassCastException from the cast instead.
            val button = ServiceLocator.findChildViewById(view, id) as MaterialButton? ?: return@lookup
            id = R.id.cardViewModPictureHolder
            val pictureHolder = ServiceLocator.findChildViewById(view, id) as CardView? ?: return@lookup
            id = R.id.constraintLayoutModBodyContent
            val bodyContent = ServiceLocator.findChildViewById(view, id) as ConstraintLayout? ?: return@lookup
            id = R.id.constraintLayoutModHeadInfo
            val headInfo = ServiceLocator.findChildViewById(view, id) as ConstraintLayout? ?: return@lookup
            id = R.id.constraintLayoutModHeader
            val header = ServiceLocator.findChildViewById(view, id) as ConstraintLayout? ?: return@lookup
            id = R.id.guidelineModHorizontal
            val guidelineHorizontal = ServiceLocator.findChildViewById(view, id) as Guideline? ?: return@lookup
            id = R.id.guidelineModVertical
            val guidelineVertical = ServiceLocator.findChildViewById(view, id) as Guideline? ?: return@lookup
            id = R.id.imageViewButtonBack
            val backButton = ServiceLocator.findChildViewById(view, id) as ImageView? ?: return@lookup
            id = R.id.imageViewModBackground
            val modBackground = ServiceLocator.findChildViewById(view, id) as ImageView? ?: return@lookup
            id = R.id.imageViewModForeground
            val modForeground = ServiceLocator.findChildViewById(view, id) as ImageView? ?: return@lookup
            id = R.id.progressBarModMain
            val progressBar = ServiceLocator.findChildViewById(view, id) as ProgressBar? ?: return@lookup
            id = R.id.scrollViewModBody
            val scrollBody = ServiceLocator.findChildViewById(view, id) as ScrollView? ?: return@lookup
            id = R.id.textViewButtonMessage
            val buttonMessage = ServiceLocator.findChildViewById(view, id) as TextView? ?: return@lookup
            id = R.id.textViewModDescription
            val description = ServiceLocator.findChildViewById(view, id) as TextView? ?: return@lookup
            id = R.id.textViewModDescriptionTitle
            val descriptionTitle = ServiceLocator.findChildViewById(view, id) as TextView? ?: return@lookup
            id = R.id.textViewModProgressMainStatus
            val progressStatus = ServiceLocator.findChildViewById(view, id) as TextView? ?: return@lookup
            id = R.id.textViewModTitle
            val title = ServiceLocator.findChildViewById(view, id) as TextView? ?: return@lookup

            // The root cast requires the layout's top view to be a ConstraintLayout, otherwise it
            // throws ClassCastException.
            binding = FragmentModBinding(
                view as ConstraintLayout,
                button, pictureHolder, bodyContent, headInfo, header,
                guidelineHorizontal, guidelineVertical, backButton, modBackground,
                modForeground, progressBar, scrollBody, buttonMessage, description, descriptionTitle,
                progressStatus, title
            )
            // This is a return from onCreateView itself, which the inline run allows. It is
            // reached only when all seventeen lookups succeed.
            return binding.root
        }
        // getResourceName gives the package-qualified name of the missing id, in the form
        // package:id/entry.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Runs after onCreateView, so binding is already set; it fills the views from
        // Mods.EMPTY_MOD as the first content.
        presenter.view.showModDetails(Mods.EMPTY_MOD)

        // Each of the three views gets its own listener instance, built with this fragment and a
        // different integer.
        binding.button.setOnClickListener(ActionClickListener(this, 2))
        binding.backButton.setOnClickListener(ActionClickListener(this, 1))
        binding.modForeground.setOnClickListener(ActionClickListener(this, 0))
    }

    override fun showSnackbar(message: String) {
        Snackbar.make(binding.root, message, Snackbar.LENGTH_SHORT).show()
    }

    override fun showModDetails(mod: ModInfo) {
        // With no image URL, the placeholder itself is loaded; otherwise the placeholder shows
        // only until the URL finishes loading.
        if (mod.downloadImage.isNullOrEmpty()) {
            Picasso.get()
                .load(R.drawable.placeholder_mod_small)
                .into(binding.modBackground)
        } else {
            Picasso.get()
                .load(mod.downloadImage)
                .placeholder(R.drawable.placeholder_mod_small)
                .into(binding.modBackground)
        }


        binding.modTitle.text = mod.title
        // Images are stripped before conversion so the text view shows only text; their URLs are
        // read separately below from the same HTML.
        binding.modDescription.text =
            htmlManager.toSpanned(htmlManager.stripImages(mod.htmlDescription))

        val imageSource = htmlManager.extractImageUrls(mod.htmlDescription)

        // Only the first image URL is used; with none, the foreground keeps whatever it showed
        // before.
        if (imageSource.isNotEmpty()) {
            Picasso.get()
                .load(imageSource[0])
                .placeholder(R.drawable.placeholder_mod)
                .into(binding.modForeground)
        }

        // Nothing to download: hide the action button and its hint
        if (mod.downloadLink.isEmpty()) {
            binding.button.visibility = View.GONE
            binding.buttonMessage.visibility = View.GONE
        }
    }

    /**
     * Resolves the controller from this fragment's navigation host, so it works only while the
     * fragment sits inside one.
     */
    override fun findNavController(): NavController {
        return NavHostFragment.findNavController(this)
    }

    /**
     * requireContext throws IllegalStateException if called while the fragment is detached.
     */
    override fun provideContext(): Context = requireContext()
    /**
     * Like showStartButton and showCheckButton, this sets the label and hint and then lets
     * showActionState swap the progress views out.
     */
    override fun showInstallButton() {
        binding.button.text = getString(R.string.install)
        binding.buttonMessage.text = getString(R.string.tap_to_install)
        showActionState()
    }

    override fun showProgress(progress: Int) {
        try {
            binding.progressBar.progress = progress
            // The percent resource is used as a format pattern with progress as its only argument.
            binding.percentText.text = getString(R.string.percent).format(progress)
            binding.buttonMessage.text = getString(R.string.wait_please)
            showProgressState()
        } catch (exception: IllegalStateException) {
            presenter.progressError()
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the progress views' space, so the layout does not shift
     * between the two states.
     */
    fun showActionState() {
        binding.button.visibility = View.VISIBLE
        binding.buttonMessage.visibility = View.VISIBLE
        binding.progressBar.visibility = View.INVISIBLE
        binding.percentText.visibility = View.INVISIBLE
    }

    /**
     * The hint text stays visible in this state; showProgress sets it to the wait message before
     * calling this.
     */
    fun showProgressState() {
        binding.button.visibility = View.INVISIBLE
        binding.progressBar.visibility = View.VISIBLE
        binding.percentText.visibility = View.VISIBLE
    }

    override fun showStartButton() {
        binding.button.text = getString(R.string.start)
        binding.buttonMessage.text = getString(R.string.tap_to_start)

        showActionState()
    }

    override fun showCheckButton() {
        binding.button.text = getString(R.string.check)
        binding.buttonMessage.text = getString(R.string.tap_to_check)

        showActionState()
    }
}
