// Stand-in for the host editor's RPC client (…rpc.client): it has no connection, so nothing drops
// and the body runs once.
package fleet.rpc.client

suspend fun <T> durable(body: suspend () -> T): T = body()
