/*
 * Keeps one service per class; register replaces any earlier one, and get throws when none is
 * registered.
 */
package util

import android.view.View

object ServiceLocator {
    private val services = HashMap<Class<*>, Any>()

    fun register(service: Any, type: Class<*>) = services.set(type, service)

    fun <T> get(type: Class<T>): T = type.cast(services[type])!!

    fun findChildViewById(view: View, id: Int): View? = view.findViewById(id)
}
