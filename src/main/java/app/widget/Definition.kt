/*
 * A member-less type passed to newChildDefinition along with a tag name.
 */
package app.widget

class Definition
