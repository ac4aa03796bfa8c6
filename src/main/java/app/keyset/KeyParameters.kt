package app.keyset

/** The parameters class that primitive constructors are keyed with. */
class KeyParameters
