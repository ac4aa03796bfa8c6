/*
 * Wraps a path string; equal paths make equal values.
 */
package app.files

data class FilePath(val path: String)
