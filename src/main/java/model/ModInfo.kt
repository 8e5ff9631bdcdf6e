/*
 * Carries one mod's title, HTML description, optional image and download link.
 */
package model

class ModInfo(val title: String, val htmlDescription: String, val downloadImage: String?, val downloadLink: String)
