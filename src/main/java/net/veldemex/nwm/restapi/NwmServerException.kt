/*
 * Server error exception. The two code-and-response constructors format their message, e.g.
 * ("Bad", 404, "x") gives "Bad [404] x", and (404, "x") gives "[404] x".
 */
package net.veldemex.nwm.restapi

class NwmServerException : Exception {
    constructor() : super()
    constructor(message: String?) : super(message)
    constructor(message: String?, cause: Throwable?) : super(message, cause)
    constructor(cause: Throwable?) : super(cause)
    constructor(message: String, code: Int, response: String) : super(
        message + " [" + code + "] " + response
    )
    constructor(code: Int, response: String) : super(
        "[" + code + "] " + response
    )
}
