/*
 * A member-less type, the waiter handed to setNextWaiter, setWaiterThread and compareAndSetWaiter.
 */
package app.concurrent

class FutureWaiter
