// Stand-in for Expo's Promise: how a module answers its JavaScript caller, which hands the promise in.
package expo.modules.kotlin

interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?, cause: Throwable?)
}
