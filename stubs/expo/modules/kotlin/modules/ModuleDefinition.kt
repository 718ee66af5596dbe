// Stand-in for Expo's module definition DSL: Name, Function and AsyncFunction, in the arities the
// modules use. Each function is kept under its JS name, taking the call's arguments and a promise.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

class ModuleDefinitionData(val name: String, val functions: Map<String, (List<Any?>, Promise) -> Unit>)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
    private var name = ""
    private val functions = linkedMapOf<String, (List<Any?>, Promise) -> Unit>()

    fun Name(name: String) {
        this.name = name
    }

    fun <R> Function(name: String, body: () -> R) {
        functions[name] = { _, promise -> promise.resolve(body()) }
    }

    fun AsyncFunction(name: String, body: (Promise) -> Unit) {
        functions[name] = { _, promise -> body(promise) }
    }

    /**
     * Arguments are cast unchecked and never converted, and a missing one throws, unlike Expo,
     * which converts each argument to its declared type and rejects a call with the wrong count.
     */
    fun <P0> AsyncFunction(name: String, body: (P0, Promise) -> Unit) {
        functions[name] = { args, promise -> body(args[0] as P0, promise) }
    }

    fun <P0, P1> AsyncFunction(name: String, body: (P0, P1, Promise) -> Unit) {
        functions[name] = { args, promise -> body(args[0] as P0, args[1] as P1, promise) }
    }

    fun <P0, P1, P2> AsyncFunction(name: String, body: (P0, P1, P2, Promise) -> Unit) {
        functions[name] = { args, promise -> body(args[0] as P0, args[1] as P1, args[2] as P2, promise) }
    }

    fun <P0, P1, P2, P3> AsyncFunction(name: String, body: (P0, P1, P2, P3, Promise) -> Unit) {
        functions[name] = { args, promise ->
            body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3, promise)
        }
    }

    fun build() = ModuleDefinitionData(name, functions)
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()
