// STAND-IN for com.google.firebase:firebase-database, which no registry here serves: an in-process Realtime
// Database, one JSON tree per database URL (and FirebaseApp), with only the members the app calls. Values are
// kept as nested maps of String, Boolean, Long and Double; lists are stored as children "0", "1", …; null
// deletes, and empty nodes vanish, as in the real database. Tasks are real play-services-tasks tasks.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp

class FirebaseDatabase private constructor() {
    private val root = HashMap<String, Any>()

    val reference: DatabaseReference get() = DatabaseReference(this, emptyList())

    fun getReference(path: String): DatabaseReference = reference.child(path)

    internal fun read(path: List<String>): Any? = synchronized(root) {
        copy(path.fold(root as Any?) { node, key -> (node as? Map<*, *>)?.get(key) })
    }

    /** Writes every (path, value) pair under one lock: readers see all of them or none. */
    internal fun write(writes: List<Pair<List<String>, Any?>>) {
        val nodes = writes.map { (path, value) -> path to toNode(value) }
        synchronized(root) {
            for ((path, node) in nodes) put(root, path, node)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun put(parent: MutableMap<String, Any>, path: List<String>, node: Any?) {
        if (path.isEmpty()) {
            parent.clear()
            (node as? Map<String, Any>)?.let(parent::putAll)
            return
        }
        val key = path.first()
        if (path.size == 1) {
            if (node == null) parent.remove(key) else parent[key] = node
            return
        }
        val child = parent[key] as? MutableMap<String, Any> ?: HashMap<String, Any>().also { parent[key] = it }
        put(child, path.drop(1), node)
        if (child.isEmpty()) parent.remove(key)
    }

    companion object {
        private var app: FirebaseApp? = null
        private val instances = HashMap<String, FirebaseDatabase>()

        /**
         * Like the real one, needs the default FirebaseApp (throws IllegalStateException without it);
         * a new default app starts with empty databases.
         */
        @JvmStatic
        fun getInstance(url: String): FirebaseDatabase {
            val current = FirebaseApp.getInstance()
            return synchronized(instances) {
                if (current !== app) instances.clear().also { app = current }
                instances.getOrPut(url.trimEnd('/')) { FirebaseDatabase() }
            }
        }

        internal fun split(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }

        private fun toNode(value: Any?): Any? = when (value) {
            null -> null
            is String, is Boolean, is Long, is Double -> value
            is Int, is Short, is Byte -> (value as Number).toLong()
            is Float -> value.toDouble()
            is Map<*, *> -> value.entries.mapNotNull { (k, v) -> toNode(v)?.let { k.toString() to it } }
                .toMap(HashMap()).ifEmpty { null }
            is List<*> -> toNode(value.withIndex().associate { (i, v) -> i.toString() to v })
            else -> throw IllegalArgumentException("Unsupported value type ${value.javaClass.name}")
        }

        private fun copy(node: Any?): Any? =
            if (node is Map<*, *>) node.entries.associate { (k, v) -> k to copy(v) } else node
    }
}

class DatabaseReference internal constructor(
    private val database: FirebaseDatabase,
    private val path: List<String>,
) {
    fun child(pathString: String): DatabaseReference =
        DatabaseReference(database, path + FirebaseDatabase.split(pathString))

    fun get(): Task<DataSnapshot> = Tasks.forResult(DataSnapshot(path.lastOrNull(), database.read(path)))

    fun setValue(value: Any?): Task<Void> {
        database.write(listOf(path to value))
        return Tasks.forResult(null)
    }

    /** Applies all the (relative) paths of [update] together. */
    fun updateChildren(update: Map<String, Any?>): Task<Void> {
        database.write(update.map { (relative, value) -> path + FirebaseDatabase.split(relative) to value })
        return Tasks.forResult(null)
    }
}

class DataSnapshot internal constructor(val key: String?, private val value: Any?) {
    fun child(path: String): DataSnapshot = FirebaseDatabase.split(path)
        .fold(this) { snapshot, key -> DataSnapshot(key, (snapshot.value as? Map<*, *>)?.get(key)) }

    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>).orEmpty().entries
            .map { (k, v) -> DataSnapshot(k.toString(), v) }
            .sortedBy { it.key }

    /** Stored numbers convert to Long; any other mismatch throws, as the real SDK does. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getValue(valueType: Class<T>): T? {
        val stored = value ?: return null
        val type = valueType.kotlin.javaObjectType
        return when {
            type == java.lang.Long::class.java && stored is Number -> stored.toLong()
            type.isInstance(stored) -> stored
            else -> throw IllegalArgumentException(
                "Failed to convert value of type ${stored.javaClass.name} to ${valueType.name}"
            )
        } as T
    }
}
