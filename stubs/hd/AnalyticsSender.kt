/*
 * Stand-in for the SDK's analytics sender. Sending events to the analytics server is a service that
 * this project does not rebuild: this one keeps the events it was given, in order.
 */
package hd

class AnalyticsSender {
	/** Each event given: the outcome's code and the connection it was sent under. */
	val events = mutableListOf<Pair<Int, Connectivity>>()

	fun sink(): AnalyticsSender = this

	fun send(code: Int, connectionType: Connectivity) {
		events += code to connectionType
	}
}
