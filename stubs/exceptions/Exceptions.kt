// Stands in for a library's unchecked wrapper exception, under a name no registry serves.
package exceptions

class UncheckedException : RuntimeException {
    constructor(cause: Throwable) : super(cause)

    /** Raised where a `when` over a closed set meets a case it does not know. */
    constructor(code: Int) : super("Unexpected case $code")
}
