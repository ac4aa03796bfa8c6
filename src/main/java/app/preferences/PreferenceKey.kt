/*
 * Names a preference key; without equals, instances compare by identity.
 */
package app.preferences

class PreferenceKey(val name: String)
