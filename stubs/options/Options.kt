// Stands in for a type library's erasure options, under names no registry serves.
package options

class ErasureOptions
