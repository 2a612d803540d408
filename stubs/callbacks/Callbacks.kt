// Stands in for a library's callback type, under a name no registry serves.
package callbacks

interface Callback
