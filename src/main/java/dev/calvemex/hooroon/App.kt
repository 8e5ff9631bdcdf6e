/*
 * Sets up an AppComponent per application and a shared Picasso singleton; runCatching swallows the
 * error from installing it again.
 */
package dev.calvemex.hooroon

import android.app.Application
import androidx.appcompat.app.AppCompatActivity
import com.squareup.picasso.Picasso
import di.AppComponent
import pocket.edition.squid.game.R

class App : Application() {

    val daggerComponent = AppComponent()

    override fun onCreate() {
        super.onCreate()
        runCatching { Picasso.setSingletonInstance(Picasso.Builder(this).build()) }
    }
}

class MainActivity : AppCompatActivity(R.layout.activity_main)
