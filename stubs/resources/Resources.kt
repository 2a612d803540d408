// Stands in for a media library's data sources and their factories, under names no registry serves.
package resources

import android.content.Context

interface Resource

interface ResourceFactory {
    fun create(): Resource
}

/** Makes plain resources with no context. */
open class BaseResourceFactory : ResourceFactory {
    override fun create(): Resource = object : Resource {}
}

/** A resource bound to a context. */
class ContextResource(@JvmField val context: Context, @JvmField val resource: Resource) : Resource
