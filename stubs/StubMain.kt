/**
 * Stands in for the app's backend server, which cannot be had here: starts the stub backend alone
 * on a loopback port (system property `pelvotra.stub.port`, default 8787), prints its base URL
 * and keeps serving until the process is stopped.
 */
package stubs

fun main() {
    val server = StubServer()
    server.start(System.getProperty("pelvotra.stub.port")?.toIntOrNull() ?: 8787)
    println("Pelvotra stub backend: ${server.baseUrl}")
    println("Update manifest: ${server.baseUrl}updates/update.json · release API: ${server.baseUrl}releases/latest")
    StubServer.SEED_MEMBERS.forEach { (u, p, n) -> println("Seeded member: $u / $p ($n)") }
    Thread.currentThread().join()
}
