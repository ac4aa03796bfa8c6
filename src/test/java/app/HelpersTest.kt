/*
 * Runs under Robolectric and checks the small helpers one behaviour per test: per-thread random
 * sources, the generator sequence and value mapper kinds, window insets, future awaiting,
 * permission wrappers, closing and formatting helpers, coroutine continuation helpers and font
 * loading. Tests of WidgetHelper's instance methods go through Fonts, a subclass whose abstract
 * hooks return false, null, a new lock or itself. This means only the concrete logic is exercised.
 * The permission test changes Build.VERSION.SDK_INT and sets it back before it returns.
 */
package app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import androidx.concurrent.futures.ResolvableFuture
import androidx.core.app.ActivityCompat
import androidx.core.content.res.FontResourcesParserCompat
import androidx.core.provider.FontsContractCompat
import app.concurrent.FutureListener
import app.concurrent.FutureState
import app.concurrent.FutureWaiter
import app.coroutines.InterceptableContinuation
import app.files.FilePath
import app.function.UnaryFunction
import app.insets.WindowInsetsReader
import app.preferences.PreferenceKey
import app.random.RandomSource
import app.results.EmptyResult
import app.sequence.GeneratorSequence
import app.sequence.ValueMapper
import app.widget.Definition
import app.widget.WidgetHelper
import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.AbstractMap.SimpleEntry
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun randomSourceKeepsOneRandomPerThread() {
        // Two calls on the same thread must give the very same Random instance.
        val mine = RandomSource.shared.getRandom()
        assertSame(mine, RandomSource.shared.getRandom())
        var other: Any? = null
        // The join makes the other thread's result visible before comparing; a fresh thread must
        // get a different Random.
        Thread { other = RandomSource.shared.getRandom() }.apply { start(); join() }
        assertNotSame(mine, other)
        // If all twenty draws were equal, the source would be fixed rather than random, so at
        // least two distinct values are required.
        assertTrue((1..20).map { RandomSource.shared.nextInt() }.toSet().size > 1)
    }

    @Test
    fun generatorSequenceEndsForGoodAtNull() {
        // Counts mapper calls: the first two add one, and the third returns null, which must end
        // the sequence.
        var calls = 0
        val sequence = GeneratorSequence(object : UnaryFunction {
            override fun invoke(value: Any?): Any? = if (++calls < 3) (value as Int) + 1 else null
        })
        val iterator = sequence.iterator()
        // The first value is the random start, not a mapper result, so it is read before the next
        // ones are predicted.
        val first = iterator.next() as Int
        // Worked: a start of 5 gives 6 and then 7 from mapper calls one and two.
        assertEquals(listOf(first + 1, first + 2), listOf(iterator.next(), iterator.next()))
        // The third call returned null, so hasNext is false, and asking again must not call the
        // mapper a fourth time.
        assertFalse(iterator.hasNext())
        assertFalse(iterator.hasNext())
        assertThrows(NoSuchElementException::class.java) { iterator.next() }
        // Three calls in all shows that the repeated hasNext and the failing next reused the ended
        // state.
        assertEquals(3, calls)
    }

    @Test
    fun valueMapperKinds() {
        // Kind 0 ignores its argument and produces an Int.
        assertTrue(ValueMapper(0).invoke(null) is Int)
        val job = Job()
        // Kind 1 acts like a lookup of the Job key: a Job gives itself, a CoroutineName gives
        // null, and a String fails its cast.
        assertSame(job, ValueMapper(1).invoke(job))
        assertNull(ValueMapper(1).invoke(CoroutineName("x")))
        assertThrows(ClassCastException::class.java) { ValueMapper(1).invoke("job") }
        val dir = context.cacheDir
        // Kind 2 wraps a File's canonical path, so "a/../b" under the cache directory collapses to
        // the cache directory's "b".
        assertEquals(FilePath(File(dir, "b").canonicalPath), ValueMapper(2).invoke(File(dir, "a/../b")))
        // Kind 3 accepts any Context and returns the shared EmptyResult; a non-Context fails its
        // cast.
        assertSame(EmptyResult.instance, ValueMapper(3).invoke(context))
        assertThrows(ClassCastException::class.java) { ValueMapper(3).invoke("context") }
        // Kind 4 prints a PreferenceKey entry as two spaces, the key name, " = " and the value,
        // with byte arrays shown by their contents. A plain String key fails its cast.
        assertEquals("  k = [1, 2, 3]", ValueMapper(4).invoke(SimpleEntry(PreferenceKey("k"), byteArrayOf(1, 2, 3))))
        assertEquals("  k = v", ValueMapper(4).invoke(SimpleEntry(PreferenceKey("k"), "v")))
        assertThrows(ClassCastException::class.java) { ValueMapper(4).invoke(SimpleEntry("k", "v")) }
        // Kind 5 turns null into 0L and passes a Long through; a String fails its cast.
        assertEquals(0L, ValueMapper(5).invoke(null))
        assertEquals(7L, ValueMapper(5).invoke(7L))
        assertThrows(ClassCastException::class.java) { ValueMapper(5).invoke("7") }
    }

    @Test
    fun currentInsetsAreWrapped() {
        // The setup call drives the activity to resumed and visible before its insets are read.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val insets = WindowInsetsReader.getCurrentInsets(activity)
        // The returned insets must not already be marked consumed.
        assertFalse(insets.isConsumed)
    }

    @Test
    fun awaitFutureGivesValueCauseOrCancellation() = runBlocking {
        // A future that is already set returns its value without suspending.
        assertEquals("now", WidgetHelper.awaitFuture(ResolvableFuture.create<String>().apply { set("now") }))
        val later = ResolvableFuture.create<String>()
        // UNDISPATCHED on Unconfined runs the body at once up to its first suspension. So the
        // coroutine is already waiting when the future is set on the next line.
        val waiting = async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) { WidgetHelper.awaitFuture(later) }
        later.set("later")
        // Setting the value resumes the waiter, and await hands back "later".
        assertEquals("later", waiting.await())

        val boom = IOException("boom")
        // The caller sees the future's own exception instance, not a wrapping ExecutionException;
        // here the future failed before the call.
        assertSame(boom, runCatching { WidgetHelper.awaitFuture(ResolvableFuture.create<String>().apply { setException(boom) }) }.exceptionOrNull())
        val failing = ResolvableFuture.create<String>()
        val failed = async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) { runCatching { WidgetHelper.awaitFuture(failing) } }
        failing.setException(boom)
        // The same holds for a future that fails while the coroutine waits.
        assertSame(boom, failed.await().exceptionOrNull())

        val dropped = ResolvableFuture.create<String>()
        // Cancelling the waiting coroutine must cancel the future it waits on.
        async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) { WidgetHelper.awaitFuture(dropped) }.cancel()
        assertTrue(dropped.isCancelled)
        val cancelled = ResolvableFuture.create<String>()
        val cancelledWait = async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) { runCatching { WidgetHelper.awaitFuture(cancelled) } }
        cancelled.cancel(false)
        // Cancelling the future instead makes the waiter fail with a CancellationException.
        assertTrue(cancelledWait.await().exceptionOrNull() is CancellationException)
    }

    /**
     * Records the request code passed to the validator hook, or -1 if the hook never ran.
     */
    class CodeCheckingActivity : Activity(), ActivityCompat.RequestPermissionsRequestCodeValidator {
        var validated = -1
        override fun validateRequestPermissionsRequestCode(requestCode: Int) {
            validated = requestCode
        }
    }

    @Test
    fun permissionHelpers() {
        // -1 and 0 are PackageManager's PERMISSION_DENIED and PERMISSION_GRANTED; the grant goes
        // through the shadow application.
        assertEquals(-1, WidgetHelper.checkPermissionCompat(context, Manifest.permission.POST_NOTIFICATIONS))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(0, WidgetHelper.checkPermissionCompat(context, Manifest.permission.POST_NOTIFICATIONS))
        // A null permission name is rejected with NullPointerException.
        assertThrows(NullPointerException::class.java) { WidgetHelper.checkPermissionCompat(context, null) }

        val activity = Robolectric.buildActivity(CodeCheckingActivity::class.java).setup().get()
        // An empty permission name makes the request fail with IllegalArgumentException before the
        // validator runs, so validated stays -1.
        assertThrows(IllegalArgumentException::class.java) {
            WidgetHelper.requestPermissionsCompat(activity, arrayOf(Manifest.permission.CAMERA, ""), 3)
        }
        assertEquals(-1, activity.validated)
        // A valid request passes code 7 to the validator, and the activity records its request
        // with the same code.
        WidgetHelper.requestPermissionsCompat(activity, arrayOf(Manifest.permission.CAMERA), 7)
        assertEquals(7, activity.validated)
        assertEquals(7, shadowOf(activity).lastRequestedPermission.requestCode)
        // At SDK 32, below the level that has POST_NOTIFICATIONS, that permission is dropped and
        // only CAMERA is requested.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        try {
            WidgetHelper.requestPermissionsCompat(activity, arrayOf(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS), 8)
            assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }

        // The rationale answer comes from the package manager: false until its shadow is told to
        // return true.
        assertFalse(WidgetHelper.shouldShowRationale(activity, Manifest.permission.CAMERA))
        shadowOf(context.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        assertTrue(WidgetHelper.shouldShowRationale(activity, Manifest.permission.CAMERA))
    }

    @Test
    fun smallHelpers() {
        // A Closeable whose close always throws IOException("close").
        val failingClose = Closeable { throw IOException("close") }
        // With no pending exception, the close failure is thrown as is.
        assertEquals("close", assertThrows(IOException::class.java) { WidgetHelper.closeFinally(failingClose, null) }.message)
        val pending = IllegalStateException("first")
        // With a pending exception, the close failure is attached to it as suppressed and nothing
        // is thrown; a null closeable does nothing.
        WidgetHelper.closeFinally(failingClose, pending)
        assertEquals("close", pending.suppressed.single().message)
        WidgetHelper.closeFinally(null, pending)

        // The helper's list must equal TimeUnit.entries element by element.
        assertEquals(TimeUnit.entries, WidgetHelper.enumEntries(TimeUnit.values()))
        // Worked: "size" and 3 give "size value: 3".
        assertEquals("size value: 3", WidgetHelper.formatWithValue("size", 3))
        // An attribute the theme resolves gives back the attribute id itself; tint, unresolved in
        // this theme, gives the fallback 5.
        assertEquals(android.R.attr.colorAccent, WidgetHelper.resolveAttrOr(context, android.R.attr.colorAccent, 5))
        assertEquals(5, WidgetHelper.resolveAttrOr(context, android.R.attr.tint, 5))
    }

    @Test
    fun coroutineHelpers() {
        // Collects each completion's result in call order.
        val results = ArrayList<Any?>()
        fun completion(context: CoroutineContext) = object : Continuation<Any?> {
            override val context = context
            override fun resumeWith(result: Result<Any?>) { results.add(result.getOrNull()) }
        }
        // A raw two-argument suspend body that resumes its continuation at once with the receiver
        // and the name found in that continuation's context.
        val block = { receiver: Any?, cont: Any? ->
            @Suppress("UNCHECKED_CAST")
            (cont as Continuation<Any?>).resumeWith(Result.success("$receiver:${cont.context[CoroutineName]?.name}"))
        }
        // The continuation handed to the block carries the completion's context: an empty context
        // gives "r:null", a named one "s:named".
        WidgetHelper.invokeUninterceptedSuspend(block, "r", completion(EmptyCoroutineContext))
        WidgetHelper.invokeUninterceptedSuspend(block, "s", completion(CoroutineName("named")))
        assertEquals(listOf("r:null", "s:named"), results)

        val plain = completion(Dispatchers.Unconfined)
        // A continuation that is not an InterceptableContinuation comes back unchanged, even with
        // an interceptor in its context.
        assertSame(plain, WidgetHelper.interceptedOrSelf(plain))
        val impl = object : InterceptableContinuation() {
            override val context: CoroutineContext = CoroutineName("no interceptor")
            override fun resumeWith(result: Result<Any?>) {}
        }
        // An InterceptableContinuation whose context has no interceptor returns itself.
        assertSame(impl, WidgetHelper.interceptedOrSelf(impl))
        val intercepted = object : InterceptableContinuation() {
            override val context: CoroutineContext = Dispatchers.Default
            override fun resumeWith(result: Result<Any?>) {}
        }
        // With Dispatchers.Default as the interceptor, a different, wrapping continuation comes
        // back.
        assertNotSame(intercepted, WidgetHelper.interceptedOrSelf(intercepted))
    }

    /**
     * Stubs each abstract hook with false, null, a new lock, a no-op or itself, so the font tests
     * exercise only WidgetHelper's concrete methods.
     */
    class Fonts : WidgetHelper() {
        override fun compareAndSetLock(lock: FutureState<*>, expectedValue: FutureListener, newValue: FutureListener) = false
        override fun compareAndSetValue(lock: FutureState<*>, expectedValue: Any?, newValue: Any?) = false
        override fun compareAndSetWaiter(lock: FutureState<*>, expectedValue: FutureWaiter, newValue: FutureWaiter) = false
        override fun newLock() = Any()
        override fun createFromResourceInternal(context: Context, fontFamilyResourceV14: FontResourcesParserCompat.FontFamilyFilesResourceEntry, resources: Resources, resId: Int): Typeface? = null
        override fun createFromFontInfo(context: Context, info: Array<FontsContractCompat.FontInfo>, style: Int): Typeface? = null
        override fun setNextWaiter(waiter: FutureWaiter, newNext: FutureWaiter) {}
        override fun setWaiterThread(waiter: FutureWaiter, newThread: Thread?) {}
        override fun newChildDefinition(tagName: String, definition: Definition): WidgetHelper = this
    }

    /**
     * Staged font files sit in the cache directory under names starting with ".font".
     */
    private fun stagedFonts() = context.cacheDir.listFiles()!!.filter { it.name.startsWith(".font") }

    @Test
    fun typefacesAreStagedInATempFileThatGoes() {
        val fonts = Fonts()
        // The stream's bytes are staged and turned into a non-null typeface.
        assertTrue(fonts.createFromStream(context, ByteArrayInputStream(byteArrayOf(0, 1, 0, 0))) != null)
        val broken = object : InputStream() {
            override fun read(): Int = throw IOException("broken")
        }
        // A stream that fails on read gives null instead of throwing.
        assertNull(fonts.createFromStream(context, broken))
        // A raw resource is staged the same way and also yields a typeface.
        assertTrue(fonts.createFromResource(context, context.resources, android.R.raw.loaderror, null, 0) != null)
        // No ".font" file may be left in the cache after the calls, whether they succeeded or
        // failed.
        assertTrue(stagedFonts().isEmpty())
    }

    @Test
    fun findBestFontScoresWeightTwiceAndKeepsTheFirstTie() {
        val fonts = Fonts()
        val upright700 = font(700, false)
        val italic600 = font(600, true)
        // Style 3 is BOLD_ITALIC, so the target is weight 700, italic. upright700 misses only the
        // italic, italic600 misses the weight by 100, and the weight gap counts for more.
        assertSame(upright700, fonts.findBestFont(arrayOf(italic600, upright700), 3))
        val regular = font(400, false)
        val twin = font(400, false)
        // Two equal fonts score the same, and the first in the array wins.
        assertSame(regular, fonts.findBestFont(arrayOf(regular, twin), 0))
        // Both fonts are italic, so weight alone decides: 600 is 100 from 700, while 300 is 400
        // away.
        assertSame(italic600, fonts.findBestFont(arrayOf(font(300, true), italic600), 3))
        // An empty array has no best font and gives null.
        assertNull(fonts.findBestFont(arrayOf(), 0))
    }

    /**
     * Builds a FontInfo with an empty URI and zero ttc index and result code, varying only weight
     * and italic.
     */
    private fun font(weight: Int, italic: Boolean) = FontsContractCompat.FontInfo(Uri.EMPTY, 0, weight, italic, 0)
}
