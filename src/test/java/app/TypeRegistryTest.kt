/*
 * Checks TypeRegistry in each role its constructors give it: instance maker for reflected types,
 * primitive constructor and wrapper registry, view bounds finder, image tint loader, SQL query,
 * result deliverer, workmanager preference follower and lock-and-map holder. Each test builds the
 * registry with the arguments its role needs. It checks only observable results: objects made,
 * exceptions and their messages, views returned, color filters, query output and callback order.
 * Robolectric supplies the application context, views, SQLite and shared preferences.
 */
package app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import app.lambda.DispatchLambda
import app.primitives.PrimitiveConstructor
import app.primitives.PrimitiveRegistry
import app.reflect.InstanceCreator
import app.recycler.BoundCallback
import app.recycler.ItemLayoutParams
import app.request.RequestResult
import app.serial.TypeRegistry
import app.support.PrimitiveWrapper
import app.typeinfo.TypeKey
import app.widget.TintInfo
import app.workmanager.WorkManagerPlugin
import java.io.InputStream
import java.security.GeneralSecurityException
import java.util.ArrayDeque
import java.util.EnumMap
import java.util.EnumSet
import java.util.SortedMap
import java.util.SortedSet
import java.util.TreeMap
import java.util.TreeSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.ConcurrentNavigableMap
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.reflect.javaType
import kotlin.reflect.typeOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalStdlibApi::class)
class TypeRegistryTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Creators by Type; tests add entries after the registry is built, and the registry must still
     * see them.
     */
    private val creators = HashMap<Any?, Any?>()
    private val maker = TypeRegistry(creators, 0, ArrayList<Any>())

    /**
     * Turns the reified Kotlin type into its Java Type, so generic arguments such as List<String>
     * survive, then makes one instance.
     */
    private inline fun <reified T> make(): Any = maker.constructorFor(TypeKey(typeOf<T>().javaType)).construct()

    /**
     * Has no no-arg constructor, so making one must succeed without running a constructor.
     */
    class NoDefault(val size: Int)

    @Test
    fun constructorForMakesInstances() {
        assertEquals(StringBuilder::class.java, make<StringBuilder>().javaClass)
        assertEquals(EnumSet.noneOf(TimeUnit::class.java), make<EnumSet<TimeUnit>>())
        assertEquals(EnumMap::class.java, make<EnumMap<TimeUnit, String>>().javaClass)
        // size reads 0, the JVM default, because no constructor ran to set it.
        assertEquals(0, (make<NoDefault>() as NoDefault).size)
        // Built before any creator is registered, since afterwards List<String> would come from
        // its creator instead of the default ArrayList.
        val defaults = mapOf(
            TreeSet::class.java to make<SortedSet<String>>(), LinkedHashSet::class.java to make<Set<String>>(),
            ArrayDeque::class.java to make<java.util.Queue<String>>(), ArrayList::class.java to make<List<String>>(),
            ConcurrentSkipListMap::class.java to make<ConcurrentNavigableMap<String, Int>>(),
            ConcurrentHashMap::class.java to make<ConcurrentMap<String, Int>>(), TreeMap::class.java to make<SortedMap<String, Int>>(),
            LinkedHashMap::class.java to make<Map<Int, Int>>(),
        )
        defaults.forEach { (expected, made) -> assertEquals(expected, made.javaClass) }
        // A String key gives a LinkedHashMap as well.
        assertEquals(LinkedHashMap::class.java, make<Map<String, Int>>().javaClass)
        val listType = typeOf<List<String>>().javaType
        // A creator for the exact parameterized List<String> receives that type, so the list it
        // makes holds it.
        creators[listType] = InstanceCreator { arrayListOf(it) }
        creators[ArrayList::class.java] = InstanceCreator { arrayListOf("raw", it) }
        assertEquals(listOf(listType), make<List<String>>())
        // ArrayList<Int> has no creator of its own, so the raw ArrayList creator is used, and it
        // still receives the full parameterized type.
        assertEquals(listOf("raw", typeOf<ArrayList<Int>>().javaType), make<ArrayList<Int>>())
    }

    @Test
    fun constructorForFailures() {
        // An interface can't be instantiated, and the message names it.
        assertTrue(assertThrows(IllegalStateException::class.java) { make<Runnable>() }.message!!
            .startsWith("Interfaces can't be instantiated! Register an InstanceCreator or a TypeAdapter for this type. Interface name: java.lang.Runnable"))
        // An abstract class fails the same way, and the message ends with its class name.
        assertTrue(assertThrows(IllegalStateException::class.java) { make<InputStream>() }.message!!.endsWith("Class name: java.io.InputStream"))
        // Math's constructor is private. The message describes it as "java.lang.Math#Math()":
        // owner name, "#", simple name and the empty parameter list.
        assertTrue(assertThrows(IllegalStateException::class.java) { make<Math>() }.message!!
            .startsWith("Failed making constructor 'java.lang.Math#Math()' accessible"))
        // A raw EnumSet has no element type, so making one fails with a message naming EnumSet.
        assertTrue(assertThrows(IllegalStateException::class.java) {
            maker.constructorFor(TypeKey(EnumSet::class.java)).construct()
        }.message!!.contains("EnumSet"))
    }

    /**
     * Reports a fixed primitive class; without equals, two Wrapper objects are never equal.
     */
    class Wrapper(private val type: Class<*>) : PrimitiveWrapper {
        override fun primitiveClass() = type
    }

    @Test
    fun primitiveRegistryRules() {
        val registry = TypeRegistry(1)
        val constructor = PrimitiveConstructor(String::class.java, CharSequence::class.java)
        registry.registerPrimitiveConstructor(constructor)
        // Registering the same object again is accepted. A second primitive class for the same key
        // class makes a new key, which is also accepted.
        registry.registerPrimitiveConstructor(constructor)
        registry.registerPrimitiveConstructor(PrimitiveConstructor(String::class.java, Number::class.java))
        // A different object for the existing (String, CharSequence) key is rejected, and the
        // message ends with that key's text.
        val clash = assertThrows(GeneralSecurityException::class.java) {
            registry.registerPrimitiveConstructor(PrimitiveConstructor(String::class.java, CharSequence::class.java))
        }
        assertTrue(clash.message!!.endsWith("String with primitive CharSequence"))

        val wrapper = Wrapper(Int::class.java)
        registry.registerPrimitiveWrapper(wrapper)
        // Wrappers follow the same rule by primitive class: the same instance again is fine,
        // another Int wrapper is rejected, and null throws NullPointerException.
        registry.registerPrimitiveWrapper(wrapper)
        assertThrows(GeneralSecurityException::class.java) { registry.registerPrimitiveWrapper(Wrapper(Int::class.java)) }
        assertThrows(NullPointerException::class.java) { registry.registerPrimitiveWrapper(null) }

        // Builds a PrimitiveRegistry from the registry's two maps and uses it to seed a copy.
        val source = PrimitiveRegistry(registry.first as Map<Any?, Any?>, registry.second as Map<Any?, Any?>)
        val copy = TypeRegistry(source)
        // The copy takes a new wrapper without growing the source's map, so the copy holds maps of
        // its own.
        copy.registerPrimitiveWrapper(Wrapper(Long::class.java))
        copy.registerPrimitiveWrapper(wrapper)
        assertEquals(1, source.wrappers.size)
        // Entries copied from the source still count, so the copy raises the old constructor clash
        // too.
        assertThrows(GeneralSecurityException::class.java) { copy.registerPrimitiveConstructor(PrimitiveConstructor(String::class.java, CharSequence::class.java)) }
    }

    /**
     * Adds a plain view with ItemLayoutParams sized to the box and lays it out at those
     * coordinates.
     */
    private fun FrameLayout.child(left: Int, top: Int, right: Int, bottom: Int) = View(context).also {
        addView(it)
        it.layoutParams = ItemLayoutParams(right - left, bottom - top)
        it.layout(left, top, right, bottom)
    }

    @Test
    fun findViewWithinBoundsPrefersFullyVisible() {
        val list = FrameLayout(context)
        // The parent spans x 0 to 1000 and y 0 to 500.
        list.layout(0, 0, 1000, 500)
        // Index 0: x 900 to 1100 crosses the right edge, while y 0 to 100 lies inside.
        val partial = list.child(900, 0, 1100, 100)
        // Index 1: x 100 to 300 lies inside, while y 400 to 600 crosses the bottom edge.
        val full = list.child(100, 400, 300, 600)
        // Fully visible: start >= parent start (bits 1 and 2 of group 0) and end <= parent end
        // (bits 2 and 4 of group 3).
        val fully = 0x3 or (0x6 shl 12)
        // Partly visible: start < parent end (bit 4 of group 1) and end > parent start (bit 1 of
        // group 2).
        val partly = (0x4 shl 4) or (0x1 shl 8)
        val horizontal = TypeRegistry(BoundCallback(0, list))
        // Horizontally, full at index 1 meets the fully flags (100 >= 0, 300 <= 1000). It is
        // preferred over partial, whose end 1100 > 1000.
        assertSame(full, horizontal.findViewWithinBounds(0, 2, fully, partly))
        // Scanning only index 0 finds nothing fully visible, so the partly visible match comes
        // back.
        assertSame(partial, horizontal.findViewWithinBounds(0, 1, fully, partly))
        // Scanning from 1 down with no preferred flags: both children overlap horizontally, and
        // partial, at index 0, is the one returned.
        assertSame(partial, horizontal.findViewWithinBounds(1, -1, 0, partly))
        // Vertically the roles swap: partial spans y 0 to 100, inside 0 to 500, so it is fully
        // visible.
        assertSame(partial, TypeRegistry(BoundCallback(1, list)).findViewWithinBounds(0, 2, fully, partly))
        // With no acceptable flags, a scan that finds no fully visible child gives null.
        assertNull(horizontal.findViewWithinBounds(0, 1, fully, 0))
    }

    @Test
    fun imageTintFromAttributes() {
        val themed = ContextThemeWrapper(context, android.R.style.Theme_Material)
        val image = ImageView(themed)
        val registry = TypeRegistry(image)
        // The overflow button style supplies a drawable to an ImageView that has none.
        registry.loadFromAttributes(android.R.attr.actionOverflowButtonStyle)
        val fromStyle = image.drawable
        assertTrue(fromStyle != null)
        val own = ColorDrawable(Color.WHITE)
        image.setImageDrawable(own)
        // Loading again must keep the drawable the view already has.
        registry.loadFromAttributes(android.R.attr.actionOverflowButtonStyle)
        assertSame(own, image.drawable)

        registry.second = TintInfo(ColorStateList.valueOf(Color.RED), PorterDuff.Mode.MULTIPLY)
        registry.applyImageTint()
        // PorterDuffColorFilter compares by color and mode, so the drawable must carry red with
        // MULTIPLY from the TintInfo held as second.
        assertEquals(PorterDuffColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY), own.colorFilter)
    }

    @Test
    fun sqlQueryBindsByType() {
        val helper = FrameworkSQLiteOpenHelperFactory().create(SupportSQLiteOpenHelper.Configuration.builder(context)
            .callback(object : SupportSQLiteOpenHelper.Callback(1) {
                override fun onCreate(db: androidx.sqlite.db.SupportSQLiteDatabase) {}
                override fun onUpgrade(db: androidx.sqlite.db.SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
            }).build())
        // Five placeholders joined by "/": the String, the Int, true bound as 1, the byte array as
        // a blob that quote() prints in hex, and null, which ifnull replaces with "null".
        val query = TypeRegistry("SELECT ? || '/' || ? || '/' || ? || '/' || quote(?) || '/' || ifnull(?, 'null')",
            arrayOf("a", 7, true, byteArrayOf(1, 2), null))
        val statement = helper.writableDatabase.compileStatement(query.sql())
        query.bind(statement)
        assertEquals("a/7/1/X'0102'/null", statement.simpleQueryForString())

        // A query without arguments binds nothing and doesn't fail.
        val plain = TypeRegistry("SELECT 1")
        plain.bind(helper.writableDatabase.compileStatement(plain.sql()))
        // The Double binds, but a plain Object at one-based index 2 is rejected with a message
        // naming its class.
        val bad = assertThrows(IllegalArgumentException::class.java) {
            TypeRegistry("SELECT ?, ?", arrayOf(1.5, Any())).bind(helper.writableDatabase.compileStatement("SELECT ?, ?"))
        }
        assertTrue(bad.message!!.contains("index 2") && bad.message!!.contains("java.lang.Object"))
        helper.close()
    }

    @Test
    fun deliverResultRunsTheCallbackOnTheExecutor() {
        val tasks = ArrayList<Runnable>()
        val heard = ArrayList<Pair<Int, Any?>>()
        // The Executor only queues tasks, so delivery happens when the test runs them.
        val registry = TypeRegistry(DispatchLambda(0, { status: Int, value: Any? -> heard.add(status to value) }), 0, Executor { tasks.add(it) })
        registry.deliverResult(RequestResult(0, "done"))
        registry.deliverResult(RequestResult(4, "ignored"))
        // Nothing reaches the callback until the queued tasks run.
        assertTrue(heard.isEmpty())
        tasks.forEach { it.run() }
        // Status 0 carries its value; status 4 is a failure and arrives with null instead of
        // "ignored".
        assertEquals(listOf(0 to "done", 4 to null), heard)
    }

    @Test
    fun dispatcherHandleFollowsThePreferences() {
        val prefs = context.getSharedPreferences("flutter_workmanager_plugin", 0)
        val key = "dev.fluttercommunity.workmanager.CALLBACK_DISPATCHER_HANDLE_KEY"
        val unset = WorkManagerPlugin()
        // With no handle stored, the plugin keeps its -1.
        TypeRegistry(context, unset)
        assertEquals(-1L, unset.config.dispatcherHandle)

        prefs.edit().putLong(key, 42L).commit()
        val plugin = WorkManagerPlugin()
        // Built after 42 is stored, the registry copies that handle into the plugin at once.
        val registry = TypeRegistry(context, plugin)
        assertEquals(42L, plugin.config.dispatcherHandle)
        // A later commit of the key updates the plugin too, without building a new registry.
        prefs.edit().putLong(key, 77L).commit()
        assertEquals(77L, plugin.config.dispatcherHandle)
        prefs.edit().putString("other", "x").putLong(key, 77L).commit()
        // The registry keeps the context it was given as first.
        assertSame(context, registry.first)
    }

    @Test
    fun kindRegistriesHoldTheirMaps() {
        val locked = TypeRegistry(10)
        // Kind 10 holds a ReentrantLock as first and a LinkedHashMap as second.
        assertTrue(locked.first is ReentrantLock && locked.second is LinkedHashMap<*, *>)
        val printed = TypeRegistry(3)
        @Suppress("UNCHECKED_CAST")
        (printed.first as HashMap<Any?, Any?>)["a"] = 1
        // Kind 3 prints as its first map, so a single entry gives "{a=1}".
        assertEquals("{a=1}", printed.toString())
    }
}
