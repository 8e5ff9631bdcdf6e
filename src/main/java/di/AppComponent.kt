/*
 * Holds a builder whose ModView must be set before it is read.
 */
package di

import app.ui.actions.ModComponent
import app.ui.actions.ModView

class AppComponent {

    inner class AppModComponentBuilder : ModComponent {
        lateinit var view: ModView
    }
}
