/*
 * Packs several unrelated jobs into one class, where kind records which constructor built the
 * instance and how first and second are read. The string constructors make a query whose sql()
 * returns first and whose bind() passes second as arguments. The ImageView constructor backs tint
 * and attribute loading, and the BoundCallback constructor backs the child search. Map-based
 * instances register primitive constructors and wrappers or resolve object constructors by type.
 * Methods cast first and second without checking kind, so calling one on an instance built for
 * another role throws ClassCastException.
 */
package app.serial

import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView

import androidx.sqlite.db.SupportSQLiteProgram
import androidx.work.impl.WorkDatabase_Impl

import app.common.ResultTask
import app.db.SqlQuery
import app.errors.FailingConstructor
import app.lambda.DispatchLambda
import app.listener.ListenerLambda
import app.primitives.ConstructorKey
import app.primitives.PrimitiveConstructor
import app.primitives.PrimitiveRegistry
import app.recycler.BoundCallback
import app.recycler.BoundFlags
import app.recycler.ItemLayoutParams
import app.reflect.EnumConstructor
import app.reflect.InstanceCreator
import app.reflect.ObjectConstructor
import app.reflect.TypeUtils
import app.reflect.access.ReflectionHelper
import app.request.FailureTask
import app.request.RequestResult
import app.resources.ResourceLoader
import app.sql.QueryBinder
import app.styleable.Styleables
import app.support.PrimitiveWrapper
import app.support.StyledAttributes
import app.typeinfo.TypeKey
import app.widget.DrawableUtils
import app.widget.TintHelper
import app.widget.TintInfo
import app.workmanager.PreferenceChangeListener
import app.workmanager.WorkManagerPlugin

import java.lang.reflect.Constructor
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.security.GeneralSecurityException
import java.util.Collections
import java.util.EnumMap
import java.util.EnumSet
import java.util.IdentityHashMap
import java.util.Objects
import java.util.Queue
import java.util.SortedMap
import java.util.SortedSet
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.ConcurrentNavigableMap
import java.util.concurrent.Executor
import java.util.concurrent.locks.ReentrantLock

class TypeRegistry : SqlQuery {

    /**
     * Set by every constructor, but only toString reads it, and it distinguishes only 3; the int
     * constructor separately distinguishes 10.
     */
    @JvmField
    var kind: Int = 0

    /**
     * Primary slot whose type depends on the constructor: query text, image view, callback,
     * database, context, or a map of creators or primitive constructors.
     */
    @JvmField
    var first: Any? = null

    /**
     * Companion slot holding bind arguments, TintInfo, BoundFlags, an identity set, the plugin, a
     * filter list, an executor or the wrapper map, each read by the method that matches the role.
     */
    @JvmField
    var second: Any? = null

    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    /**
     * General form for callers that supply both slots, such as the creator map and filter list
     * read by constructorFor, or the callback and executor read by deliverResult.
     */
    constructor(first: Any?, kind: Int, second: Any?) {
        this.kind = kind
        this.first = first
        this.second = second
    }

    /**
     * Stores the context and plugin, listens for changes to the plugin's preferences file, and
     * copies a saved dispatcher handle into the plugin config. The -1 default means no handle is
     * saved, so the config keeps its current value.
     */
    constructor(context: Context, plugin: WorkManagerPlugin) {
        kind = 6
        first = context
        second = plugin
        val listener = ListenerLambda(2, this)
        val sharedPreferences: SharedPreferences = context.getSharedPreferences("flutter_workmanager_plugin", Context.MODE_PRIVATE)
        sharedPreferences.registerOnSharedPreferenceChangeListener(PreferenceChangeListener(0, listener))
        val handle = sharedPreferences.getLong("dev.fluttercommunity.workmanager.CALLBACK_DISPATCHER_HANDLE_KEY", -1L)
        if (handle != -1L) {
            plugin.config.dispatcherHandle = handle
        }
    }

    constructor(query: String, args: Array<Any?>?) {
        kind = 7
        first = query
        second = args
    }

    constructor(database: WorkDatabase_Impl) {
        kind = 5
        first = database
        // The set compares elements by reference, so two equal but distinct objects are both kept.
        val set: MutableSet<Any?> = Collections.newSetFromMap(IdentityHashMap<Any?, Boolean>())
        second = set
    }

    constructor(query: String) : this(query, null)

    constructor(kind: Int) {
        this.kind = kind
        // Kind 10 gets a lock and an insertion-ordered map; any other kind gets two empty hash
        // maps, which is the layout registerPrimitiveConstructor and registerPrimitiveWrapper
        // expect.
        when (kind) {
            10 -> {
                first = ReentrantLock()
                second = LinkedHashMap<Any?, Any?>()
            }
            else -> {
                first = HashMap<Any?, Any?>()
                second = HashMap<Any?, Any?>()
            }
        }
    }

    constructor(imageView: ImageView) {
        kind = 8
        first = imageView
    }

    constructor(registry: PrimitiveRegistry) {
        kind = 2
        // Copies both registry maps, so registrations made here do not change the registry's own
        // maps, though the stored objects are shared.
        first = HashMap(registry.constructors)
        second = HashMap(registry.wrappers)
    }

    constructor(callback: BoundCallback) {
        kind = 4
        first = callback
        val flags = BoundFlags()
        flags.flags = 0
        second = flags
    }

    @Suppress("UNCHECKED_CAST")
    override fun bind(statement: SupportSQLiteProgram) {
        QueryBinder.bindArgs(statement, second as Array<Any?>?)
    }

    override fun sql(): String {
        return first as String
    }

    fun applyImageTint() {
        val imageView = first as ImageView
        // Nothing happens when the view has no drawable or when second holds no TintInfo, and the
        // ImageView constructor leaves second null.
        val drawable = imageView.drawable
        if (drawable != null) {
            val tint = second as TintInfo?
            if (tint != null) {
                TintHelper.applyTint(drawable, tint, imageView.drawableState)
            }
        }
    }

    /**
     * Walks children from fromIndex toward toIndex, excluding toIndex. It returns the first child
     * whose decorated bounds satisfy preferredFlags, else the last one satisfying acceptableFlags,
     * else null, and a zero flag set skips that test. For example, fromIndex 4 with toIndex -1
     * visits 4, 3, 2, 1, 0, while equal indices visit nothing.
     */
    fun findViewWithinBounds(fromIndex: Int, toIndex: Int, preferredFlags: Int, acceptableFlags: Int): View? {
        val callback = first as BoundCallback
        // Callback kind 0 measures along x using left and right padding and width; any other kind
        // uses top, bottom and height.
        val parentStart = when (callback.kind) {
            0 -> callback.layout.paddingLeft()
            else -> callback.layout.paddingTop()
        }
        val size: Int
        val endPadding: Int
        when (callback.kind) {
            0 -> {
                val layout = callback.layout
                size = layout.width
                endPadding = layout.paddingRight()
            }
            else -> {
                val layout = callback.layout
                size = layout.height
                endPadding = layout.paddingBottom()
            }
        }
        // With a width of 1080 and right padding of 16, the usable parent range ends at 1064.
        val parentEnd = size - endPadding
        val step = if (toIndex > fromIndex) 1 else -1
        var acceptableMatch: View? = null
        var index = fromIndex
        while (index != toIndex) {
            val child = callback.layout.childAt(index)
            val childStart: Int
            val startMargin: Int
            when (callback.kind) {
                0 -> {
                    val layoutParams = child.layoutParams as ItemLayoutParams
                    childStart = child.left - layoutParams.insets.left
                    startMargin = layoutParams.leftMargin
                }
                else -> {
                    val layoutParams = child.layoutParams as ItemLayoutParams
                    childStart = child.top - layoutParams.insets.top
                    startMargin = layoutParams.topMargin
                }
            }
            // The decorated start subtracts both the inset and the margin: left 100, inset 8 and
            // margin 4 give 88.
            val decoratedStart = childStart - startMargin
            val childEnd: Int
            val endMargin: Int
            when (callback.kind) {
                0 -> {
                    val layoutParams = child.layoutParams as ItemLayoutParams
                    childEnd = child.right + layoutParams.insets.right
                    endMargin = layoutParams.rightMargin
                }
                else -> {
                    val layoutParams = child.layoutParams as ItemLayoutParams
                    childEnd = child.bottom + layoutParams.insets.bottom
                    endMargin = layoutParams.bottomMargin
                }
            }
            val decoratedEnd = childEnd + endMargin
            // One BoundFlags object is reused for every child and both tests, so after return it
            // still holds the last child's values.
            val flags = second as BoundFlags
            flags.parentStart = parentStart
            flags.parentEnd = parentEnd
            flags.childStart = decoratedStart
            flags.childEnd = decoratedEnd
            if (preferredFlags != 0) {
                flags.flags = preferredFlags
                if (flags.boundsMatch()) {
                    return child
                }
            }
            if (acceptableFlags != 0) {
                flags.flags = acceptableFlags
                if (flags.boundsMatch()) {
                    // Later acceptable matches overwrite earlier ones, so the match farthest along
                    // the walk is the one returned.
                    acceptableMatch = child
                }
            }
            index += step
        }
        return acceptableMatch
    }

    @Suppress("UNCHECKED_CAST")
    fun constructorFor(typeKey: TypeKey): ObjectConstructor {
        val creators = first as HashMap<Any?, Any?>
        val type = typeKey.type
        // A creator registered for the full type, else for its raw class, builds the object.
        val typeCreator = creators[type] as InstanceCreator?
        if (typeCreator != null) {
            return ObjectConstructor { typeCreator.createInstance(type) }
        }
        val rawType = typeKey.rawType
        val rawTypeCreator = creators[rawType] as InstanceCreator?
        if (rawTypeCreator != null) {
            // The raw-class creator still receives the full type, so it can see type arguments.
            return ObjectConstructor { rawTypeCreator.createInstance(type) }
        }
        var collectionConstructor: CollectionConstructor? = null
        // Any EnumSet subtype matches here, while EnumMap must be the exact class.
        val enumConstructor: EnumConstructor? = if (EnumSet::class.java.isAssignableFrom(rawType)) {
            EnumConstructor(type, 0)
        } else if (rawType == EnumMap::class.java) {
            EnumConstructor(type, 1)
        } else {
            null
        }
        if (enumConstructor != null) {
            return enumConstructor
        }
        // The filter list from second is checked before any reflective constructor lookup.
        TypeUtils.checkFilters(second as ArrayList<*>)
        var defaultConstructor: ObjectConstructor? = null
        // Abstract types, which include interfaces, skip the no-argument lookup and fall through
        // to the collection checks.
        if (!Modifier.isAbstract(rawType.modifiers)) {
            val declaredConstructor: Constructor<*>? = try {
                rawType.getDeclaredConstructor()
            } catch (e: NoSuchMethodException) {
                null
            }
            if (declaredConstructor != null) {
                // If making the constructor accessible fails, the failure becomes a
                // FailingConstructor carrying the message instead of propagating from this lookup.
                val message: String? = try {
                    declaredConstructor.isAccessible = true
                    null
                } catch (e: Exception) {
                    "Failed making constructor '" + ReflectionHelper.describe(declaredConstructor) +
                        "' accessible; either increase its visibility or write a custom InstanceCreator or TypeAdapter for its declaring type: " +
                        e.message
                }
                defaultConstructor = if (message != null) {
                    FailingConstructor(message, 2)
                } else {
                    DispatchLambda(8, declaredConstructor)
                }
            }
        }
        if (defaultConstructor != null) {
            return defaultConstructor
        }
        if (Collection::class.java.isAssignableFrom(rawType)) {
            // Subtypes are tested before their supertypes because a SortedSet is also a Set; a
            // List type, for example, reaches kind 16.
            collectionConstructor = if (SortedSet::class.java.isAssignableFrom(rawType)) {
                CollectionConstructor(13)
            } else if (Set::class.java.isAssignableFrom(rawType)) {
                CollectionConstructor(14)
            } else if (Queue::class.java.isAssignableFrom(rawType)) {
                CollectionConstructor(15)
            } else {
                CollectionConstructor(16)
            }
        } else if (Map::class.java.isAssignableFrom(rawType)) {
            // ConcurrentNavigableMap extends ConcurrentMap, so it is tested first, and SortedMap
            // comes after both.
            if (ConcurrentNavigableMap::class.java.isAssignableFrom(rawType)) {
                collectionConstructor = CollectionConstructor(17)
            } else if (ConcurrentMap::class.java.isAssignableFrom(rawType)) {
                collectionConstructor = CollectionConstructor(18)
            } else if (SortedMap::class.java.isAssignableFrom(rawType)) {
                collectionConstructor = CollectionConstructor(19)
            } else {
                // A Map without type arguments is treated as String-keyed; Map<String, Int> gives
                // 21 and Map<Int, String> gives 20.
                var keyIsString = true
                if (type is ParameterizedType) {
                    val keyType = Objects.requireNonNull(type.actualTypeArguments[0])
                    val canonicalKeyType = TypeUtils.canonicalize(keyType)
                    val keyClass = TypeUtils.rawType(canonicalKeyType)
                    keyIsString = String::class.java.isAssignableFrom(keyClass)
                }
                collectionConstructor = CollectionConstructor(if (keyIsString) 21 else 20)
            }
        }
        if (collectionConstructor != null) {
            return collectionConstructor
        }
        // Only types that are neither collections nor maps and have no usable no-argument
        // constructor reach this point.
        val error = instantiationError(rawType)
        if (error != null) {
            return FailingConstructor(error, 1)
        }
        return DispatchLambda(7, rawType)
    }

    fun loadFromAttributes(defStyleAttr: Int) {
        val imageView = first as ImageView
        // Reads the ImageView attributes with the given default style, and the finally block
        // recycles them even if reading throws.
        val attributes = StyledAttributes.obtain(imageView.context, null, Styleables.IMAGE_VIEW, defStyleAttr)
        try {
            var drawable: Drawable? = imageView.drawable
            val array = attributes.array
            // A drawable already on the view takes precedence; the resource id is read only when
            // the view has none, and -1 means the attribute is absent.
            if (drawable == null) {
                val resourceId = array.getResourceId(1, -1)
                if (resourceId != -1) {
                    drawable = ResourceLoader.getDrawable(imageView.context, resourceId)
                    if (drawable != null) {
                        imageView.setImageDrawable(drawable)
                    }
                }
            }
            // Tint list and tint mode are applied only when their attribute is present; otherwise
            // the view keeps its current values.
            if (array.hasValue(2)) {
                imageView.imageTintList = attributes.getColorStateList(2)
            }
            if (array.hasValue(3)) {
                imageView.imageTintMode = DrawableUtils.parseTintMode(array.getInt(3, -1), null)
            }
        } finally {
            attributes.recycle()
        }
    }

    /**
     * Status 0 posts the result value to the callback, and any other status posts a failure
     * carrying that status. Both are run through the executor held in second.
     */
    fun deliverResult(result: RequestResult) {
        val status = result.status
        val executor = second as Executor
        val callback = first as DispatchLambda
        if (status == 0) {
            executor.execute(ResultTask(callback, 1, result.value))
            return
        }
        executor.execute(FailureTask(callback, status))
    }

    /**
     * Registering an equal constructor again does nothing and keeps the existing instance, while a
     * different one under the same key throws. Equality is checked in both directions, so a
     * one-sided equals cannot pass.
     */
    @Suppress("UNCHECKED_CAST")
    @Throws(GeneralSecurityException::class)
    fun registerPrimitiveConstructor(constructor: PrimitiveConstructor) {
        // Entries are keyed by the constructor's key class paired with the primitive class it makes.
        val key = ConstructorKey(constructor.keyClass, constructor.primitiveClass)
        val constructors = first as HashMap<Any?, Any?>
        if (constructors.containsKey(key)) {
            val existing = constructors[key] as PrimitiveConstructor
            if (!existing.equals(constructor) || !constructor.equals(existing)) {
                throw GeneralSecurityException(
                    "Attempt to register non-equal PrimitiveConstructor object for already existing object of type: "
                        + key
                )
            }
            return
        }
        constructors[key] = constructor
    }

    @Suppress("UNCHECKED_CAST")
    @Throws(GeneralSecurityException::class)
    fun registerPrimitiveWrapper(wrapper: PrimitiveWrapper?) {
        // This check throws before any map access, with a message that names the argument.
        if (wrapper == null) {
            throw NullPointerException("wrapper must be non-null")
        }

        val primitiveClass = wrapper.primitiveClass()
        val primitiveWrappers = second as HashMap<Any?, Any?>
        if (primitiveWrappers.containsKey(primitiveClass)) {
            val existingWrapper = primitiveWrappers[primitiveClass] as PrimitiveWrapper
            if (!existingWrapper.equals(wrapper) || !wrapper.equals(existingWrapper)) {
                throw GeneralSecurityException(
                    "Attempt to register non-equal PrimitiveWrapper object or input class object "
                        + "for already existing object of type"
                        + primitiveClass
                )
            }
            // We can return here because this wrapper is already in the map.
            return
        }
        primitiveWrappers[primitiveClass] = wrapper
    }

    override fun toString(): String {
        return when (kind) {
            // Kind 3 prints the contents of the first map; every other kind uses the default
            // Object form.
            3 -> (first as HashMap<*, *>).toString()
            else -> super.toString()
        }
    }

    companion object {

        /**
         * Returns a message for types that cannot be instantiated directly, or null otherwise.
         * Interfaces are tested first because they also carry the abstract modifier, which lets
         * each case get its own message.
         */
        @JvmStatic
        fun instantiationError(type: Class<*>): String? {
            val modifiers = type.modifiers
            if (Modifier.isInterface(modifiers)) {
                return "Interfaces can't be instantiated! Register an InstanceCreator or a TypeAdapter for this type. Interface name: " +
                    type.name
            }
            if (Modifier.isAbstract(modifiers)) {
                return "Abstract classes can't be instantiated! Register an InstanceCreator or a TypeAdapter for this type. Class name: " +
                    type.name
            }
            return null
        }
    }
}
