/*
 * A member-less type, swapped as expected and new values by compareAndSetLock.
 */
package app.concurrent

class FutureListener
